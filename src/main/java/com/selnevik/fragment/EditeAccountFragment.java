/*
 * Account screen that shows the cached username, an editable nickname and the head icon, and leads
 * to the password-change screen and the logout popup. Each nickname edit is written to the cache
 * and followed by a ViewUpdateHeadIconEvent. When the fragment stops, setHeadNikename calls
 * SystemUtility.setUserAlias if the nickname differs from the value saved in onCreate, and calls
 * setHeadIcon if a crop finished. To change the photo, the user picks from the gallery or, after
 * runtime permissions, captures into tempFile; ClipHeaderActivity crops the image and setPicToView
 * shows and sends it. Event-bus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.selnevik.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.SystemUtility;
import com.selnevik.custom.clipheader.ClipHeaderActivity;
import com.selnevik.custom.view.EditeAccountPopupWindow;
import com.selnevik.custom.view.SelectPicPopupWindow;
import com.selnevik.event.ViewUpdateHeadIconEvent;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EditeAccountFragment extends AccountBaseFragment {

    private static final Log LOG = Log.getLog();

    /**
     * Request codes that route results in onActivityResult and onRequestPermissionsResult; they
     * must stay distinct.
     */
    private static final int RESULT_CAPTURE             = 100;
    private static final int RESULT_PICK                = 101;
    private static final int CROP_PHOTO                 = 102;
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE         = 3;

    /**
     * Set only when a crop returns RESULT_OK with data, and cleared by setHeadNikename after it is
     * used, so a later onStop does not resend the icon.
     */
    private boolean isSetHeadIcon = false;
    private String  initialNickname;
    private RelativeLayout changpwdBtn;
    private Button  delpwdBtn;
    private View    view;
    private FragmentManager ftm;
    private ImageView   actionBack;
    private ImageView iv_head_icon;
    private EditText    UserName_ed;
    /**
     * The current head icon URI. onResume sets it from the cached path and setPicToView sets it
     * from a crop result; the back button and onStop read it.
     */
    private Uri         uri;
    private RelativeLayout log_out_rl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must be matched by the unregister in onDestroy, or the bus keeps a
        // reference to a destroyed fragment.
        EventBusFactory.getInstance().register(this);
        super.onCreate(savedInstanceState);
        // Snapshot of the nickname at creation; setHeadNikename uploads the alias only if the
        // nickname differs from it. It is null when no nickname is cached yet.
        initialNickname = mApp.getCache().getUserNickname();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.selnevik_activity_userinfo, null);
        // Uses the activity's support FragmentManager, so replace and popBackStack act on the
        // activity's content_frame.
        ftm = getActivity().getSupportFragmentManager();
        initActionTitle();
        initView();
        // A fixed file in the external storage root. The camera writes to it and the
        // RESULT_CAPTURE branch reads it back, so it must be set before takePicture runs; it is
        // rebuilt on each onCreateView.
        tempFile = new File(Environment.getExternalStorageDirectory() + "/headiconccd.jpg");
        return view;
    }

    private void initActionTitle() {
        super.setActionTitle();
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionBack.setVisibility(View.VISIBLE);
        actionBack.setOnClickListener(this);
        TextView ip116s_title_center_tv = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
        ip116s_title_center_tv.setVisibility(View.VISIBLE);
        ip116s_title_center_tv.setText(R.string.edit_account);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTouchModeAboveNone();
        // The cached image path is keyed by username. A null or empty path leaves the view and uri
        // as they are.
        String path = mApp.getCache().getAccountImageURI(mApp.getCache().getUsername());
        if (path != null && !path.isEmpty()) {
            uri = Uri.fromFile(new File(path));
            iv_head_icon.setImageURI(uri);
        }

    }

    @Override
    public boolean onBack() {
        ftm.popBackStack();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Replaces this screen and adds it to the back stack. Popping back recreates the view,
            // so onCreateView and onResume run again, but onCreate does not, so initialNickname
            // keeps its first value.
            case R.id.changpwdBtn:
                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                FragmentTransaction transaction = ftm.beginTransaction();
                transaction.replace(R.id.content_frame, changePasswordFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.ip116s_title_left_imgb:
                // Any non-null uri is sent here, including one loaded from the cache in onResume,
                // before the alias call, keyboard hide and pop.
                if (uri!=null) {
                    try {
                        SystemUtility.setHeadIcon(uri);
                    } catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                    } catch ( IOException e ) {
                        e.printStackTrace();
                    }
                }
                SystemUtility.setUserAlias();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(UserName_ed.getWindowToken(), 0);
                SystemUtility.setUserAlias();
                onBack();
                break;
            case R.id.rl_icon:
            case R.id.iv_head_icon:
                showChooseDialog();
                break;
            case R.id.log_out_rl:
            case R.id.delpwdBtn:
                // The logout popup receives the cached username and password and this fragment as
                // its listener.
                menuWindow = new EditeAccountPopupWindow(getActivity(), this, mApp.getCache().getUsername(), mApp.getCache().getPassword());
                menuWindow.showAtLocation(getActivity().findViewById(R.id.mainView), Gravity.CENTER, 0, 0);
                break;
        }

    }

    private void initView() {
        ImageView edit_verify_img = ((ImageView) this.view.findViewById(R.id.ip116s_account_edit_imgv));
        edit_verify_img.setColorFilter(getResources().getColor(R.color.white));

        RelativeLayout rl_icon = ((RelativeLayout) view.findViewById(R.id.rl_icon));

        iv_head_icon = ((ImageView) view.findViewById(R.id.iv_head_icon));
        iv_head_icon.setOnClickListener(this);
        rl_icon.setOnClickListener(this);

        log_out_rl = ((RelativeLayout) view.findViewById(R.id.log_out_rl));
        log_out_rl.setOnClickListener(this);
        changpwdBtn = ((RelativeLayout) view.findViewById(R.id.changpwdBtn));
        delpwdBtn = ((Button) view.findViewById(R.id.delpwdBtn));

        changpwdBtn.setOnClickListener(this);
        delpwdBtn.setOnClickListener(this);
        UserName_ed = (EditText) this.view.findViewById(R.id.ip116s_account_user_et);

        String username = mApp.getCache().getUsername();
        TextView userEmail = (TextView) view.findViewById(R.id.ip116s_account_email_tv);
        if (username != null) {
            userEmail.setText(username);
        }

        String usernick = mApp.getCache().getUserNickname();
        if (usernick != null) {
            // The text is set before the watcher is attached, so filling the field does not write
            // to the cache or post an event.
            UserName_ed.setText(usernick);
        }

        // On every change the field length goes through SystemUtility.limitEditTextSize, the cache
        // gets the current text (or "" when empty), and a ViewUpdateHeadIconEvent is posted so
        // other views can refresh the name.
        UserName_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,int start,int befere,int count){
                SystemUtility.limitEditTextSize(UserName_ed);
                if (s.length()>0){
                    mApp.getCache().setUserNickname(UserName_ed.getText().toString());
                }else{
                    mApp.getCache().setUserNickname("");
                }
                EventBusFactory.postEvent(new ViewUpdateHeadIconEvent());
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        UserName_ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { // 捕获回车事件
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                }
                // Returning false leaves the action to the default handling after the keyboard is
                // hidden.
                return false;
            }
        });

        ImageView edit_img = (ImageView) view.findViewById(R.id.ip116s_account_edit_imgv);
        edit_img.setColorFilter(getResources().getColor(R.color.white));
        edit_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the keyboard, then focuses the nickname field with the cursor at its
                // end.
                imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
                UserName_ed.requestFocus();
                UserName_ed.findFocus();
                UserName_ed.setSelection(UserName_ed.getText().length());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Capture leads to a crop of tempFile, pick leads to a crop of the returned URI, and crop
        // leads to setPicToView. A cancelled step ends the chain, and super still receives every
        // result.
        switch (requestCode) {
            case RESULT_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    starCropPhoto(Uri.fromFile(tempFile));
                }
                break;

            case RESULT_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // 启动裁剪
                    starCropPhoto(data.getData());
                }
                break;

            case CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        isSetHeadIcon = true;
                        setPicToView(data);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including leaving for the password screen or the camera, so pending
        // alias and icon changes are sent then.
        setHeadNikename();
    }

    private void setHeadNikename() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(UserName_ed.getWindowToken(), 0);

        String nickname = mApp.getCache().getUserNickname();
        // Example: a snapshot of "Ann" edited to "Anna" calls setUserAlias, while edited back to
        // "Ann" it does not. A null cached nickname never triggers the call.
        if (nickname != null && !nickname.equals(initialNickname)) {
            SystemUtility.setUserAlias();
        }

        // setPicToView has already sent this URI once after the crop; this sends it again only
        // when the crop flag is set, then clears the flag.
        if (uri!=null&&isSetHeadIcon) {
          try {
                SystemUtility.setHeadIcon(uri);
            } catch ( FileNotFoundException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        isSetHeadIcon = false;
    }


    @Override
    public void onDestroy() {
        EventBusFactory.getInstance().unregister(this);
        super.onDestroy();
    }
    private File tempFile;
    private SelectPicPopupWindow menuWindowSelectPic;
    /**
     * 显示修改头像的对话框
     */
    private void showChooseDialog()
    {

        // itemsOnClick dismisses this popup first, then acts on the gallery or camera button.
        menuWindowSelectPic = new SelectPicPopupWindow(getActivity(), itemsOnClick);
        // 显示窗口
        menuWindowSelectPic.showAtLocation(getActivity().findViewById(R.id.mainView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener(){

        public void onClick(View v) {
            menuWindowSelectPic.dismiss();
            switch (v.getId()) {
                case R.id.btn_pick_photo:

                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, RESULT_PICK);
                    break;

                case R.id.btn_take_photo:
                    // The camera path starts only with mounted storage, because the photo is
                    // written to tempFile; otherwise the tap does nothing.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))// 判断存储卡是否可以用，可用进行存储
                    {
                        autoObtainCameraPermission();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    private EditeAccountPopupWindow menuWindow;

    public void starCropPhoto(Uri uri) {
        // A missing URI, such as a pick result with no data, is ignored and no crop starts.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), ClipHeaderActivity.class);
        intent.setData(uri);

        //裁剪的边长
        intent.putExtra("side_length", 400);

        startActivityForResult(intent, CROP_PHOTO);

    }

    private void setPicToView(Intent picdata) {
        // uri is assigned before the null check, so a crop result without data clears it, and
        // neither the back button nor onStop will then call setHeadIcon.
        uri = picdata.getData();
        if (uri == null) {
            return;
        }
        iv_head_icon.setImageURI(uri);
        // If setHeadIcon throws, a toast is shown and no ViewUpdateHeadIconEvent is posted; only a
        // successful call notifies other views.
        try {
            SystemUtility.setHeadIcon(uri);
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            ToastUtil.showToast(R.string.ui_head_icon_failed);
            return;
        } catch ( IOException e ) {
            e.printStackTrace();
            ToastUtil.showToast(R.string.ui_head_icon_failed);
            return;
        }
        EventBusFactory.postEvent(new ViewUpdateHeadIconEvent());
    }

    /**
     * On success, the cached icon path is cleared first, because its key is the username that the
     * next line empties. Then the credentials and flags are reset and the activity finishes.
     */
    public void onBirthCallBack(boolean isLogoutSuccess) {
        if (isLogoutSuccess) {
            mApp.getCache().setAccountImageURI(mApp.getCache().getUsername(), "");
            mApp.getCache().setUsername("");
            mApp.getCache().setPassword("");
            mApp.getCache().setRemember(false);
            mApp.getCache().setExit("1");
            mApp.getCache().setSignUpEnabled(false);
            getActivity().finish();
        }
    }

    private void autoObtainCameraPermission() {
        // From API 23 both camera and storage permissions must be granted at runtime; if either is
        // missing, both are requested and the result comes back through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            int hasStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
                // 拍照操作
                takePicture();
            } else {
                //申请READ_EXTERNAL_STORAGE权限
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    ToastUtil.showToast(R.string.permission_camera3);
                }
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        CAMERA_PERMISSIONS_REQUEST_CODE);
            }
        } else {
            // Below API 23 the permissions were granted at install.
            takePicture();
        }
    }

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE){
            // Only grantResults[0], which is the camera entry because CAMERA is first in the
            // request, decides whether the picture is taken.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takePicture();
            }else {
                ToastUtil.showToast(R.string.permission_camera1);
            }
        }
    }

    private void takePicture() {
        if (hasSdcard()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // A local that shadows the uri field, so starting the camera does not change the icon
            // URI.
            Uri uri;
            // From API 24 a file URI cannot be handed to another app, so FileProvider supplies a
            // content URI for tempFile; older versions use the file URI directly.
            if (Build.VERSION.SDK_INT >= 24) {
                //通过FileProvider创建一个content类型的Uri
                uri = FileProvider.getUriForFile(getActivity(), "com.era.ip116plus.fileprovider", tempFile);
            } else {
                uri = Uri.fromFile(tempFile);
            }
            //对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //设置系统相机拍摄照片完成后图片文件的存放地址
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, RESULT_CAPTURE);
        } else {
            ToastUtil.showToast(R.string.permission_camera2);
        }
    }

}
