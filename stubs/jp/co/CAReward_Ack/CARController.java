// Stand-in for the reward-ad SDK, which is not rebuilt here: notifyAppLaunch only logs the
// values that CARControllerNotifyAppLaunchSupport holds.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARController {
    public static void notifyAppLaunch(Context context, Intent intent) {
        Log.i("CARController", "notifyAppLaunch appkey=" + CARControllerNotifyAppLaunchSupport.appkey
                + " cid=" + CARControllerNotifyAppLaunchSupport.cid
                + " pid=" + CARControllerNotifyAppLaunchSupport.pid
                + " cpi=" + CARControllerNotifyAppLaunchSupport.cpi
                + " nor=" + CARControllerNotifyAppLaunchSupport.nor
                + " mcwait=" + CARControllerNotifyAppLaunchSupport.mcwait);
    }
}
