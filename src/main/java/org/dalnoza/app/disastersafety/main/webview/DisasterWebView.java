package org.dalnoza.app.disastersafety.main.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the app's web pages, declared in fragment_web.
 */
public class DisasterWebView extends WebView {

    public DisasterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
