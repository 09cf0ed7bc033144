/*
 * Runs a menu screen whose rows open other screens or fetch and show a user-guide PDF. Row taps
 * arrive in onClick, which either swaps a new fragment into content_frame on the back stack or
 * calls downloadPdf. downloadPdf opens a PDF already saved on external storage, or starts a
 * download tagged with this fragment. The download callback shows a progress dialog, updates it,
 * and on success calls display, which launches a PDF viewer. The dialog's cancel button and
 * onDestroy both cancel by that tag, and the field file and the dialog views are shared between
 * these steps.
 */
package com.selnevik.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.FileCallback;
import com.selnevik.ip116s.fragment.IP116sSettingBaseFragment;
import com.selnevik.utils.ToastUtil;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class AboutFragment extends IP116sSettingBaseFragment implements View.OnClickListener {

	private View view;
	private RelativeLayout other_userGuide_rlt, other_feedback_rlt,rateus_rlt;
	/**
	 * Created afresh by showProgressDialog for each download and null until the first one starts,
	 * which is why onDestroy checks it.
	 */
	private Dialog progressDialog;
	private TextView progressText;
	private ProgressBar progressSpinner;
	private Button cancelButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏  
        view = inflater.inflate(R.layout.selnevik_frag_about, null);
		initActionTitle();
		initView();
		setTouchModeAboveNone();
		return view;
	}

	private void initView() {
		other_userGuide_rlt = (RelativeLayout) view.findViewById(R.id.other_userGuide_rlt);
		other_userGuide_rlt.setOnClickListener(this);
		rateus_rlt = (RelativeLayout) view.findViewById(R.id.rateus_rlt);
		rateus_rlt.setOnClickListener(this);
		other_feedback_rlt = (RelativeLayout) view.findViewById(R.id.other_feedback_rlt);
		other_feedback_rlt.setOnClickListener(this);		
		view.findViewById(R.id.other_about_rlt).setOnClickListener(this);
	}

	private void initActionTitle() {
		setActionTitle();
		ImageButton m_ibLeftImage = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		TextView title = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
		m_ibLeftImage.setImageResource(R.drawable.ip116s_ic_back);
		title.setVisibility(View.VISIBLE);
		m_ibLeftImage.setVisibility(View.VISIBLE);
		// The title also gets this listener, but its id matches no case in onClick, so tapping it
		// does nothing.
		title.setOnClickListener(this);
		m_ibLeftImage.setOnClickListener(this);
		title.setText(R.string.selnevik_more);
		title.setTextColor(getResources().getColor(R.color.white));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip116s_title_left_imgb:
			onBack();
			break;
		case R.id.other_userGuide_rlt:
			downloadPdf();
			break;
		case R.id.other_about_rlt:
			startAboutFrament();
			break;
		case R.id.other_feedback_rlt:
			// Like startAboutFrament and startWebFragment, this replaces content_frame and adds
			// the change to the back stack, so popBackStack in the new screen returns here.
			FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, new FeedbackFragment());
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(null);
			transaction.commit();
			break;	
		case R.id.rateus_rlt:
			startWebFragment("http://www.brand-site.example");
			break;	
		default:
			break;
		}
	}

	private void startAboutFrament() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, new AboutDeviceFragment());
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	private void startWebFragment(String URL) {
		FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
		WebViewFragment  webfg=new WebViewFragment();
		Bundle bd=new Bundle();
		// WebViewFragment is handed the address in its arguments under the key "URL".
		bd.putString("URL", URL);
		webfg.setArguments(bd);
		transaction.replace(R.id.content_frame,webfg);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onBack() {
		getFragmentManager().popBackStack();
		return true;
	}

	private String pdfUrl="http://downloads.example/download/IP116%20Plus-UM-EN-6684-V1.0.pdf";
	private String fileName="help_ip116_en.pdf";
	private File file;
	private String pdfDir;
	private void downloadPdf(){
		// The path is fixed, so a PDF saved by an earlier download is reused: if the file exists,
		// the network is skipped and display runs at once.
		pdfDir=Environment.getExternalStorageDirectory()+"/ip116Plus";
		file=new File(pdfDir, fileName);
		if(file.exists()){
			display();
		}else{
			// Tagging the request with this fragment lets the cancel button and onDestroy stop it
			// through cancelTag.
			OkHttpUtils.get(pdfUrl)
			.tag(this)
			.execute(new DownloadFileCallBack(pdfDir,fileName));
		}
	}
	private class DownloadFileCallBack extends FileCallback{
		public DownloadFileCallBack(String destFileDir,String destFileName){
			super(destFileDir,destFileName);
			// The dialog is shown while the callback is built, so progressText and progressBar are
			// set before any downloadProgress call uses them.
			showProgressDialog();
		}
		@Override
		public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
			// Treats progress as a 0 to 1 fraction and keeps two decimals: 0.12345 becomes
			// round(1234.5) = 1235, then 12.35, shown as "12.35%"; the bar gets the int cast, 12.
			progressText.setText(Math.round(progress * 10000) * 1.0f / 100 + "%");
			progressBar.setProgress((int) (Math.round(progress * 10000) * 1.0f / 100));//进度条
		}

		public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
			// Removes any partial file so that the exists() check in downloadPdf does not later
			// open an incomplete PDF.
			file.delete();
			progressDialog.dismiss();
			// A cancel, from the dialog or on leaving the page, is not a failure.
			if (!call.isCanceled()) {
				ToastUtil.showToast(R.string.ui_download_failed);
			}
		}

		@Override
		public void onSuccess(File file, Call call, Response response) {
			// display reads the field file set by downloadPdf, which names the same directory and
			// file name the callback saved to.
			display();
			progressDialog.dismiss();
		}
		
	}
	
	private void display() {
		Uri path;
		// From API 23 the file is shared as a content URI through the FileProvider authority;
		// older versions pass a plain file URI.
		if (Build.VERSION.SDK_INT>=23){
			path= FileProvider.getUriForFile(getActivity(),"com.era.ip116plus.fileprovider",file);
		}else {
			path= Uri.fromFile(file);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setFlags replaces all flags, so it must come before addFlags; the read grant lets the
		// viewer app open the content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(path, "application/pdf");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// If no installed app handles PDFs, the exception is caught and nothing is shown.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	private ProgressBar progressBar;

	private void showProgressDialog(){
		progressDialog=new Dialog(getActivity(), R.style.dialog);
		// The dialog is shown before its window is sized and given content, and its child views
		// are looked up only after setContentView.
		progressDialog.show();
		Window window=progressDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_wifi_dialog);
		// Taps outside the dialog don't close it; the cancel button set up below stops the
		// download.
		progressDialog.setCanceledOnTouchOutside(false);
		progressText = (TextView) progressDialog.findViewById(R.id.login_wifi_others);
		progressSpinner = (ProgressBar) progressDialog.findViewById(R.id.step3_progressBar);
		progressBar=(ProgressBar)progressDialog.findViewById(R.id.progressBar_conn);
		// The spinner is hidden and the determinate bar is shown, since downloadProgress reports a
		// percentage.
		progressSpinner.setVisibility(View.GONE);
		progressText.setTextColor(getResources().getColor(R.color.pt180_gray2));
		progressBar.setVisibility(View.VISIBLE);
		cancelButton = (Button) progressDialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops every request tagged with this fragment, which in this class is only the
				// PDF download.
				OkHttpUtils.getInstance().cancelTag(AboutFragment.this);
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Stops an unfinished download and closes its dialog so that neither outlives the
		// fragment.
		OkHttpUtils.getInstance().cancelTag(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
