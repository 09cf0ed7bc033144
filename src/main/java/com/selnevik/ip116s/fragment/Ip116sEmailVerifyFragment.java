/*
 * Adds a push-notification email for the cached device by checking that the user owns the address.
 * The Send button checks the address, starts a 60-second countdown that locks the button, and
 * requests a code by HTTP GET. The submit button sends the address and the entered code, shows a
 * progress dialog, and pops the screen when the server reports success. The timer callbacks and
 * both response handlers share the fields resendTimer, secondsLeft and email, and a failed code
 * request ends the countdown early. Back and onDestroyView cancel the timer so it stops touching
 * the button.
 */
package com.selnevik.ip116s.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.selnevik.SystemUtility;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import org.apache.http.Header;

/**
 * 邮箱验证界面
 */

public class Ip116sEmailVerifyFragment extends IP116sSettingBaseFragment {
    private EditText verify_email,verify_code;
    private ImageView verify_del,code_del;
    private Button verify_send;

    private View view;
    private FragmentManager ftm;
    private Dialog progressDialog;

    private String email;
    private ImageButton actionBack;
    /**
     * Created on the first Send and reused for later sends; onDestroyView cancels it and sets it
     * to null.
     */
    private MyCountDownTimer resendTimer;

    /**
     * Cached device id, sent with both the code request and the add request.
     */
    private String gid;
    private int secondsLeft;
    private boolean isSend = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ip116s_email_verify,null);
        ftm = getFragmentManager();
        initActionTitle();
        initView();
        gid = mApp.getCache().getIP116DeviceId();
        // secondsLeft drives the resend countdown label, and onFinish resets it to 60.
        secondsLeft = 60;
        return view;
    }

    private void initView(){
        verify_email = (EditText) view.findViewById(R.id.ip116s_email_verify_email);
        verify_code = (EditText) view.findViewById(R.id.ip116_email_verify_code);
        verify_del = (ImageView) view.findViewById(R.id.ip116_email_verify_del);
        verify_send = (Button) view.findViewById(R.id.ip116_email_verify_send);
        Button bt = (Button) view.findViewById(R.id.ip116s_email_verify_bt);
        code_del = (ImageView) view.findViewById(R.id.ip116_verify_code_del);
        verify_send.setOnClickListener(this);
        bt.setOnClickListener(this);
        setTextDelete(verify_email,verify_del);
        setTextDelete(verify_code,code_del);
    }

    /**
     * The clear icon shows only while its field is focused and non-empty. Losing focus hides it,
     * and gaining focus with empty text leaves it as it is.
     */
    private void setTextDelete(final EditText et, final ImageView del) {
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus){
                        del.setVisibility(View.GONE);
                    }else {
                        String str = et.getText().toString();
                        if (TextUtils.isEmpty(str))
                            return;
                        del.setVisibility(View.VISIBLE);
                    }
                }
            });

            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String str = et.getText().toString();
                    // The focus check keeps text set from code on an unfocused field from showing
                    // the icon.
                    if (et.isFocused()) {
                        if (TextUtils.isEmpty(str))
                            del.setVisibility(View.GONE);
                        else
                            del.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    et.setText("");
                }
            });
    }

    private void initActionTitle(){
        setActionTitle();
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        TextView titleTv = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        titleTv.setText(R.string.ip116_push_add_email);
        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        titleTv.setVisibility(View.VISIBLE);
        actionBack.setVisibility(View.VISIBLE);
        actionBack.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (resendTimer != null){
            resendTimer.cancel();
            resendTimer = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
        case R.id.ip116s_title_left_imgb:
            hideSoftKeyboard();
                onBack();
            break;
            case R.id.ip116_email_verify_send:
                // email is taken only here, so submit uses the address last sent, not whatever the
                // field holds later.
                email = verify_email.getText().toString();
                if (TextUtils.isEmpty(email)){
                    ToastUtil.showToast(R.string.selnevik_toast_enter_address);
                    return;
                }
                if (!SystemUtility.checkEmail(email)){
                    ToastUtil.showToast(R.string.selnevik_toast_wrong_email);
                    return;
                }
                if (resendTimer == null){
                    resendTimer = new MyCountDownTimer(60000,1000);
                }
                // The timer starts before the request is made, so the button locks while it runs;
                // a failed request unlocks it.
                resendTimer.start();
                getEmailCode(gid,email);
                break;
            case R.id.ip116s_email_verify_bt:
                String code = verify_code.getText().toString();
                // Submit does nothing while the code is empty or before any address has passed
                // Send.
                if (TextUtils.isEmpty(code))
                    return;
                if (TextUtils.isEmpty(email))
                    return;
                addPushEmail(gid,email,code);
                // AsyncHttpClient delivers responses on the calling thread's looper, so this
                // dialog is shown before either response callback can dismiss it.
                showProgressDialog();
                break;

        }
    }

    @Override
    public boolean onBack() {
        if (resendTimer != null){
            // Only cancels here; the reference is set to null later in onDestroyView.
            resendTimer.cancel();
        }
        ftm.popBackStack();
        return false;
    }

   /**
    * Success is judged by the body containing "200" anywhere, not by the HTTP status. A body
    * without it leaves the progress dialog open and the screen in place.
    */
   private void addPushEmail(String did,String email,String code){
       String url = SystemUtility.addPushEmail(did, email, code);
       Log.e("addEmail","addEmail ======================= "+url);
       AsyncHttpClient client = new AsyncHttpClient();
       client.setURLEncodingEnabled(true);
       client.get(url, new AsyncHttpResponseHandler() {
           @Override
           public void onSuccess(int i, Header[] headers, byte[] bytes) {
               String str = new String(bytes);
               Log.e("onsuccess","success.............. + "+str);
               if (!TextUtils.isEmpty(str) && str.contains("200")){
                   if (progressDialog != null)
                       progressDialog.dismiss();
                   // Back meanwhile has already cancelled the timer, dropped it and left the screen.
                   if (resendTimer != null)
                       resendTimer.cancel();
                   // Popping happens only while the fragment is still attached; the response can
                   // arrive after the user has left.
                   if (isAdded())
                       ftm.popBackStack();
               }
           }

           @Override
           public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
               if (progressDialog != null)
                   progressDialog.dismiss();
               // A failure with a response body is shown as a wrong code, and one without a body
               // as a network failure.
               if (bytes != null){
                   Log.e("onFailure","onFailure.............. + "+new String(bytes));
                   ToastUtil.showToast(R.string.selnevik_toast_status_wrong_code);
               } else {
                   ToastUtil.showToast(R.string.server_fail_network);
               }
           }
       });
   }

   /**
    * A success body containing "200" shows a confirmation toast. Any other success body shows
    * nothing and leaves the countdown running.
    */
   private void getEmailCode(String did,String email){
       String url = SystemUtility.getEmailVerifyCode(did, email);
       Log.e("emailcode","url ======================= "+url);
       AsyncHttpClient client = new AsyncHttpClient();
       client.setURLEncodingEnabled(true);
       client.get(url, new AsyncHttpResponseHandler() {
           @Override
           public void onSuccess(int i, Header[] headers, byte[] bytes) {
               String str = new String(bytes);
               Log.e("onsuccess","success.............. + "+str);
               if (!TextUtils.isEmpty(str) && str.contains("200")){
                   ToastUtil.showToast(R.string.selnevik_email_code_title);
               }
           }
           @Override
           public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
               if (bytes != null){
                   Log.e("onFailure","onFailure.............. + "+new String(bytes));
               }
               ToastUtil.showToast(SystemUtility.getFailType(bytes));
               // The send button is unlocked at once, as when the countdown ends.
               if (resendTimer != null) {
                   resendTimer.cancel();
                   resendTimer.onFinish();
               }
           }
       });
   }

   /**
    * Any earlier dialog is dismissed first, so at most one progress dialog exists. An outside
    * touch can't close it, but the cancel button only dismisses it while the request goes on, and
    * a later success still pops the screen.
    */
   private void showProgressDialog(){
       if (progressDialog != null){
           progressDialog.dismiss();
           progressDialog = null;
       }
       progressDialog = new Dialog(mContext,R.style.dialog);
       progressDialog.show();
       Window dialogWindow = progressDialog.getWindow();
       dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       dialogWindow.setContentView(R.layout.selnevik_wifi_dialog_connecting);
       progressDialog.setCanceledOnTouchOutside(false);
       TextView tvLoginfar = (TextView) progressDialog.findViewById(R.id.login_wifi_others);
       ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.step3_progressBar);
       ProgressBar pb2 = (ProgressBar) progressDialog.findViewById(R.id.progressBar_conn);
       pb.setVisibility(View.VISIBLE);
       pb2.setVisibility(View.GONE);
       pb2.setMax(60);
       Button cancle = (Button) progressDialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
       cancle.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
       cancle.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               progressDialog.dismiss();
           }
       });

   }

   /**
    * Works on the fragment's send button and resources, so it must not fire once the view is gone,
    * which is why it is cancelled in onBack and onDestroyView.
    */
   class MyCountDownTimer extends CountDownTimer{
       public MyCountDownTimer(long millisInFuture, long countDownInterval) {
           super(millisInFuture, countDownInterval);
       }

       @Override
       public void onTick(long millisUntilFinished) {
           Log.i("MainActivity", ""+millisUntilFinished);
           // The label counts secondsLeft down by one per tick and does not use
           // millisUntilFinished. Starting from 60, the first tick shows resend(59).
           secondsLeft--;
           verify_send.setEnabled(false);
           verify_send.setBackgroundColor(getResources().getColor(R.color.ip116_email_verify_gray));
           verify_send.setText(getString(R.string.ip116_push_email_resend)+"("+secondsLeft+")");

       }

       @Override
       public void onFinish() {
           // Resetting to 60 makes the next countdown start again at 59. getEmailCode's failure
           // handler also calls this directly to unlock the button at once.
           secondsLeft = 60;
           verify_send.setText(R.string.selnevik_email_sinup_send);
           isSend = true;
           verify_send.setBackgroundColor(getResources().getColor(R.color.ip116_setting_blue));
           verify_send.setEnabled(true);
       }
   }
}
