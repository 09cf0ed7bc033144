package com.selnevik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.era.ip116plus.R;

/**
 * Shows the web page given in the "URL" argument (the More screen's rate-us page). Back returns.
 */
public class WebViewFragment extends SelnevikBaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selnevik_frag_webview, container, false);
		initTitle("");
		webView = (WebView) view.findViewById(R.id.web_view_wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("URL"));
		return view;
	}
}
