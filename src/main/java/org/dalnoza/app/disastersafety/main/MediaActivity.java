/*
 * A popup activity that shows the web page named by the "Url" intent extra. When it is closed with
 * the checkbox ticked, it saves the current day through AppPrefs.saveHideDate before finishing.
 * The inner WebViewClient only calls super, so links load inside this WebView.
 */
package org.dalnoza.app.disastersafety.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.go.nema.disasteralert_new.R;

import prefs.AppPrefs;

public class MediaActivity extends Activity implements View.OnClickListener {

	public Context context;
	public Button closeButton;
	public CheckBox dayCheckBox;
	public WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media);
		context = this;
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The launching intent must carry extras. If it has none, b is null and this line throws.
		String url = b.getString("Url"); // url in the intent extras
		
		webView = findViewById(R.id.mWebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// LOAD_NO_CACHE fetches the page from the network every time rather than showing a cached
		// copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new MediaWebViewClient());
		webView.loadUrl(url);
		
		closeButton = findViewById(R.id.btn_close);
		dayCheckBox = findViewById(R.id.chk_day);
		
		closeButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_close:
			// remember today's date so the popup can be skipped for the rest of the day
			if(dayCheckBox.isChecked()){
				// SimpleDateFormat uses the device's default time zone, so the saved day is the
				// local calendar day, written as year-month-day.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					
				Date currentTime = new Date();
				
				String dTime = format.format(currentTime);
				
				AppPrefs.saveHideDate(context, dTime);
			}
			// finish() runs whether or not the box is ticked. Only the saving step depends on it.
			finish();
			break;
		}
		
	}
	
	
/**
 * Both overrides only call super, and super's shouldOverrideUrlLoading returns false. Setting a
 * client at all keeps link loads inside this WebView.
 */
public class MediaWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
