/*
 * Shows the product's help manual as a PDF in an outside viewer app. On open it hides two help
 * sections of the layout. If help.pdf is missing from the temp folder on external storage, it
 * downloads the file with OkHttpUtils behind a progress dialog; otherwise it opens the file at
 * once. The download is tagged with this fragment, so the dialog's button and onDestroy can cancel
 * it by that tag. The inner callback shares the dialog fields with the fragment: its constructor
 * opens the dialog, progress updates it, success turns it into a notice with an OK button and
 * error dismisses it.
 */
package com.selnevik.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.FileCallback;
import com.selnevik.utils.ToastUtil;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class HelpManualFragmen extends SelnevikBaseFragment {
    private View view;
    /**
     * The manual is fetched only when no local copy exists, so a changed URL never replaces a file
     * already on disk.
     */
    private static String pdfUrl = "http://www.vendor.example/download/IP116%20Plus-UM-EN-6684-V1.0.pdf";
    /**
     * The dialog fields stay null until showProgressDialog runs, which happens only when a
     * download starts, and onDestroy checks for that.
     */
    private Dialog progressDialog;
    private ProgressBar progressSpinner;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Set in init, and both the download target and display build help.pdf from it.
     */
    private String pdfDir;
    private Button cancelButton;
    private ImageView actionbarLeftTitle;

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
        view = inflater.inflate(R.layout.selnevik_frag_help, null);

        initActionTitle();
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTouchModeAboveNone();
    }

    private void init() {
        RelativeLayout aw1_help_rl = (RelativeLayout) view.findViewById(R.id.aw1_help_rl);
        aw1_help_rl.setVisibility(View.GONE);
        RelativeLayout ip116_help_rl = (RelativeLayout) view.findViewById(R.id.ip116_help_rl);
        ip116_help_rl.setVisibility(View.GONE);
        // Any existing file with this name counts as cached and is opened without checking its
        // content.
        pdfDir = Environment.getExternalStorageDirectory() + "/temp";
        File file = new File(pdfDir, "help.pdf");
        if (!file.exists()) {
            // tag(this) ties the request to this fragment so cancelTag(this) can stop it.
            OkHttpUtils.get(pdfUrl)
                    .tag(this)
                    .execute(new DownloadFileCallBack(pdfDir, "help.pdf"));
        } else {
            display(pdfDir);
        }
    }

    private void initActionTitle() {
        setActionTitle();
        RelativeLayout action_title_background = (RelativeLayout) getActivity().findViewById(R.id.action_title_background);
        action_title_background.setBackgroundColor(getResources().getColor(R.color.aw1_login_bg));
        ImageButton action_back = (ImageButton) getActivity().findViewById(R.id.action_menuAndback);
        action_back.setImageResource(R.drawable.ip116s_ic_back);
        action_back.setColorFilter(getResources().getColor(R.color.white));
        // The back button's clicks go to onClick, which matches R.id.action_menuAndback.
        action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBack() {
        // The hardware back press and the title back button both call showToggle; only onBack also
        // defers to the base class.
        showToggle();

        return super.onBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_menuAndback) {
            showToggle();
        }
    }

    @Override
    public void onDestroy() {
        // The download is cancelled and the dialog dismissed so neither outlives the fragment.
        OkHttpUtils.getInstance().cancelTag(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The constructor opens the progress dialog, so the dialog appears as soon as init creates
     * this callback for a request.
     */
    private class DownloadFileCallBack extends FileCallback {

        public DownloadFileCallBack(String destFileDir, String destFileName) {
            super(destFileDir, destFileName);
            showProgressDialog();
        }

        @Override
        public void onSuccess(File file, Call call, Response response) {
            // The viewer is launched first while the dialog switches to a finished state. The
            // relabelled button keeps its listener, so OK still cancels by tag and dismisses.
            display(pdfDir);
            progressText.setText(R.string.selnevik_main_help_dow);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setText(R.string.selnevik_ok);

        }

        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
            progressDialog.dismiss();
            // A cancel, from the dialog or on leaving the page, is not a failure.
            if (!call.isCanceled()) {
                ToastUtil.showToast(R.string.ui_download_failed);
            }
        }

        @Override
        public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

            // progress is a fraction from 0 to 1 and is rounded to two decimals. For example
            // 0.12345 gives round(1234.5) = 1235, then 12.35, which shows "12.35%". The bar gets
            // (int) 12.35 = 12.
            progressText.setText(Math.round(progress * 10000) * 1.0f / 100 + "%");
            progressBar.setProgress((int) (Math.round(progress * 10000) * 1.0f / 100));

        }
    }

    /**
     * The spinner is hidden in favour of the bar, and a touch outside cannot close the dialog, so
     * only the button does.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(mContext, R.style.dialog);
        progressDialog.show();
        Window window = progressDialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.selnevik_wifi_dialog_connecting);
        progressDialog.setCanceledOnTouchOutside(false);
        progressText = (TextView) progressDialog.findViewById(R.id.login_wifi_others);
        progressSpinner = (ProgressBar) progressDialog.findViewById(R.id.step3_progressBar);
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar_conn);
        progressSpinner.setVisibility(View.GONE);
        progressText.setTextColor(getResources().getColor(R.color.pt180_gray2));
        progressBar.setVisibility(View.VISIBLE);
        cancelButton = (Button) progressDialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling by tag makes onError see a canceled call, which skips the failure
                // toast.
                OkHttpUtils.getInstance().cancelTag(HelpManualFragmen.this);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The authority string must match the FileProvider declared for the app, and the read grant
     * lets the viewer open the content URI. setFlags replaces any other flags. If no app handles
     * application/pdf, the exception is swallowed and nothing is shown.
     */
    private void display(String pdfDir) {
        File file = new File(pdfDir, "help.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.era.ip116plus.fileprovider", file), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
