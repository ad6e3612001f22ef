/*
 * A popup activity that shows the web page named by the "Url" intent extra above a row of five
 * menu buttons. Each button calls navigateTo on the static MainActivity.instance with a screen
 * index, sets a fade animation and finishes the popup. The button-to-index mapping is not in
 * order: buttons 01, 02, 05, 03 and 04 lead to indexes 1, 2, 3, 4 and 5.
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
import android.widget.ImageButton;

import kr.go.nema.disasteralert_new.R;

public class MediaActivity2 extends Activity implements View.OnClickListener {

	public Context context;
	public ImageButton menu01Button;
	public ImageButton menu02Button;
	public ImageButton menu03Button;
	public ImageButton menu04Button;
	public ImageButton menu05Button;
	public WebView webView;
	
	/**
	 * This is read once in onCreate from MainActivity.instance. If that is null at that moment,
	 * every button click throws.
	 */
	public MainActivity mainActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media2);
		context = this;
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The intent must carry extras, since a null bundle makes getString throw.
		String url = b.getString("Url"); // url in the intent extras
		
		webView = findViewById(R.id.mWebview2);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new Media2WebViewClient());
		webView.loadUrl(url);
		
		menu01Button = findViewById(R.id._menu01Btn);
		menu01Button.setOnClickListener(this);
		menu02Button = findViewById(R.id._menu02Btn);
		menu02Button.setOnClickListener(this);
		menu05Button = findViewById(R.id._menu05Btn);
		menu05Button.setOnClickListener(this);
		menu03Button = findViewById(R.id._menu03Btn);
		menu03Button.setOnClickListener(this);
		menu04Button = findViewById(R.id._menu04Btn);
		menu04Button.setOnClickListener(this);		
		
		mainActivity = MainActivity.instance;
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id._menu01Btn:
			mainActivity.navigateTo(1);
			// Calling this just before finish() replaces the default close animation with a fade.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;
		case R.id._menu02Btn:
			mainActivity.navigateTo(2);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;
		case R.id._menu03Btn:
			// Button 03 goes to index 4 and button 05 (below) goes to index 3. Check both cases
			// together when changing either one.
			mainActivity.navigateTo(4);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;
		case R.id._menu04Btn:
			mainActivity.navigateTo(5);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;		
		case R.id._menu05Btn:
			mainActivity.navigateTo(3);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;	
		}	
	}	
	
	/**
	 * Both overrides only call super, so links load inside this WebView.
	 */
	public class Media2WebViewClient extends WebViewClient {
		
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
