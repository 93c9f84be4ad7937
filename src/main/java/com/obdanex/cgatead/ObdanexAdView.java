/*
 * Shows one ad inside a FrameLayout by rendering an HTML snippet in an ObdanexWebView. After the
 * three-argument constructor, init sizes and attaches the web view, and loadAd hands this view and
 * the web view to a new GetAdDataTask and runs it when the device has a network. Rotation uses a
 * daemon Timer whose ticks are posted through mHandler to refresh, which reloads the web view with
 * the tag held by that task's adDatas. pause cancels the timer and resume or setRefreshInterval
 * start one, so refreshInterval and mTimer are the state these three calls share.
 */
package com.obdanex.cgatead;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ObdanexAdView extends FrameLayout {
	/**
	 * Created only by the three-argument constructor; init, loadAd and refresh all use it.
	 */
	private ObdanexWebView mWebView;
	
  	/**
  	 * A no-argument Handler binds to the looper of the thread that builds the view, so posted
  	 * refreshes run there and not on the timer's thread.
  	 */
  	private Handler mHandler = new Handler();
	
	/**
	 * Null whenever rotation is stopped; resume relies on that to decide whether to start a timer.
	 */
	private Timer mTimer;
	/**
	 * Rotation period in milliseconds; zero blocks both the timer start in resume and the reload
	 * in refresh.
	 */
	public int refreshInterval = 0;
	private ObdanexAdView mInstance = null;
	
	public String apiKey;
    public int spotId;
	/**
	 * The latest load; refresh reads whatever ad data it holds, so rotation replays that tag and
	 * fetches nothing new.
	 */
	private GetAdDataTask task;
	ObdanexError mObdanexError;
	public ObdanexAdListener mListener;
	
	public ObdanexAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ObdanexAdView(Context context) {
		super(context);
	}
	
    public ObdanexAdView(Context context, String apiKey, int spotId) {
        super(context);
        mWebView = new ObdanexWebView(context);
        // 自己参照用
        mInstance = this;
        task = null;
        mListener = null;
        
        // コンストラクタ引数の保存
        this.apiKey = apiKey;
        this.spotId = spotId;
    }
    
    /**
     * Returns the stored error, which starts as null.
     */
    public ObdanexError getObdanexError() {
        return mObdanexError;
    }
    
    public void init(int width, int height) {
    	// Sizes arrive in dp and are truncated to whole pixels after conversion.
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) dpToPx(width), (int) dpToPx(height)); 

    	ObdanexLog.d("dp = [width] " + width + ",[height] " + height);
    	ObdanexLog.d("px = [width] " + (int) dpToPx(width) +",[height] " + (int) dpToPx(height));
        
		mWebView.setLayoutParams(params);

        // Alpha 1 of 255 gives an almost fully transparent black.
        mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        
        this.addView(mWebView);
        this.setBackgroundColor(Color.argb(1, 0, 0, 0));
        
        mTimer = null;
    }
    
    public float dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().densityDpi;
        // densityDpi over DENSITY_DEFAULT (160) gives the scale: at 320 dpi, 50 dp becomes 100 px.
        float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
        
        return px;
    }
    
    public float pxToDp(int px) {
        float density = getResources().getDisplayMetrics().densityDpi;
        // Inverse of dpToPx: at 480 dpi, 150 px becomes 50 dp.
        float dp = px / (density / DisplayMetrics.DENSITY_DEFAULT);
        
        return dp;
    }
    
    public void loadAd() {
        // With no connected network no task is created, so task keeps its old value and refresh
        // keeps replaying the earlier tag.
        if (isConnected(getContext()) == true) {
            // GetAdDataTaskを非同期で行う
            this.task = new GetAdDataTask(this, mWebView);
            task.execute();
            ObdanexLog.d("Start load addata");
        }
        else {
            ObdanexLog.d("Not Connected.");
        }
    }
    
    public void refresh () {
        // Does nothing while the interval is zero or before a task has ad data.
        if (refreshInterval != 0 && task != null && task.adDatas != null) {
            String js_tag = task.adDatas.retAdTag();
			mWebView.loadDataWithBaseURL("http://hoge", makeHtml(js_tag), "text/html", "UTF-8", null);

			ObdanexLog.d("Rotate. spotID : " + this.spotId);
        }
    }
    
    public void resume() {
        // A running timer is kept, so a new interval takes effect only after pause() and then
        // resume(). No timer starts while the interval is zero or negative.
        if (mTimer == null && this.refreshInterval > 0) {
	        mTimer = new Timer(true);
	        // Timer counts delay and period in milliseconds.
	        mTimer.schedule(new MyTimerTask(), this.refreshInterval, this.refreshInterval);
            ObdanexLog.d("Rotation started.");
        }
    }
    
    public void pause() {
        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and resume builds a
            // new one.
            mTimer.cancel();
            mTimer = null;
            ObdanexLog.d("Rotation stopped.");
        }
    }
    
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        
        // Setting zero leaves a running timer alone, but its ticks then do nothing because refresh
        // checks the interval.
        resume();        
    }
    
	class MyTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// TimerTask runs on the timer's thread; posting moves the WebView work to the
			// handler's thread.
			mHandler.post(
				new Runnable() {
					public void run() {
	                    mInstance.refresh();
					}
				}
			);
		}
	}
    
	/**
	 * Every 100 ms the script strips the style attribute from every div, so inline sizes and
	 * positions set by the ad tag keep being removed; the body has no margin and the viewport
	 * follows the device width.
	 */
	public static String makeHtml(String js_tag) {
		String adHtml 
			= "<!DOCTYPE html><html><head>" 
			+ "<script>" 
			+ "window.setInterval(function() { " 
				+ "var tags = document.getElementsByTagName('div'); " 
				+ "for (i = 0; i < tags.length; i++) { " 
				+ "tags[i].removeAttribute('style'); " 
				+ "} " 
			+ "}, 100);" 
			+ "</script>" 
			+ "<meta charset='UTF-8'>"
		 + "<meta name='viewport' content='width=device-width, initial-scale=1.0'></head>" 
			
			+ "<body style='margin:0; padding:0;'>" + js_tag + "</body></html>";
		return adHtml;
	}
	
	
	/**
	 * 広告エラーコード
	 */
	public enum ObdanexError {
		/**
		 * Codes run from 840 to 844, each paired with a fixed English message.
		 */
		AD_SIZE_TOO_LARGE(840, "Ad size will not fit on screen."),
		INVALID_RESPONSE_TYPE(841, "Response type is invalid."),
		FAILED_AD_REQUEST(842, "Failed to Ad request."),  				// 広告リクエストに失敗した場合
		FAILED_AD_DOWNLOAD(843, "Failed to Ad download."), 				// 広告データのダウンロードに失敗した場合
		AD_SIZE_DIFFERENCES(844, "Ad size differences.");
		
		private int code;
		private String message;
		
		private ObdanexError(int code, String message) {
			this.code = code;
			this.message = message;
		}
		
		/**
		 * エラーコードを取得
		 * @return 
		 * Integer 該当エラーコード
		 */
		public int getCode() {
			return code;
		}
		
		/**
		 * エラーメッセージを取得
		 * @return
		 * String 該当エラーメッセージ
		 */
		public String getMessage() {
			return message;
		}
	}
	
	public void setListener(ObdanexAdListener listener) {
		mListener = listener;
	}
	
	public void removeListener() {
		mListener = null;
	}

	static boolean isConnected(Context context) {
	    ConnectivityManager connMgr = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo gives null when there is no default network, which counts as not
	    // connected.
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	    return (networkInfo != null && networkInfo.isConnected());
	}
}
