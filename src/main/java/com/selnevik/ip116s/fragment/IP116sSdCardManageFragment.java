/*
 * Shows the current device's microSD card usage and lets the user toggle a recording setting or
 * format the card. Card state is read from mMemoryCache under keys built from deviceId plus
 * "sd_record_round", "sd_card_cap" and "sd_card_rest"; deviceId is fixed in onCreate. updateView
 * runs in onResume and again on every ResponseMessageIP116Event, so the screen refreshes whenever
 * the device replies. That same event carries the format result, shown as a toast. Switch changes
 * send sendSDRecordRound_H with 1 or 0, and the format request is sent only after the confirmation
 * dialog.
 */
package com.selnevik.ip116s.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.custom.view.SwitchButton;
import com.selnevik.event.ResponseMessageIP116Event;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

public class IP116sSdCardManageFragment extends IP116sSettingBaseFragment implements View.OnClickListener {
    private static final Log LOG = Log.getLog();
    private View view;
    private FragmentManager ftm;
    private TextView actionCenterTitleName;
    private ImageButton actionBack;
    private ProgressBar sdcard_pbar;
    private TextView format_sdcard_tv;
    private SwitchButton time_SwitchBtn;
    private TextView used_tv, available_tv;
    private String sd_record_round;
    private String sd_card_cap;
    private String sd_card_rest;
    /**
     * Read once in onCreate and used as the prefix of every cache key this screen reads.
     */
    private String deviceId;
    /**
     * Derived in updateView as capacity minus free space, in bytes.
     */
    private long usedSize;
    private long sdCardCap;
    private long sdCardRest;
    private RelativeLayout mReconfigRlt, mWifiRlt;
    private Dialog formatDialog;
    private String sdCardCapSize;
    private String sdCardRestSize;
    private String sdCardCapResetSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ip116s_frag_micro_sdcard_setting, null);

        ftm = getActivity().getSupportFragmentManager();

        showActionTitle();
        initActionTitle();
        initView();
        return view;
    }

    private void initActionTitle() {
        setActionTitle();
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        actionCenterTitleName = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        actionCenterTitleName.setText(R.string.ip116_setting_sd_card);
        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionBack.setOnClickListener(this);
        actionCenterTitleName.setVisibility(View.VISIBLE);
        actionBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the cache once, so this instance keeps showing the device that was current
        // when it was created.
        deviceId = getCache().getIP116DeviceId();
        EventBusFactory.getInstance().register(this);
    }

    private void initView() {
        sdcard_pbar = (ProgressBar) view.findViewById(R.id.ip116s_sdcard_pbar);
        format_sdcard_tv = (TextView) view.findViewById(R.id.ip116s_setting_format_sdcard_tv);
        time_SwitchBtn = (SwitchButton) view.findViewById(R.id.ip116s_ac_time_SwitchBtn);
        used_tv = (TextView) view.findViewById(R.id.ip116s_setting_usage_info_used_tv);
        available_tv = (TextView) view.findViewById(R.id.ip116s_setting_usage_info_available_tv);

        format_sdcard_tv.setOnClickListener(this);
        // The bar stays at 0 until updateView has both a capacity and a free-space value.
        sdcard_pbar.setProgress(0);
        time_SwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sends 1 and unchecked sends 0, the same encoding updateView reads back,
                // where "0" means unchecked.
                if (isChecked) {
                    sendSDRecordRound_H(1);
                } else {
                    sendSDRecordRound_H(0);
                }
            }
        });
    }

    /**
     * Yes dismisses the dialog and sends 1; No, or cancelling the dialog, sets the switch back to
     * unchecked.
     */
    private void showAutoCoverDialog() {
        final Dialog autoCoverDialog = new Dialog(getActivity(), R.style.dialog);
        autoCoverDialog.show();
        Window window = autoCoverDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.ip116s_formatsd_dialog);
        Button cancel = (Button) autoCoverDialog.findViewById(R.id.custom_dialog_cancel_1);
        Button ok = (Button) autoCoverDialog.findViewById(R.id.custom_dialog_ok_1);
        TextView prv_warning = (TextView) autoCoverDialog.findViewById(R.id.prv_warning);
        TextView dialog_tv = (TextView) autoCoverDialog.findViewById(R.id.dialog_tv);
        ok.setText(R.string.selnevik_yes);
        cancel.setText(R.string.selnevik_no);
        prv_warning.setText(R.string.ip116_setting_auto_cover);
        dialog_tv.setText(R.string.ip116_setting_auto_cover_tv);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_SwitchBtn.setChecked(false);
                autoCoverDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCoverDialog.dismiss();
                sendSDRecordRound_H(1);
            }
        });
        autoCoverDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                time_SwitchBtn.setChecked(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    private void updateView() {
        // Keys are the device id with a suffix appended, so a device id "ABC" gives
        // "ABCsd_record_round".
        sd_record_round = mMemoryCache.get(deviceId + "sd_record_round");
        // A null value leaves the switch unchanged; "0" unchecks it and any other string checks
        // it.
        if (sd_record_round != null) {
            if (sd_record_round.equals("0")) {
                time_SwitchBtn.setChecked(false);
            } else {
                time_SwitchBtn.setChecked(true);
            }
        }
        // Both values must be present as decimal byte counts for Long.parseLong. Until the device
        // has reported them the usage stays as it is.
        sd_card_cap = mMemoryCache.get(deviceId + "sd_card_cap");
        sd_card_rest = mMemoryCache.get(deviceId + "sd_card_rest");
        if (sd_card_cap == null || sd_card_rest == null) {
            return;
        }

        // Example: capacity "8000000000" and rest "2000000000" give usedSize 6000000000;
        // Formatter.formatFileSize then turns each byte count into a readable size string for the
        // labels.
        sdCardCap = Long.parseLong(sd_card_cap);
        sdCardRest = Long.parseLong(sd_card_rest);
        usedSize = sdCardCap - sdCardRest;
        available_tv.setText(Formatter.formatFileSize(mContext, sdCardRest));
        used_tv.setText(Formatter.formatFileSize(mContext, usedSize));
        // A capacity of 0 or less shows 0 for both labels, replacing the texts set just above, and
        // avoids dividing by zero.
        if (sdCardCap > 0) {
            // The used share of the card as a fraction: in the example above 6000000000 /
            // 8000000000 gives 0.75.
            float result = (float) usedSize / sdCardCap;
            sdcard_pbar.setProgress((int) (1000000000 * result));
        } else {
            sdcard_pbar.setProgress(0);
            used_tv.setText(Formatter.formatFileSize(mContext, 0L));
            available_tv.setText(Formatter.formatFileSize(mContext, 0L));
        }
    }

    public void onEventMainThread(ResponseMessageIP116Event event) {
        updateView();
        String msg = event.getMsg();
        // Every response refreshes the view first; only a message containing "sd_format" is
        // treated as a format reply, with "OK" anywhere in it meaning success.
        if (!TextUtils.isEmpty(msg) && msg.contains("sd_format")) {
            if (msg.contains("OK")) {
                ToastUtil.showToast(R.string.sd_card_format_success);
            } else {
                ToastUtil.showToast(R.string.sd_card_format_fail);
            }
        }
    }

    @Override
    public void onClick(View view) {
        ftm.beginTransaction();
        switch (view.getId()) {
            case R.id.ip116s_setting_format_sdcard_tv:
                delSDVideo();
                break;
            case R.id.ip116s_title_left_imgb:
                // Leaves this screen by popping the top back stack entry.
                ftm.popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Format confirmation, kept in the formatDialog field. Yes sends the format request; its outcome
     * comes back later as a ResponseMessageIP116Event.
     */
    private void delSDVideo() {
        formatDialog = new Dialog(getActivity(), R.style.dialog);
        formatDialog.show();
        Window window = formatDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.ip116s_formatsd_dialog);
        Button cancel = (Button) formatDialog.findViewById(R.id.custom_dialog_cancel_1);
        Button ok = (Button) formatDialog.findViewById(R.id.custom_dialog_ok_1);
        TextView prv_warning = (TextView) formatDialog.findViewById(R.id.prv_warning);
        TextView dialog_tv = (TextView) formatDialog.findViewById(R.id.dialog_tv);
        ok.setText(R.string.selnevik_yes);
        cancel.setText(R.string.selnevik_no);
        // Styles the buttons so Yes looks secondary (white with gray text) and No looks primary
        // (blue with white text).
        ok.setBackgroundResource(R.drawable.pt180_btn_share_white_selector);
        ok.setTextColor(getResources().getColor(R.color.gray_bg));
        cancel.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
        cancel.setTextColor(getResources().getColor(R.color.white));
        prv_warning.setText(R.string.ip116_setting_delete_device);
        dialog_tv.setText(R.string.ip116_set_del_device2);

        // These texts replace the two set just above, so the dialog shows the
        // ip116_set_other_micro_sd1 and ip116_set_other_micro_sd2 strings.
        prv_warning.setText(R.string.ip116_set_other_micro_sd1);
        dialog_tv.setText(R.string.ip116_set_other_micro_sd2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before dismissing; the result shows up only when the
                // device's reply event arrives.
                sendSetSDFormat_H();
                formatDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no events reach this fragment after it is
        // destroyed.
        EventBusFactory.getInstance().unregister(this);
    }
}
