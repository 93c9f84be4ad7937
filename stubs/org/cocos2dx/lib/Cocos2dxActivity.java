// Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: an Activity whose
// getContext() answers the one created last, so that the modules' calls can run.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    /**
     * This stub's onCreate only records the context; the engine's own onCreate also builds its GL
     * view and native bridge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
