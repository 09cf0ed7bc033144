/*
 * Collects free-text feedback and posts it as JSON to the server, then reports the result in a
 * small dialog. onCreateView takes over the activity's title bar and wires the send button, and
 * both route clicks through onClick. A send builds the payload from the cached username, a fixed
 * device type and the typed text, then posts it asynchronously to the base URL plus
 * "/uac/feedback". The response callbacks open a success or failure tips dialog. Back hides the
 * soft keyboard and pops the activity's fragment back stack.
 */
package com.selnevik.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.ip116s.fragment.IP116sSettingBaseFragment;
import com.selnevik.utils.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends IP116sSettingBaseFragment implements View.OnClickListener {

    private ImageButton actionBack;
    private TextView actionCenterTitleName;
    private EditText et_feedback_input;
    private TextView sendText;
    private FragmentManager fm;
    private FragmentTransaction ft;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fm is kept because onBack uses it to pop this fragment off the activity's back stack.
        fm = getActivity().getSupportFragmentManager();
        ft = fm.beginTransaction();
        View rootView = inflater.inflate(R.layout.p70_fragment_setting_feedback, null);

        // Title bar views belong to the activity layout, not rootView, so they must already exist
        // when this runs.
        initTitleBarLayout();
        initView(rootView);
        return rootView;
    }

    /**
     * Repoints the shared activity title bar at this screen: it sets the feedback title and the
     * back icon, makes both visible and routes their clicks to onClick.
     */
    protected void initTitleBarLayout() {
        setActionTitle();
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        actionCenterTitleName = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        actionCenterTitleName.setText(R.string.ip116_others_feedback);

        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionCenterTitleName.setVisibility(View.VISIBLE);
        actionBack.setVisibility(View.VISIBLE);
        // The title text gets this listener, but onClick has no case for its id, so taps on it do
        // nothing.
        actionCenterTitleName.setOnClickListener(this);
        actionBack.setOnClickListener(this);
    }

    private void initView(View v) {
        et_feedback_input = (EditText) v.findViewById(R.id.et_feedback_input);
        Button btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
    }

    private void hideSoftWindow()// 隐藏软键盘
    {
        // peekDecorView returns null if the window decor has not been created yet, and then there
        // is no window token to hide the keyboard from.
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ip116s_title_left_imgb:
                onBack();
                break;
            case R.id.btn_send:
                startSendEmailIntent();
                break;
        }

    }

    /**
     * The post is asynchronous, so this returns at once and the dialog comes later from a
     * callback. A JSONException or UnsupportedEncodingException is only printed, so no request is
     * sent and no dialog appears.
     */
    private void startSendEmailIntent() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("userEmail", mApp.getCache().getUsername());
            jsonObj.put("deviceType", "ip116plus");
            // Newlines are flattened so the message is one line, for example "fix\nthis" becomes
            // "fix this".
            jsonObj.put("msg", et_feedback_input.getText().toString().replace("\n", " "));

            Log.e("jsonObj", jsonObj.toString());

            // The JSON is encoded as UTF-8 bytes, and the same content type is set both on the
            // entity and in the post call.
            ByteArrayEntity entity = new ByteArrayEntity(
                    jsonObj.toString().getBytes("UTF-8"));


            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            AsyncHttpClient client = new AsyncHttpClient();
            client.setSSLSocketFactory(SystemUtility
                    .getMySSLSocketFactory());
            // The application context is passed rather than the fragment's context, so the request
            // is not tied to this fragment's lifetime.
            client.post(MainApplication.mApp,
                    SystemUtility.getBaseUrl() + "/uac/feedback",
                    entity,
                    "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e("onSuccess", "statusCode:" + statusCode);
                            // Only the JSONObject overloads are overridden, so a response body of
                            // another shape reaches the handler's default methods and shows no
                            // dialog.
                            showTipsDialog(R.string.feedback_succ);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable e, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, e, errorResponse);
                            Log.e("onFailure", "statusCode:" + statusCode);
                            Log.e("onFailure", "errorResponse:" + errorResponse);
                            showTipsDialog(R.string.feedback_fail);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a one-off dialog that fills the width and wraps its height. The content view is set
     * on the window before the text and button are looked up, because findViewById needs it.
     * textId is a string resource id, and either a touch outside or the OK button closes the
     * dialog.
     */
    private void showTipsDialog(int textId) {
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.selnevik_tips);
        dialog.setCanceledOnTouchOutside(true);
        TextView selnevik_tips_tv = (TextView) dialog.findViewById(R.id.tips_tv);
        selnevik_tips_tv.setText(textId);
        Button okButton = (Button) dialog.findViewById(R.id.selnevik_tips_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onBack() {
        // The keyboard is hidden first so it does not stay open over the previous screen, and
        // returning true marks the back press as handled.
        hideSoftWindow();
        fm.popBackStack();
        return true;
    }
}
