/*
 * Shows a policy web page in a WebView, loading the address that ServerHosts.resolve returns, and
 * passes links that end in ".pdf" to an outside PDF app rather than loading them in place. The
 * back button pops the fragment manager's back stack, which returns to the screen that pushed this
 * one.
 */
package org.dalnoza.app.disastersafety.config.policy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.network.ServerHosts;
import kr.go.nema.disasteralert_new.R;

public class ConfigPolicyFragment extends Fragment implements View.OnClickListener{
	
	public Context context;
	public WebView webView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.fragment_config_policy, null);
		webView = view.findViewById(R.id.policy_webview);
		webView.loadUrl(ServerHosts.resolve("https://mepv2.safekorea.go.kr/policy/privacy_policy_kr.html"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// PDF links are handed to an external viewer
				if (url.endsWith(".pdf"))
				{
					Intent intent = new Intent(
							Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "application/pdf");
					// NO_HISTORY keeps the viewer activity off the back stack once the user leaves
					// it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					try {
						view.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(view.getContext(),
								"PDF 뷰어를 찾을 수 없습니다",
								Toast.LENGTH_SHORT).show();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		ImageButton backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		return view;
	}

	

	@Override
	public void onClick(View v) {		
		switch(v.getId()){
		case R.id.backBtn:
			getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}
	}


}
