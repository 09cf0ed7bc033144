/*
 * Shows the page from SystemUtility.getWebUrl() in a WebView with JavaScript, zoom and
 * wide-viewport layout enabled. It extends the framework android.app Fragment. While resumed, it
 * hides the activity's login_in_rl view and shows the content_frame container, and onStop reverses
 * both. The back image pops the fragment manager's back stack.
 */
package com.selnevik.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.era.ip116plus.R;
import com.selnevik.SystemUtility;

public class LostMobileFragment extends Fragment implements
		android.view.View.OnClickListener {

	private WebSettings mWebSettings;
	private WebView webView;
	private ImageView selnevikIcon;
	private View view;
	private RelativeLayout login_rl, login_rl2;
	private FrameLayout login_fl;
	private View login_in_rl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.selnevik_frag_lost_mobile, null);
		initView();
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		ImageView imageView = (ImageView) view.findViewById(R.id.back_im);
		imageView.setOnClickListener(this);
		// These activity views are fetched here and toggled in onResume and onStop, so
		// onCreateView must run before onResume.
		login_fl = (FrameLayout) getActivity().findViewById(R.id.content_frame);
		login_in_rl = (RelativeLayout) getActivity().findViewById(R.id.login_in_rl);
		
		webView = (WebView) view.findViewById(R.id.wv_oauth);

		mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);// 可用JS
		mWebSettings.setSupportZoom(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setUseWideViewPort(true);
		// With the wide viewport, overview mode loads the page zoomed out to fit the screen width.
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setAllowFileAccess(true);

		webView.loadUrl(SystemUtility.getWebUrl());
		webView.setWebChromeClient(new WebChromeClient());

	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity's login view is hidden while this page shows, and onStop shows it again.
		login_in_rl.setVisibility(View.GONE);
		login_fl.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_im:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		login_in_rl.setVisibility(View.VISIBLE);
		login_fl.setVisibility(View.GONE);
	}

}
