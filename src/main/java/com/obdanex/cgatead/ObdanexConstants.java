/*
 * Holds shared constants that implementing classes such as ObdanexWebView read unqualified: two
 * timeouts, an iPhone Safari user-agent string, position codes and ad sizes.
 */
package com.obdanex.cgatead;

/**
 * ObdanexSDKで使用する定数を格納するクラス
 * 
 *
 */

public interface ObdanexConstants {
	
	public static final int CONNECTION_TIME_OUT = 10000;
	public static final int SO_TIME_OUT = 10000;
	
	public static final String OBDANEX_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X; en-us) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
	
	/**
	 * 水平方向のポジション指定用パラメータ
	 * 
	 */
	static class HORIZONTAL {
        /**
         * Both position classes number their values 1 to 3, from the start edge to the end edge.
         */
        public static int LEFT = 1;
        public static int CENTER_HORIZONTAL = 2;
        public static int RIGHT = 3;
    }
	
	/**
	 * 垂直方向のポジション指定用パラメータ
	 * 
	 *
	 */
	static class VERTICAL {
        public static int TOP = 1;
        public static int CENTER_VERTICAL = 2;
        public static int BOTTOM = 3;
    }
	
	/**
	 * 広告面一覧
	 * 
	 *
	 */
    public static class SIZE {
        /**
         * Each size array holds width then height: BANNER_320X50 is 320 by 50.
         */
        public static int[] BANNER_320X50 = {320, 50};
        public static int[] ICON_57X57 = {57, 57};
        public static int[] ICON_320X57 = {320, 57};
    }
}
