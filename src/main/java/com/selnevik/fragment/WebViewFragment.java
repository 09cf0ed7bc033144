package com.selnevik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.era.ip116plus.R;

/**
 * Shows the web page given in the "URL" argument (the More screen's rate-us page). Back returns.
 */
public class WebViewFragment extends SelnevikBaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selnevik_frag_webview, container, false);
		setActionTitle();
		ImageButton back = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		back.setImageResource(R.drawable.ip116s_ic_back);
		back.setOnClickListener(this);
		webView = (WebView) view.findViewById(R.id.web_view_wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("URL"));
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ip116s_title_left_imgb) {
			onBack();
		}
	}
}
