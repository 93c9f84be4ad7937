/*
 * Reports an app launch to CARController: the static fields on CARControllerNotifyAppLaunchSupport
 * must be set first, because notifyAppLaunch is then called with the application context and the
 * launching intent. The current Cocos2dx context must be a Cocos2dxActivity or the cast throws.
 */
package jp.cg.admodule;

import android.app.Activity;

import jp.co.CAReward_Ack.CARController;
import jp.co.CAReward_Ack.CARControllerNotifyAppLaunchSupport;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dxCaModule {
    private static final String TAG = Cocos2dxCaModule.class.getSimpleName();

    public static void notifyAppLaunch(String appKey, String cid, String pid, String cpi, boolean debug) {
        Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        
        CARControllerNotifyAppLaunchSupport.appkey = appKey;
        CARControllerNotifyAppLaunchSupport.cid    = cid;
        CARControllerNotifyAppLaunchSupport.pid    = pid;
        CARControllerNotifyAppLaunchSupport.cpi    = cpi;
        CARControllerNotifyAppLaunchSupport.nor    = 1;
        CARControllerNotifyAppLaunchSupport.mcwait = debug; // true: 検証、 false: 本番
        
        CARController.notifyAppLaunch(activity.getApplicationContext(), activity.getIntent());
    }
}
