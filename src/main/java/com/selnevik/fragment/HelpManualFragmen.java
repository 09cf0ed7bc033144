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
    private static String pdfUrl = "http://www.vendor.example/download/IP116%20Plus-UM-EN-6684-V1.0.pdf";
    private Dialog build;
    private ProgressBar buildProgessBer;
    private ProgressBar buildProgessBer_conn;
    private TextView buildtitle;
    private String pdfName;
    private Button buildButton;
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
        pdfName = Environment.getExternalStorageDirectory() + "/temp";
        File file = new File(pdfName, "help.pdf");
        if (!file.exists()) {
            OkHttpUtils.get(pdfUrl)
                    .tag(this)
                    .execute(new DownloadFileCallBack(pdfName, "help.pdf"));
        } else {
            display(pdfName);
        }
    }

    private void initActionTitle() {
        setActionTitle();
        RelativeLayout action_title_background = (RelativeLayout) getActivity().findViewById(R.id.action_title_background);
        action_title_background.setBackgroundColor(getResources().getColor(R.color.aw1_login_bg));
        ImageButton action_back = (ImageButton) getActivity().findViewById(R.id.action_menuAndback);
        action_back.setImageResource(R.drawable.ip116s_ic_back);
        action_back.setColorFilter(getResources().getColor(R.color.white));
        action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBack() {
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
        OkHttpUtils.getInstance().cancelTag(this);
        if (build != null) {
            build.dismiss();
        }
        super.onDestroy();
    }

    private class DownloadFileCallBack extends FileCallback {

        public DownloadFileCallBack(String destFileDir, String destFileName) {
            super(destFileDir, destFileName);
            showBuild();
        }

        @Override
        public void onSuccess(File file, Call call, Response response) {
            display(pdfName);
            buildtitle.setText(R.string.selnevik_main_help_dow);
            buildProgessBer_conn.setVisibility(View.INVISIBLE);
            buildButton.setText(R.string.selnevik_ok);

        }

        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
            build.dismiss();
            // A cancel, from the dialog or on leaving the page, is not a failure.
            if (!call.isCanceled()) {
                ToastUtil.showToast(R.string.ui_download_failed);
            }
        }

        @Override
        public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

            buildtitle.setText(Math.round(progress * 10000) * 1.0f / 100 + "%");
            buildProgessBer_conn.setProgress((int) (Math.round(progress * 10000) * 1.0f / 100));

        }
    }

    private void showBuild() {
        build = new Dialog(mContext, R.style.dialog);
        build.show();
        Window window = build.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.selnevik_wifi_dialog_connecting);
        build.setCanceledOnTouchOutside(false);
        buildtitle = (TextView) build.findViewById(R.id.login_wifi_others);
        buildProgessBer = (ProgressBar) build.findViewById(R.id.step3_progressBar);
        buildProgessBer_conn = (ProgressBar) build.findViewById(R.id.progressBar_conn);
        buildProgessBer.setVisibility(View.GONE);
        buildtitle.setTextColor(getResources().getColor(R.color.pt180_gray2));
        buildProgessBer_conn.setVisibility(View.VISIBLE);
        buildButton = (Button) build.findViewById(R.id.wifi_other_dialog_CANCEL_1);
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkHttpUtils.getInstance().cancelTag(HelpManualFragmen.this);
                build.dismiss();
            }
        });
    }

    private void display(String pdfName) {
        File file = new File(pdfName, "help.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.era.ip116plus.fileprovider", file), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
