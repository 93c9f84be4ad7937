/*
 * A WebView set up for ad markup: init turns on JavaScript, which the ad tag and the makeHtml
 * script need, honours the page's viewport meta tag, and turns off zoom controls and scrollbars.
 */
package com.obdanex.cgatead;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class ObdanexWebView extends WebView implements ObdanexConstants {
    public ObdanexWebView(Context context) {
        super(context);

        init();
        
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 通常クリックに任せるクリック
                if( event.getAction() == MotionEvent.ACTION_UP ){
                    // Lifting the finger also reports a click; returning false for every event but
                    // moves lets the WebView handle the tap as usual.
                    v.performClick();
                }
                // 移動イベントは消費してスクロールさせない
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    public void init() {
        this.setVerticalScrollbarOverlay(true);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setLoadWithOverviewMode(false);
        this.getSettings().setUseWideViewPort(true);
        
        this.setWebViewClient(new ObdanexWebViewClient());
    }
}
