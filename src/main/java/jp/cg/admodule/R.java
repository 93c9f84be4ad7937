package jp.cg.admodule;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
  public static final class drawable {
	public static final int btn_close=0x7f02003b;
  }
  public static final class string {
	public static final int com_crashlytics_android_build_id=0x7f070075;
  }	
}
