// Stand-in for the reward-ad SDK, which is not rebuilt here: the values that
// CARController.notifyAppLaunch reads.
package jp.co.CAReward_Ack;

public class CARControllerNotifyAppLaunchSupport {
    public static String appkey;
    public static String cid;
    public static String pid;
    public static String cpi;
    public static int nor;
    public static boolean mcwait;
}
