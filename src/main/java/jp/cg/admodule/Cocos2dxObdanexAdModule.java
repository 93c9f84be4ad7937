/*
 * Lets Cocos2d-x game code place and drive one ObdanexAdView over the game screen. createAdView
 * returns the module at once and builds a full-screen frame holding the ad on the UI thread. Every
 * other method also posts its work with runOnUiThread, and all but setDebugMode skip it while
 * mAdView is null, which covers both the time before that runnable has run and the time after
 * release. Positions come in as screen fractions and become pixel margins from the display size.
 */
package jp.cg.admodule;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obdanex.cgatead.ObdanexAdView;
import com.obdanex.cgatead.ObdanexLog;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dxObdanexAdModule {
	private static final String TAG = Cocos2dxObdanexAdModule.class.getSimpleName();
	
	protected FrameLayout mFrame;
	protected ObdanexAdView mAdView;
	/**
	 * Set by setXButton; stays null until then.
	 */
	protected Button xButton;
	
	public static Cocos2dxObdanexAdModule createAdView(final String apiKey, final String spotId, float pointRateX, float pointRateY, final float width, final float height) {
		final Cocos2dxObdanexAdModule adModule = new Cocos2dxObdanexAdModule();
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		// position x y に関して
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// pointRateX is a fraction of the width and pointRateY a fraction measured up from the
    	// bottom: on 1080 by 1920, rates 0.5 and 0.25 give a left margin of 540 and a top margin
    	// of 1440.
    	final float newPositionX = metrics.widthPixels * pointRateX;
    	final float newPositionY = (metrics.heightPixels - (metrics.heightPixels * pointRateY));
    	
                activity.runOnUiThread(new Runnable() {
		       @Override
		       public void run() {
		    	   	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		    	   			FrameLayout.LayoutParams.WRAP_CONTENT,
		    	   			FrameLayout.LayoutParams.WRAP_CONTENT);
		    	   	
		    	   	params.gravity = Gravity.LEFT | Gravity.TOP;
					params.setMargins((int)newPositionX, (int)newPositionY, 0, 0);
					
					// Add Frame
					FrameLayout frame = new FrameLayout(activity);
					
					// AdView
					ObdanexAdView adView = new ObdanexAdView(activity, apiKey, Integer.parseInt(spotId));
					// The ad stays hidden until setVisible(true).
					adView.setVisibility(View.GONE);
					adView.init((int)width, (int)height);
                    adView.setLayoutParams(params);
                    frame.addView(adView);
					adView.loadAd();
					// The frame fills the content area, so the ad's gravity and margins are
					// relative to the whole screen.
					activity.addContentView(frame, new ViewGroup.LayoutParams(
						    ViewGroup.LayoutParams.MATCH_PARENT,
						    ViewGroup.LayoutParams.MATCH_PARENT));
					
					// The fields are set only here, after the frame is attached.
					adModule.mAdView = adView;
					adModule.mFrame = frame;
		       }
        });
		
		return adModule;
	}
	
	public void release() {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				if(mAdView != null) {
					mAdView.pause();
					mAdView.removeAllViews();
				}
				if(mFrame != null) {
					((ViewGroup) mFrame.getParent()).removeView(mFrame);
					// Clearing both fields makes later calls that need the ad do nothing.
					mFrame = null;
					mAdView = null;
				}
			}
		});
	}
	
	public void load() {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				if(mAdView != null) {
					// Fetches again through the view; any running rotation timer is left as it is.
					mAdView.loadAd();
				}
			}
		});
	}
	
	public void pause() {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				try {
					if(mAdView != null) {
						mAdView.pause();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void resume() {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				try {
					if(mAdView != null) {
						mAdView.resume();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void	setDebugMode(final boolean debug) {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				if (debug) {
					// Only turns logging on; passing false does nothing.
					ObdanexLog.setOutputLog();
				}
			}
		});
	}
	
	public void	setVisible(final boolean visible) {
		Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
					if (mAdView != null) {
						// The close button, if one was added, follows the ad's visibility.
						if (visible) {
							mAdView.setVisibility(View.VISIBLE);
							if (xButton != null) {
								xButton.setVisibility(View.VISIBLE);
							}
						} else {
			        		mAdView.setVisibility(View.GONE);
			        		if (xButton != null) {
			        			xButton.setVisibility(View.GONE);
			        		}
						}
					}
			}
		});
	}
	
	/**
	 * pos_x and pos_y are screen fractions with y measured up from the bottom, and each anchor
	 * must be exactly 0, 0.5 or 1 to pick one of nine gravities.
	 */
	public void	setPosition(final float pos_x, final float pos_y, final float anchor_x, final float anchor_y) {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
	
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				if (mAdView != null) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mAdView.getLayoutParams();

					// Each underscored value is a screen fraction naming the way the ad is pushed,
					// not the margin it ends up in.
					float _up 		= 0.0f;
					float _down 	= 0.0f;
					float _left 	= 0.0f;
					float _right 	= 0.0f;

					
					// Anchors are compared exactly, so a value such as 0.49 falls through to the
					// centred default.
					if (anchor_x == 0.0f && anchor_y == 0.0f) {
						// 左下
						params.gravity = Gravity.BOTTOM | Gravity.LEFT;
						_right = pos_x;
						_up    = pos_y;
					} else if (anchor_x == 0.0f && anchor_y == 0.5f) {
						// 左 中央
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
						_right = pos_x;
						// On a centred axis only the distance from 0.5 counts: pos_y 0.7 pushes
						// the ad up by 0.2 of the height.
						if (pos_y > 0.5f) {
							_up = pos_y - 0.5f;
						} else {
							_down = 0.5f - pos_y;
						}
					} else if (anchor_x == 0.0f && anchor_y == 1.0f) {
						// 左上
						params.gravity = Gravity.TOP | Gravity.LEFT;
						_right = pos_x;
						_down  = 1.0f - pos_y;
					} else if (anchor_x == 0.5f && anchor_y == 0.0f) {
						// 下 中央
						params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						if (pos_x > 0.5f) {
							_right = pos_x - 0.5f;
						} else {
							_left = 0.5f - pos_x;
						}
						_up = pos_y;
					} else if (anchor_x == 0.5f && anchor_y == 0.5f) {
						// 中央
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
						if (pos_x > 0.5f) {
							_right = pos_x - 0.5f;
						} else {
							_left = 0.5f - pos_x;
						}
						
						if (pos_y > 0.5f) {
							_up = pos_y - 0.5f;
						} else {
							_down = 0.5f - pos_y;
						}
					} else if (anchor_x == 0.5f && anchor_y == 1.0f) {
						// 上 中央
						params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						if (pos_x > 0.5f) {
							_right = pos_x - 0.5f;
						} else {
							_left = 0.5f - pos_x;
						}
						_down	= 1.0f - pos_y;
					} else if (anchor_x == 1.0f && anchor_y == 0.0f) {
						// 右下
						params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
						_left = 1.0f - pos_x;
						_up = pos_y;
					} else if (anchor_x == 1.0f && anchor_y == 0.5f) {
						// 右 中央
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						_left = 1.0f - pos_x;
						if (pos_y > 0.5f) {
							_up = pos_y - 0.5f;
						} else {
							_down = 0.5f - pos_y;
						}
					} else if (anchor_x == 1.0f && anchor_y == 1.0f) {
						// 右上
						params.gravity = Gravity.TOP | Gravity.RIGHT;
						_left 	= 1.0f - pos_x;
						_down 	= 1.0f - pos_y;
					} else {
						// default 中央
						params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
						Log.d(TAG, "ObdanexAd Gravity ELSE");
					}
					
					Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					
					// setMargins takes left, top, right, bottom, so a push right becomes the left
					// margin and a push up the bottom margin: anchor (0, 0) with pos (0.1, 0.2) on
					// 1080 by 1920 gives left 108 and bottom 384.
					float right = metrics.widthPixels * _right;
					float down 	= metrics.heightPixels * _down;
					float left 	= metrics.widthPixels * _left;
					float up 	= metrics.heightPixels * _up;
					
					// The margins change the existing layout params object in place; setting it
					// again lays the ad out at once.
					params.setMargins((int)right, (int)down, (int)left, (int)up);
					mAdView.setLayoutParams(params);
				}
			}
		});
	}
	
	public void	setXButton() {
		final Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		
		activity.runOnUiThread ( new Runnable() {
			@Override
            public void run() {
				if(mAdView != null) {
					// Each call adds another button; xButton keeps only the newest.
					Button btnClose = new Button(activity);
					btnClose.setBackgroundResource(R.drawable.btn_close);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);

					// The button sits at the frame's top-right corner, offset by the ad's top
					// margin minus 20 px and right margin plus 10 px as read now; a later
					// setPosition does not move it.
					params.gravity = Gravity.RIGHT | Gravity.TOP;
					FrameLayout.LayoutParams _adParams 	= (FrameLayout.LayoutParams) mAdView.getLayoutParams();
					params.setMargins(0, _adParams.topMargin-20, _adParams.rightMargin+10, 0);

					btnClose.setLayoutParams(params);
					mFrame.addView(btnClose);
					
					btnClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closing only hides the ad and button; the view and its timer stay
							// until release.
							setVisible(false);
						}
					});
					
					xButton = btnClose;
				}
			}
		});
	}
}
