/*
 * Replays a game's start-up calls in order, then prints the banner's and close button's layout,
 * the ad error and the shown HTML once the load ends.
 */
package jp.cg.admodule;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part: what a Cocos2d-x game's C++ calls through JNI from its activity, then
 * prints what the screen holds. It asserts nothing and is not in the plain test run; README
 * tells how to start it against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() throws Exception {
		// Sends the Log output of the stubs and of ObdanexLog to standard output.
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(Cocos2dxActivity.class).setup();

		Cocos2dxCaModule.notifyAppLaunch("example-app", "example-cid", "example-pid", "example-cpi", true);
		// ObdanexLog's flag is static, so turning logging on through a throwaway instance lasts
		// for the whole run.
		new Cocos2dxObdanexAdModule().setDebugMode(true);
		Cocos2dxObdanexAdModule module = Cocos2dxObdanexAdModule.createAdView("example-key", "1001", 0f, 1f, 320, 50);
		module.setXButton();
		module.setVisible(true);
		// Anchor and position are both (0.5, 0), which the setPositionFollowsAnchor table maps to
		// bottom-centre gravity.
		module.setPosition(0.5f, 0f, 0.5f, 0f);
		// Either outcome ends the wait: without a 1001.json in the server's folder, the 404 sets
		// an error instead of timing out.
		Cocos2dxModulesTest.waitFor(() -> module.mAdView.getObdanexError() != null || Cocos2dxModulesTest.shownHtml(module) != null);

		System.out.println("banner: " + describe(module.mAdView));
		System.out.println("close button: " + describe(module.xButton));
		System.out.println("ad error: " + module.mAdView.getObdanexError());
		System.out.println("banner shows: " + Cocos2dxModulesTest.shownHtml(module));
	}

	private static String describe(View view) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		// Only the close button gets its background resource id printed, in hex, next to its
		// gravity and margins.
		return (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ (view instanceof Button ? ", background 0x" + Integer.toHexString(shadowOf(view.getBackground()).getCreatedFromResId()) : "")
				+ ", gravity 0x" + Integer.toHexString(params.gravity)
				+ ", margins left " + params.leftMargin + " top " + params.topMargin
				+ " right " + params.rightMargin + " bottom " + params.bottomMargin;
	}
}
