/*
 * Lets the signed-in user change their password. onCreateView inflates the form, sets up the host
 * activity's title bar and the field listeners, and keeps the cached password in oldPassword. The
 * listeners give live hints: a tip when the old password differs from the cached one, a hint while
 * the new password fails SystemUtility.getIsPass, and a retry message when the confirmation
 * differs. The title bar's right button checks all three fields, then sendChangePassword posts a
 * JSON request while a progress dialog shows. responseMsg closes the dialog, caches the new
 * password on status "200" and pops back.
 */
package com.selnevik.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selnevik.SystemUtility;
import com.selnevik.utils.Log;
import com.selnevik.utils.SelnevikDialog;
import com.selnevik.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is registered as the click listener for the title bar's back and right
 * buttons and for the eye button, so every click arrives in onClick and is routed by view id.
 */
public class ChangePasswordFragment extends AccountBaseFragment {

    /**
     * Read from the cache in onCreateView; only the old-password focus listener compares against
     * it, and only to show or hide the tip.
     */
    private String        oldPassword;
    private ImageButton   pwdEye;
    private Button        changpwdBtn;
    private Button        delpwdBtn;
    private View          view;
    private FragmentManager ftm;
    private ImageButton   actionBack;
    private TextView      oldPwd_tips;
    private EditText      oldPwd, newPwd,conNewPwd;
    private TextView      conNewPwd_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.selnevik_frag_changepassword, null);
        ftm = getFragmentManager();
        initActionTitle();
        initView();
        // Read after initView has attached the focus listener, which is harmless because the
        // listener reads this field only when focus changes, not when it is attached.
        oldPassword = mApp.getCache().getPassword();
        return view;
    }

    private TextView titleCenterTv;

    @SuppressWarnings("deprecation")
    private void initActionTitle() {
        super.setActionTitle();
        // The title bar is looked up through the activity rather than the inflated view because it
        // belongs to the host layout; setting this fragment as listener replaces whatever listener
        // a previous screen put on the same button.
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        titleCenterTv = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionBack.setVisibility(View.VISIBLE);
        actionBack.setOnClickListener(this);
        titleCenterTv.setVisibility(View.VISIBLE);
        titleCenterTv.setText(R.string.selnevik_main_left_accout_change);

        // The right title button acts as the submit control; its clicks reach the validation
        // branch in onClick.
        ImageButton saveBtn = (ImageButton) getActivity().findViewById(R.id.ip116s_title_right_imgb);
        saveBtn.setOnClickListener(this);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setImageResource(R.drawable.selnevik_ic_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ip116s_title_left_imgb:
                // The keyboard is hidden before popping so it does not stay open over the screen
                // underneath.
                hideSoftKeyboard();
                ftm.popBackStack();
                break;
            case R.id.pwd_eye:
                // isPwdHidden starts false, so the first tap takes the else branch and masks both
                // fields, and the next tap reveals them. When revealing, an empty field keeps its
                // current input type.
                if (isPwdHidden) {
                    if (newPwd.getText().toString().length() != 0) {
                        newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Changing the input type can move the cursor to the start, so it is put
                        // back at the end of the text.
                        newPwd.setSelection(newPwd.length());
                    }

                    if (conNewPwd.getText().toString().length() != 0) {
                        conNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        conNewPwd.setSelection(conNewPwd.length());
                    }

                    pwdEye.setImageResource(R.drawable.selnevik_eye_show);
                } else {

                    newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    conNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    newPwd.setSelection(newPwd.length());
                    conNewPwd.setSelection(conNewPwd.length());
                    pwdEye.setImageResource(R.drawable.selnevik_eye_hide);
                }
                // Trimming only shortens the text, so the index stays within range. For "ab  " the
                // new-password cursor lands at 2, before the trailing spaces.
                String trimmedNewPwd = newPwd.getText().toString();
                if (trimmedNewPwd != null) {
                    trimmedNewPwd = trimmedNewPwd.trim();
                }
                if (trimmedNewPwd != null && !trimmedNewPwd.equals("")) {
                    newPwd.setSelection(trimmedNewPwd.length());
                    conNewPwd.setSelection(conNewPwd.length());
                }
                // The state flips only after both fields and the icon are updated, so the next tap
                // takes the opposite branch.
                isPwdHidden = !isPwdHidden;
                break;
            case R.id.ip116s_title_right_imgb:

                // Checks run in order. An empty old password shows a toast; an empty new password,
                // a mismatch or a failed getIsPass returns silently, because the inline hints
                // already explain the problem. For example, new "abc" and confirm "abd" stop at
                // the equality check, with the retry text already shown by the confirm watcher.
                String oldPwdStr = oldPwd.getText().toString();
                if (oldPwdStr == null || oldPwdStr.equals("")) {
                    ToastUtil.showToast(R.string.selnevik_toast_enter_pwd);
                    return;
                }
                String newPwdStr = newPwd.getText().toString();
                if (newPwdStr == null || newPwdStr.equals("")) {
                    return;
                }

                String conNesPwdStr = conNewPwd.getText().toString();

                if (newPwdStr == null || newPwdStr.equals("")) {
                    return;
                }

                if (!newPwdStr.equals(conNesPwdStr)) {
                    return;
                }

                // The new and confirm values are equal at this point, so checking the confirm
                // string also covers the new one.
                if (!SystemUtility.getIsPass(conNesPwdStr)) {
                    return;
                }

                // With an empty cached username nothing is sent and no dialog is shown.
                String account = mApp.getCache().getUsername();
                if (!account.isEmpty()) {
                    conNewPwd_tv.setText("");
                    sendChangePassword(account, oldPwdStr, newPwdStr);
                    // responseMsg closes this dialog once a JSON reply arrives. A failure with no
                    // JSON body never reaches responseMsg, so this class does not close the dialog
                    // in that case.
                    SelnevikDialog.showUploading.show(10000);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Flipped on every eye tap; see the branch comment in onClick for what each value does.
     */
    private boolean isPwdHidden = false;

    private void initView() {
        oldPwd_tips = (TextView) view.findViewById(R.id.pwd_old_tip);
        // A local that stays captured by the new-password watcher below.
        TextView pwa_tv = (TextView) view.findViewById(R.id.pwa_tv);
        conNewPwd_tv = (TextView) view.findViewById(R.id.conNewPwd_tv);
        conNewPwd_tv.setText("");
        pwa_tv.setVisibility(View.GONE);
        oldPwd = (EditText) view.findViewById(R.id.oldPwdEditText);
        newPwd = (EditText) view.findViewById(R.id.newPwdEditText);
        conNewPwd = (EditText) view.findViewById(R.id.conNewPwdEditText);
        pwdEye = (ImageButton) view.findViewById(R.id.pwd_eye);
        pwdEye.setOnClickListener(this);
        oldPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String oldPwd_Text = oldPwd.getText().toString();
                // Gaining focus always hides the tip. Losing focus shows it only when the typed
                // text differs from the cached password; TextUtils.equals also tolerates a null
                // oldPassword.
                if (hasFocus) {
                    oldPwd_tips.setVisibility(View.GONE);
                } else {
                    if (!TextUtils.equals(oldPwd_Text, oldPassword)) {
                        oldPwd_tips.setVisibility(View.VISIBLE);
                    } else {
                        oldPwd_tips.setVisibility(View.GONE);
                    }
                }
            }
        });

        newPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the hint and non-empty text shows it, unless getIsPass accepts
                // the text. So "" gives hidden, a failing value gives visible, and a passing value
                // gives hidden.
                if (s.length() > 0) {
                    pwa_tv.setVisibility(View.VISIBLE);
                } else {
                    pwa_tv.setVisibility(View.GONE);
                }
                if (SystemUtility.getIsPass(s.toString())) {
                    pwa_tv.setVisibility(View.GONE);
                }
            }
        });

        // Only edits to the confirm field re-evaluate the mismatch message; it compares the full
        // current text of both fields.
        conNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd1 = newPwd.getText().toString();
                String pwd2 = conNewPwd.getText().toString();

                if (!pwd1.equals(pwd2)) {
                    conNewPwd_tv.setText(getString(R.string.selnevik_toast_pwd_try_again));
                } else {
                    conNewPwd_tv.setText("");
                }

            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both passwords go through SystemUtility.getCheckPwd before being placed in the JSON body
     * under userEmail, oldPw and newPw. The plain newPass is passed on to responseMsg so it can be
     * cached after success.
     */
    private void sendChangePassword(String email, String oldPass, String newPass) {
        String encodedOldPwd = SystemUtility.getCheckPwd(oldPass);
        String encodedNewPwd = SystemUtility.getCheckPwd(newPass);
        JSONObject data = new JSONObject();
        try {
            data.put("userEmail", email);
            data.put("oldPw", encodedOldPwd);
            data.put("newPw", encodedNewPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so the encoding catch does not
            // run in practice.
            entity = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The URL comes from SystemUtility.setChangePw2, and the client uses the socket factory
        // returned by SystemUtility.getMySSLSocketFactory.
        String url = SystemUtility.setChangePw2();
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		asyncHttpClient.post(getActivity(), url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
				// Success and failure responses that carry a JSON body both go to responseMsg, so
				// a server error status is handled by the same status check.
				responseMsg(response.toString(), newPass);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
				if (errorResponse != null) {
                    responseMsg(errorResponse.toString(), newPass);
				}
            }
        });
    }

    /**
     * Reads "status" from the reply. Once the key scan has run, the getString fallback can only
     * throw JSONException for a missing key, which is reported through getFailType(""). getString
     * turns a number into text, so {"status":200} and {"status":"200"} both count as success,
     * while {"status":"401"} shows getFailType("401").
     */
    private void responseMsg(String response, String newPass) {
        Log.e("change", "new Pwd ======================");
        String status = null;
        // The dialog is closed before parsing, so it closes even when the reply cannot be parsed.
        SelnevikDialog.showUploading.close();
        try {
            JSONObject json;
            json = new JSONObject(response);

            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if (key.equals("status")) {
                    status = json.getString(key);
                }
            }
            if (status == null) {
                status = new JSONObject(response).getString("status");
            }

            if (status.equals("200")) {
                ToastUtil.showToast(R.string.selnevik_toast_pwd_change_success);
                // The plain new password is cached, so a later visit to this screen compares the
                // old-password field against it.
                mApp.getCache().setPassword(newPass);
                // After back was pressed meanwhile this screen is gone, and popping would close
                // the one below it.
                if (isAdded()) {
                    ftm.popBackStack();
                }
            } else {
                SelnevikDialog.showMessageDialog(SystemUtility.getFailType(status));
            }
        } catch (JSONException e) {
            SelnevikDialog.showMessageDialog(SystemUtility.getFailType(""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
