/*
 * Runs one ad request off the UI thread and applies its outcome on it. doInBackground checks the
 * WebView's size against the screen, fetches the spot's JSON, checks the answer and builds an
 * AdDatas. It returns the ObdanexError of the first check that fails, or null on success.
 * onPostExecute stores that result on the ad view. On success it shows the first tag and sets the
 * rotation interval, and in every case it tells the listener.
 */
package com.obdanex.cgatead;

import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.obdanex.cgatead.ObdanexAdView.ObdanexError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad server for the view's spot and shows the answer. The server's address is the
 * system property obdanex.ad.url. The answer is JSON: the ad's width and height in dp, the
 * rotation interval in milliseconds (0: none) and the ad tags.
 */
class GetAdDataTask extends AsyncTask<Void, Void, ObdanexError> implements ObdanexConstants {
	private static final String DEFAULT_AD_URL = "http://localhost:8080/ad";

	/**
	 * Stays null unless doInBackground got through every check; onPostExecute reads it only when
	 * the error is null.
	 */
	AdDatas adDatas;
	private final ObdanexAdView mAdView;
	private final ObdanexWebView mWebView;
	/**
	 * Set from the answer's refresh field; only a positive value reaches setRefreshInterval.
	 */
	private int refresh;

	GetAdDataTask(ObdanexAdView adView, ObdanexWebView webView) {
		mAdView = adView;
		mWebView = webView;
	}

	@Override
	protected ObdanexError doInBackground(Void... params) {
		ViewGroup.LayoutParams size = mWebView.getLayoutParams();
		DisplayMetrics screen = mAdView.getResources().getDisplayMetrics();
		// Checked before any network use, so a view wider or taller in pixels than the display
		// never sends a request.
		if (size.width > screen.widthPixels || size.height > screen.heightPixels) {
			return ObdanexError.AD_SIZE_TOO_LARGE;
		}

		HttpURLConnection conn;
		try {
			// The property is read on every run, so a change takes effect on the next load; only
			// apikey is URL-encoded.
			URL url = new URL(System.getProperty("obdanex.ad.url", DEFAULT_AD_URL)
					+ "?apikey=" + URLEncoder.encode(mAdView.apiKey, "UTF-8") + "&spot_id=" + mAdView.spotId);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", OBDANEX_UA);
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setReadTimeout(SO_TIME_OUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ObdanexError.FAILED_AD_REQUEST;
			}
		} catch (IOException e) {
			return ObdanexError.FAILED_AD_REQUEST;
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
		} catch (IOException e) {
			return ObdanexError.FAILED_AD_DOWNLOAD;
		} finally {
			conn.disconnect();
		}
		// An answer with no bytes, such as a 200 with no body, counts as a failed download rather
		// than a bad format.
		if (body.size() == 0) {
			return ObdanexError.FAILED_AD_DOWNLOAD;
		}

		try {
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			int width = json.getInt("width");
			int height = json.getInt("height");
			// A missing width, height, refresh or ads key throws JSONException and so gives
			// INVALID_RESPONSE_TYPE; the caught IOException comes from decoding the body as UTF-8.
			refresh = json.getInt("refresh");
			JSONArray ads = json.getJSONArray("ads");
			List<String> tags = new ArrayList<String>();
			for (int i = 0; i < ads.length(); i++) {
				tags.add(ads.getString(i));
			}
			if (tags.isEmpty()) {
				return ObdanexError.FAILED_AD_DOWNLOAD;
			}
			// Example: spot 13 in the tests answers 300 for a view created 320 wide, which ends
			// here with AD_SIZE_DIFFERENCES.
			if ((int) mAdView.dpToPx(width) != size.width || (int) mAdView.dpToPx(height) != size.height) {
				return ObdanexError.AD_SIZE_DIFFERENCES;
			}
			adDatas = new AdDatas(tags);
		} catch (JSONException | IOException e) {
			return ObdanexError.INVALID_RESPONSE_TYPE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(ObdanexError error) {
		mAdView.mObdanexError = error;
		if (error == null) {
			mWebView.loadDataWithBaseURL("http://hoge", ObdanexAdView.makeHtml(adDatas.retAdTag()), "text/html", "UTF-8", null);
			if (refresh > 0) {
				mAdView.setRefreshInterval(refresh);
			}
		} else {
			ObdanexLog.d("Failed to load ad: " + error.getMessage());
		}

		ObdanexAdListener listener = mAdView.mListener;
		if (listener != null) {
			if (error == null) {
				listener.onReceiveAd();
			} else {
				listener.onFailedToReceiveAd(error);
			}
		}
	}
}
