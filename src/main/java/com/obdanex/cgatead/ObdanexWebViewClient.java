/*
 * Every URL the WebView would open becomes an ACTION_VIEW intent, and returning true keeps the
 * WebView from loading it itself.
 */
package com.obdanex.cgatead;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A link that the ad opens goes to the browser, and the banner stays on the ad.
 */
public class ObdanexWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
