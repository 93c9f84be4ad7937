/*
 * GetAdDataTask's onPostExecute calls exactly one of these per finished request.
 */
package com.obdanex.cgatead;

/**
 * Handed in by the library's caller. ObdanexAdView calls it on the UI thread when a load ends.
 */
public interface ObdanexAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(ObdanexAdView.ObdanexError error);
}
