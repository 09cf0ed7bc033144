/*
 * Shows the settings screen for the device whose id is cached, where the user can rename the
 * device or delete it. onCreateView sets up the activity's shared title bar, then initView loads
 * the device's Account from acMger and fills the name field with its nickname or a default name.
 * The name field stays disabled until the edit icon is tapped, and showEdit switches the field,
 * the edit icon and the clear icon between view and edit states. onBack sends and stores any
 * changed nickname, hides the keyboard and pops the activity's back stack. The delete dialog
 * removes the device on the server and locally, then leaves through the same onBack path.
 */
package com.selnevik.ip116s.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.utils.ByteLimitWatcher;
import com.selnevik.utils.Log;

import org.json.JSONException;

/**
 * 设置
 *
 */
public class IP116sSettingShareFragment extends IP116sSettingBaseFragment {
    private static final Log LOG = Log.getLog();
    private View view;
    private EditText name_et;
    private ImageView et_del;
    private FragmentManager ftm;

    private ImageView edit_img;
    private Dialog deleteDialog;
    /**
     * Mirrors whether the name field is enabled; it starts false so the name is read-only until
     * the edit icon is tapped.
     */
    private boolean isNameEditable = false;

    private String deviceId;
    /**
     * Nickname shown when the screen loaded, or the default name; onBack compares the edited text
     * against it to decide whether to save.
     */
    private String name;
    /**
     * Refreshed on every onResume from the memory cache under the key deviceId + "timezone".
     */
    private String mtimeZone;
    private Account account;
    private ImageButton actionBack;
    private TextView actionCenterTitleName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ip116s_frag_setting_share, null);
        // The activity's support manager, so the popBackStack in onBack removes this fragment from
        // the activity's stack.
        ftm = getActivity().getSupportFragmentManager();
        initActionTitle();
        showActionTitle();
        initView();
        return view;
    }

    /**
     * The back button and title belong to the activity's layout, not this fragment's view, so they
     * are looked up through getActivity(); clicks on both go to this fragment's onClick, where the
     * title falls to the default case.
     */
    private void initActionTitle() {
        setActionTitle();
         actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
         actionCenterTitleName = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        actionCenterTitleName.setText(R.string.ip116_frag_setting);
        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionCenterTitleName.setVisibility(View.VISIBLE);
        actionBack.setVisibility(View.VISIBLE);
        actionCenterTitleName.setOnClickListener(this);
        actionBack.setOnClickListener(this);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    private void initView() {
        et_del = (ImageView) view.findViewById(R.id.ip116_set_editName_del);
        name_et = (EditText) view.findViewById(R.id.ip116s_set_share_et);
        ByteLimitWatcher watcher = new ByteLimitWatcher(name_et);
        name_et.addTextChangedListener(watcher);
        edit_img = (ImageView) view.findViewById(R.id.edit_img);
        edit_img.setColorFilter(getResources().getColor(R.color.white));
        Button deleteBtn = (Button) view.findViewById(R.id.ip116s_delete_device_rlt);
        deleteBtn.setOnClickListener(this);
        deviceId = getCache().getIP116DeviceId();
        // getNickName is called directly on the result, so initView needs an account to exist for
        // the cached device id.
        account = acMger.getAccount(deviceId);
        name = account.getNickName();
        // When there is no nickname, name also takes the default string, so onBack treats the
        // default as the current name.
        if (name != null) {
            name_et.setText(name);
        } else {
            name = getString(R.string.ip116_name);
            name_et.setText(R.string.ip116_name);
        }
        // The field starts disabled; only showEdit(true) enables it.
        name_et.setEnabled(isNameEditable);
        // This second watcher runs after the ByteLimitWatcher added above, because listeners are
        // called in the order they were added.
        name_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                SystemUtility.limitEditTextSize(name_et);
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

        });

        // Done on the keyboard hides it and leaves edit mode; returning false lets the editor's
        // default handling of the action run as well.
        name_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    showEdit(false);
                }
                return false;
            }
        });

        // 点击清除EditText
        et_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name_et.setText("");
            }
        });

        // 点击图标获取焦点
        edit_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggling brings the keyboard up while it is hidden, so typing can start as soon
                // as the field is enabled.
                imm.toggleSoftInputFromWindow(IP116sSettingShareFragment.this.view.getWindowToken(), 0, 0);
                showEdit(true);
            }
        });

    }

    /**
     * The edit icon and the clear icon are always in opposite states: editing shows the clear
     * icon, and viewing shows the edit icon.
     */
    private void showEdit(boolean flag) {
        if (flag) {
            isNameEditable = true;
            name_et.setEnabled(true);
            name_et.requestFocus();
            name_et.findFocus();
            // 光标位置
            name_et.setSelection(name_et.getText().length());
            // 编辑名字，编辑图标消失
            edit_img.setVisibility(View.GONE);
            et_del.setVisibility(View.VISIBLE);

        } else {
            isNameEditable = false;
            name_et.setEnabled(false);
            edit_img.setVisibility(View.VISIBLE);
            et_del.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with setTouchModeAboveFull in onBack, which restores the other mode when leaving.
        setTouchModeAboveNone();
        mtimeZone = getMemoryCache().get(deviceId + "timezone");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ip116s_title_left_imgb:
                onBack();
            break;
            
            case R.id.ip116s_delete_device_rlt:
                showDeleteDialog();
                break;

            default:
                break;
        }
    }

    
    /**
     * A new dialog is built on each call. The content is set on its window after show(), and the
     * buttons are looked up only after setContentView so that they exist.
     */
    private void showDeleteDialog() {
        deleteDialog = new Dialog(getActivity(), R.style.dialog);
        deleteDialog.show();
        Window dialogWindow = deleteDialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setContentView(R.layout.ip116s_formatsd_dialog);
        Button custom_dialog_cancel_1 = (Button) deleteDialog.findViewById(R.id.custom_dialog_cancel_1);
        Button custom_dialog_ok_1 = (Button) deleteDialog.findViewById(R.id.custom_dialog_ok_1);
        TextView prv_warning = (TextView) deleteDialog.findViewById(R.id.prv_warning);
        TextView dialog_tv=(TextView) deleteDialog.findViewById(R.id.dialog_tv);
        custom_dialog_ok_1.setText(R.string.selnevik_yes);
        custom_dialog_cancel_1.setText(R.string.selnevik_no);
        prv_warning.setText(R.string.ip116_setting_delete_device);
        dialog_tv.setText(R.string.ip116_set_del_device2);
        custom_dialog_cancel_1.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
        custom_dialog_ok_1.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Steps run in this order: delete on the server for this device and user, end the
				// device's MQTT session, send the removal, clear the cached device id, drop the
				// local account, then close the dialog and leave through onBack.
				final String user = mApp.getCache().getUsername();
				delDevice(deviceId,user);
                NativeAgent.destroyMqtt(deviceId);
                SystemUtility.sendPsbUserRemoveSub(deviceId);
                getCache().setIP116DeviceId("");
                acMger.removeAccount(account);
                deleteDialog.dismiss();
                onBack();
			}
		});
    }

    @Override
    public boolean onBack() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        String tempName = name_et.getText().toString();
        if (tempName != null && !tempName.isEmpty() && !name.equals(tempName)) {
            if (account != null) {
                try {
                    SystemUtility.deviceNikeName(tempName,deviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                account.setNickName(tempName);
            }
        }
        imm.hideSoftInputFromWindow(name_et.getWindowToken(), 0);
        setTouchModeAboveFull();
        // Pops before showEdit(false), so the field is left disabled for the next time this view
        // is shown.
        ftm.popBackStack();
        showEdit(false);
        return true;
    }

}
