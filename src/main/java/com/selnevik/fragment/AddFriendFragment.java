/*
 * Lets the user share their own devices with another account by email, or view and remove an
 * existing share. The mode comes from MainApplication.SHARE_USER, read once when the view is
 * created: an empty value gives the add screen with email and name fields and an OK button, and a
 * non-empty value gives the alias editor with a remove button. On OK, sendUserActivation checks
 * the address. A "200" status calls addDevice once per selected device; any other result offers an
 * invitation through psbUserInvite. The dialog methods share the one dialog field, and the
 * fragment stays registered on the event bus from onCreate to onDestroy so ViewUpdateShareDevice
 * posts refresh the list.
 */
package com.selnevik.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selnevik.AMShareDevice;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.custom.rounded.RoundedImageView;
import com.selnevik.database.Account;
import com.selnevik.event.EventMessage;
import com.selnevik.event.ViewUpdateShareDevice;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendFragment extends SelnevikBaseFragment implements OnClickListener{
	private static final Log LOG = Log.getLog();

	private ListView shares_listView;
	private ImageButton email_clase;
	private EditText email_ed;
	private ImageButton name_clase;
	private EditText name_ed;
	private View view;
	/**
	 * Set from email_ed when OK is pressed and read again later by the invitation dialog's OK
	 * button, so the invitation goes to the address that was validated.
	 */
	private String email;
	private myAdapter adapter;
	private FragmentManager ftm;
	private ArrayList<Account>accountsList =new ArrayList<Account>();
	/**
	 * Holds only the accounts whose auth is 0. onResume rebuilds it, and myAdapter shows its rows.
	 */
	private ArrayList<Account>MyList =new ArrayList<Account>();
	private ArrayList<Account>MySharesList =new ArrayList<Account>();
	/**
	 * Device ids already shared with user. updateAccessList rebuilds it; getView uses it for check
	 * marks, onBack uses it to push the alias, and the remove confirmation uses it for delDevice
	 * calls.
	 */
	private List<String> userList = new ArrayList<String>();
	private ImageButton actionOk;
	/**
	 * showProgressDialog, showEmailDialog, showCheckEmailDialog and showMostSharedDialog dismiss
	 * what this holds before replacing it, and psbUserInvite's failure handler closes whatever it
	 * holds at that moment.
	 */
	private Dialog dialog;
	private Button otherCancelButton;
	private TextView  dialogTitle;
	private Button cancelButton;
	private View progressBar;
	private ProgressBar progressSpinner;
	/**
	 * Devices picked for a new share, taken from mApp.getForSareUserList() on each resume.
	 * sendAddShareDevice sends one request per entry, and each addDevice success clears the app's
	 * list.
	 */
	private List<AMShareDevice> mshareDevices;
	/**
	 * Read from name_ed on OK and passed to addDevice, whose success handler stores it as the
	 * share alias for each device.
	 */
	private String shareName;
	private LinearLayout add_access_ly;
	/**
	 * The share account this screen shows. An empty string selects add mode in initActionTitle,
	 * onResume, getView and onBack.
	 */
	private String user;
	private TextView share_user_tv;
	private Button remove_user_btn;
	private LinearLayout access_icon_name_ly;
	/**
	 * The entry for user in the app's share map. It is null when that map has no key for user,
	 * which is why the loops below guard it with a size of 0.
	 */
	private List<AMShareDevice> lShareDevices=new ArrayList<AMShareDevice>();
	private Map<String,List<AMShareDevice>> myShareList;
	private RoundedImageView userIcon;
	private EditText userName_ed;
	private ImageView iv_head_icon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration comes before any event can be posted to this fragment and is paired with
		// the unregister call in onDestroy.
		EventBusFactory.getInstance().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.selnevik_frag_addfriend, null);
		ftm=getActivity().getSupportFragmentManager();
		// user must be set before initActionTitle runs, because that method chooses between the
		// add title bar and the share title bar from it.
		user = MainApplication.SHARE_USER;
		initActionTitle();
		initView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a selection changed while another fragment was on top is
		// picked up when this one returns.
		mshareDevices = mApp.getForSareUserList();
		if (null != mshareDevices) {
			LOG.e("msharedevice size ========== " + mshareDevices.size());
		}
		// Add mode: hides the alias header and the remove button and shows the email and name
		// fields.
		if (null == user || "".equals(user) ) {
			access_icon_name_ly.setVisibility(View.GONE);
			add_access_ly.setVisibility(View.VISIBLE);
			remove_user_btn.setVisibility(View.GONE);
		}
		/*
		 * 获取授权下的设备列表
		 */
		MyList.clear();
		// MyList is cleared just before this, so repeated resumes rebuild it instead of appending
		// duplicates.
		accountsList=MainApplication.AccountManager.getAccountList();
		int accountsSize = accountsList.size();
		for (int i = 0; i < accountsSize; i++) {// 刷新我的设备列表
				if(accountsList.get(i).getAuth()==0){// 不显示分享设备
					MyList.add(accountsList.get(i));
				}
		}
		
		myShareList = mApp.getSareList();
		// Looks up the devices already shared with user; the result is null when the map has no
		// entry for that key.
		lShareDevices = myShareList.get(user);
		
		
		if (null != lShareDevices) {
			LOG.e("msharedevice size ========== " + lShareDevices.size());
		}
		// The adapter is created only when at least one own device exists, so
		// setListViewHeightBasedOnChildren never runs on an empty list here.
		if(MyList!=null&&MyList.size()!=0){
			adapter=new myAdapter();
			shares_listView.setAdapter(adapter);
			if (shares_listView != null) {
				setListViewHeightBasedOnChildren(shares_listView);
			}
		}

		/*
		 * 分享Accont不为空时
		 */
		if (!"".equals(user) && user.length()!=0) {
			remove_user_btn.setVisibility(View.VISIBLE);
			access_icon_name_ly.setVisibility(View.VISIBLE);
			add_access_ly.setVisibility(View.GONE);
			userName_ed.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			userName_ed.setGravity(Gravity.TOP);
			// The alias field starts with the account email. The loop below replaces it with the
			// first non-empty share alias, for example "Home" from the aliases "", "Home".
			userName_ed.setText(user);
			share_user_tv.setText(user);
			userName_ed.setSingleLine(false);
			userName_ed.setHorizontallyScrolling(false);
			
			for (int i = 0,size1= lShareDevices == null ? 0 : lShareDevices.size(); i <= size1-1; i++) {
				String shareAlias = lShareDevices.get(i).getShareAlias();
				if (null != shareAlias && shareAlias.length()!=0) {
					userName_ed.setText(shareAlias);
					break;
				}
			}
			// Fills userList from lShareDevices so getView can mark the devices that are already
			// shared.
			updateAccessList();
		}
		Bundle bundle = this.getArguments(); 
		if (bundle==null) {
			return;
		}
		// An optional "ImageUri" argument holds a file path that is shown in the header icon.
		String imagePath = bundle.getString("ImageUri");
		if (null != imagePath && !imagePath.isEmpty()) {
			File file = new File(imagePath);
			Uri uri = Uri.fromFile(file);
			iv_head_icon.setImageURI(uri) ;
			
		}
	}

	/**
	 * Runs for each ViewUpdateShareDevice posted on the bus registered in onCreate, including the
	 * one each addDevice success posts.
	 */
	public void onEvent(ViewUpdateShareDevice event){
		updateAccessList();
	};
	/**
	 * In share mode, rebuilds userList from the device ids in lShareDevices, then redraws the list
	 * in either mode. lShareDevices is not looked up again here, so the ids come from the list
	 * object fetched in the last onResume.
	 */
	private void updateAccessList(){
		int size ;
		if(!TextUtils.isEmpty(user)){
			//已有分享账户
			
			size =  lShareDevices == null ? 0 : lShareDevices.size();
			userList.clear();
			
			for(int i=0,sz = size; i<sz; i++){
				String did = lShareDevices.get(i).getDeviceId();
				userList.add(did);
			}
			
			if(adapter !=null)adapter.notifyDataSetChanged();
		}else{
			//新增分享
			if(adapter!=null)adapter.notifyDataSetChanged();
		}
	}

	private void initView(){
		iv_head_icon = (ImageView) view.findViewById(R.id.iv_head_icon);
		MySharesList.clear();
		shares_listView=(ListView) view.findViewById(R.id.selnevik_shares_listView);
		email_clase=(ImageButton) view.findViewById(R.id.Account_close_Btn);
		email_ed=(EditText) view.findViewById(R.id.add_account_et);
		name_clase=(ImageButton) view.findViewById(R.id.Account__nameclose_Btn);
		name_ed=(EditText) view.findViewById(R.id.add_account_name_et);
		email_clase.setOnClickListener(this);
		email_clase.setVisibility(View.GONE);
		name_clase.setOnClickListener(this);
		name_clase.setVisibility(View.GONE);

		// UI
		add_access_ly = (LinearLayout) view.findViewById(R.id.add_friend);
		share_user_tv=(TextView) view.findViewById(R.id.share_user_tv);
		access_icon_name_ly=(LinearLayout) view.findViewById(R.id.access_icon_name_ly);
		userIcon=(RoundedImageView) view.findViewById(R.id.profile_image);
		userName_ed=(EditText) view.findViewById(R.id.user_name);
		remove_user_btn=(Button) view.findViewById(R.id.remove_user);
		remove_user_btn.setOnClickListener(this);
		// Each edit passes through SystemUtility.limitEditTextSize, which is applied to the alias
		// and name fields but not to the email field.
		userName_ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				SystemUtility.limitEditTextSize(userName_ed);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		
		ImageView ip116s_account_edit_imgv = (ImageView)view.findViewById(R.id.ip116s_account_edit_imgv);
		// The pencil icon toggles the soft keyboard, focuses the alias field and puts the caret
		// after its last character.
		ip116s_account_edit_imgv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
				userName_ed.requestFocus();
				userName_ed.findFocus();
				userName_ed.setSelection(userName_ed.getText().length()); 
				
			}
		});
		email_ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The clear button shows only while the field is focused and non-empty. The focus
				// listeners below cover the case where focus changes with no text change.
				if(email_ed.hasFocus()){
					if(email_ed.getText().toString().length()>0){
						email_clase.setVisibility(View.VISIBLE);
					}else {
						email_clase.setVisibility(View.GONE);
					}
				}
			}
		});
		name_ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				SystemUtility.limitEditTextSize(name_ed);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if(name_ed.hasFocus()){
					if(name_ed.getText().toString().length()>0){
						name_clase.setVisibility(View.VISIBLE);
					}else {
						name_clase.setVisibility(View.GONE);
					}
				}
			}
		});
		email_ed.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(email_ed.getText().toString().length()>0&&hasFocus){
					email_clase.setVisibility(View.VISIBLE);
				}else {
					email_clase.setVisibility(View.GONE);
				}
			}
		});
		name_ed.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(name_ed.getText().toString().length()>0&&hasFocus){
					name_clase.setVisibility(View.VISIBLE);
				}else {
					name_clase.setVisibility(View.GONE);
				}
			}
		});
		email_clase.setVisibility(View.GONE);
		name_clase.setVisibility(View.GONE);
		// Both hints are rebuilt with one AbsoluteSizeSpan of 17 density-independent pixels, so
		// the hint size stays fixed whatever text size the fields use.
		CharSequence hint1 = name_ed.getHint(); 
		CharSequence hint2 = email_ed.getHint(); 
		// 新建一个可以添加属性的文本对象 
		SpannableString ss1 = new SpannableString(hint1); 
		SpannableString ss2 = new SpannableString(hint2); 
		// 新建一个属性对象,设置文字的大小 
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17,true); 
		// 附加属性到文本 
		ss1.setSpan(ass, 0, ss1.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		ss2.setSpan(ass, 0, ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		// 设置hint 
		name_ed.setHint(new SpannedString(ss1)); // 一定要进行转换,否则该效果 
		email_ed.setHint(new SpannedString(ss2));
	}

	/**
	 * The title bar belongs to the hosting activity, so its views are found through getActivity().
	 * In add mode the right button becomes an OK button handled by onClick, and in share mode it
	 * is hidden. The left button is given the back icon first, and add mode then replaces it with
	 * the close icon.
	 */
	private void initActionTitle(){
		setActionTitle();
		ImageButton left = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		left.setImageResource(R.drawable.ip116s_ic_back);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(this);
		left.setColorFilter(getResources().getColor(R.color.white));

		actionOk = (ImageButton)getActivity().findViewById(R.id.ip116s_title_right_imgb);
		actionOk.setVisibility(View.VISIBLE);

		TextView  ActionTittle= (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
		ActionTittle.setVisibility(View.VISIBLE);

		if (user.equals("") || user.length() == 0) {
			actionOk.setVisibility(View.VISIBLE);
			actionOk.setImageResource(R.drawable.selnevik_ic_ok);
			actionOk.setOnClickListener(this);
			actionOk.setColorFilter(getResources().getColor(R.color.white));
			left.setImageResource(R.drawable.aw1c_close);
			ActionTittle.setText(R.string.selnevik_left_share_add_share);
		}else{
			actionOk.setVisibility(View.GONE);
			left.setImageResource(R.drawable.ip116s_ic_back);
			ActionTittle.setText(R.string.selnevik_left_share_friend);
			
		}
	}
	
	/**
	 * Any earlier dialog is dismissed because every dialog here is held in the one dialog field.
	 * The views found here stay in fields so the addDevice callbacks can turn this progress dialog
	 * into a success message.
	 */
	private void showProgressDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialogWindow.setContentView(R.layout.selnevik_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		dialogTitle=(TextView) dialog.findViewById(R.id.login_wifi_others);
		progressSpinner=(ProgressBar) dialog.findViewById(R.id.step3_progressBar);
		progressBar=(ProgressBar) dialog.findViewById(R.id.progressBar_conn);
		progressSpinner.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		otherCancelButton = (Button) dialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		otherCancelButton.setVisibility(View.GONE);
		cancelButton=(Button) dialog.findViewById(R.id.wifi_slow_dialog_cancel_1);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Cancelling the progress dialog also pops this fragment off the back stack, so
				// the user leaves the screen.
				dialog.dismiss();
				ftm.popBackStack();
			}
		});
	}
	/**
	 * Opened when the activation check fails or returns a status other than "200". Cancel only
	 * closes it, while OK sends an invitation to email.
	 */
	private void showEmailDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialogWindow.setContentView(R.layout.selnevik_myshare_dialog);;
		dialog.setCanceledOnTouchOutside(false);

		Button ok_btn = (Button) dialog.findViewById(R.id.wifi_slow_dialog_cancel_1);
		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

			}
		});
		ok_btn = (Button) dialog.findViewById(R.id.wifi_slow_dialog_ok_1);
		ok_btn	.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String nickName = mApp.getCache().getUserNickname();
				// The invite request is asynchronous, so the progress dialog opens first. On
				// success showCheckEmailDialog replaces it; on failure it is dismissed.
				psbUserInvite(email,nickName);
				showProgressDialog();
			}
		});
	}
	/**
	 * Reuses the layout of the invitation dialog with its cancel button hidden, and shows the
	 * message that the invitation email was sent.
	 */
	private void showCheckEmailDialog(){
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialogWindow.setContentView(R.layout.selnevik_myshare_dialog);
		dialog.setCanceledOnTouchOutside(false);

		Button ok_btn = (Button) dialog.findViewById(R.id.wifi_slow_dialog_cancel_1);
		ok_btn.setVisibility(View.GONE);
		ok_btn = (Button) dialog.findViewById(R.id.wifi_slow_dialog_ok_1);
		TextView tv = (TextView) dialog.findViewById(R.id.login_wifi_others);
		tv.setText(getString(R.string.selnevik_left_share_friend_shareemail2));
		ok_btn.setText(getString(R.string.selnevik_ok));
		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialog.dismiss();
			}
		});
	}
	/*
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		// Hides the soft keyboard when the fragment stops, so it does not stay open over the next
		// screen.
		super.onStop();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip116s_title_left_imgb:
			onBack();
			break;
		case R.id.Account_close_Btn:
			email_ed.setText("");
			break;

		case R.id.Account__nameclose_Btn:
			name_ed.setText("");
			break;
		// OK runs its checks in order, and each failed check shows a toast and returns: non-empty
		// email, valid email format, non-empty name, at least one selected device, not the user's
		// own account, and not an account already shared with. Only after all of them pass does
		// the progress dialog open and the activation request go out.
		case R.id.ip116s_title_right_imgb:
			email = email_ed.getText().toString();
			shareName = name_ed.getText().toString();
			if (null == email || email.equals("")) {
				ToastUtil.showToast(R.string.add_share_enter_account_label);
				return;
			}
			if (!SystemUtility.isCheckEmail(email)){
				ToastUtil.showToast(R.string.selnevik_toast_wrong_email);
				return;
			}
			if (null == shareName || shareName.equals("") || shareName.length() == 0) {
				ToastUtil.showToast(R.string.selnevik_toast_enter_username);
				return;
			}
			if (null == mshareDevices || mshareDevices.size() == 0) {
				ToastUtil.showToast(R.string.selnevik_toast_select_device);
				return;
			}
			String username = mApp.getCache().getUsername();
			// Only a known username that differs from the email passes. A null cached username
			// also takes the toast branch.
			if (null != username && !username.equals(email)) {
			}else{
				ToastUtil.showToast(R.string.selnevik_toast_no_yourself);
				return;
			}

			if (isCheckAcount(email)) {
				ToastUtil.showToast(R.string.selnevik_left_share_share_already);
				return;
			}

			// The progress dialog has to exist before the requests, because the addDevice
			// callbacks write into the views it stores in fields.
			showProgressDialog();
			sendUserActivation(email);
			break;
		case R.id.remove_user:// 删除所有共享权限操作
			delShareUser();
			break;
		default:
			break;
		}
	}

	// 判断共享用户列表是否含有共享的用户
	private  boolean isCheckAcount(String email) {
		Map<String, List<AMShareDevice>> shareList = mApp.getSareList();
		if (null != shareList) {
			List<AMShareDevice> list = shareList.get(email);
			if (null != list && list.size() != 0) {
				return true;
			}
		}
		return false;
	}
				
	// 删除共享用户确认对话框
	private void delShareUser() { 
		dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.pt180_dialog_custom);
		RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.dialog_background);
		TextView remind_text = (TextView) dialog.findViewById(R.id.remind_text);
		TextView content_text = (TextView) dialog.findViewById(R.id.content_text);
		content_text.setText(R.string.selnevik_left_del_share_user);
		remind_text.setText(R.string.selnevik_left_del_share_user_title);
		background.setBackgroundDrawable(getResources().getDrawable( R.drawable.pt180_replay_dialog));
		Button cancel = (Button) dialog.findViewById(R.id.custom_dialog_cancel);
		Button ok = (Button) dialog.findViewById(R.id.custom_dialog_ok);
		ok.setText(getString(R.string.selnevik_ok));
		cancel.setText(getString(R.string.selnevik_cancle));
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = user;
				if (!username.equals("") && username.length() != 0) {
					// 解除分组下所有设备的共享关系
					for(int j=0; j<userList.size(); j++){
						delDevice(userList.get(j), user);
					}
					// 从本地保存列表中删除关联的共享用户
					mApp.getSareUserList().remove(user);
					mApp.getCache().setAccountImageURI(user, "");
				}
				dialog.dismiss();
				ftm.popBackStack();
			}
		});
	}

	/**
	 * Sends one GET per device to the URL built by SystemUtility.addDevice2. A success stores the
	 * alias, turns the progress dialog into a success message, posts ViewUpdateShareDevice and
	 * clears the app's selection list. With several selected devices these steps run once for each
	 * success.
	 */
	@Override
	public void addDevice(final String gid, String deviceType,final String email,final String shareName,
			final	String period,final	String time,final	String day,final	String auth){
		String addDeviceUrl=SystemUtility.addDevice2(email,gid, "",deviceType,auth,period,time,day);
		AsyncHttpClient client=new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		client.get(addDeviceUrl, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = new String(responseBody);
				LOG.e("------onSuccess------"+responseString);
				setShareAlias(gid, shareName, email);
				if(progressSpinner!=null){
					progressSpinner.setVisibility(View.GONE);
				}
				if(cancelButton!=null){
					cancelButton.setText(R.string.selnevik_ok);
				}
				if(dialogTitle!=null){
					dialogTitle.setText(R.string.selnevik_left_share_success);
				}
				EventBusFactory.getInstance().post(new ViewUpdateShareDevice());
				mApp.getForSareUserList().clear();
			};
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only a non-empty JSON body whose "status" is "600" leads to showMostSharedDialog
				// for that device. Other failures, and bodies that are not JSON, are only logged.
				if (responseBody != null && responseBody.length != 0){
					String errorString = new String(responseBody);
					LOG.e("------onFailure------"+errorString);
					try {
						String status = new JSONObject(new String(responseBody)).getString("status");
						if(status != null && status.equals("600")){
							showMostSharedDialog(gid);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		});
	}
	/**
	 * These views are locals that shadow the fields, so a later addDevice success still writes to
	 * the views from showProgressDialog and not to this dialog.
	 */
	private void showMostSharedDialog(String gid){
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		// The title is the nickname of the device's account, or the default device name when the
		// nickname is empty.
		String title = MainApplication.AccountManager.getAccount(gid).getNickName();
		if (title == null || title.length()==0) {
			title = getString(R.string.ip116_name);
		}
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialogWindow.setContentView(R.layout.selnevik_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		TextView dialogTitle=(TextView) dialog.findViewById(R.id.login_wifi_others);
		TextView warningText=(TextView) dialog.findViewById(R.id.login_center);
		ProgressBar progressSpinner=(ProgressBar) dialog.findViewById(R.id.step3_progressBar);
		ProgressBar progressBar=(ProgressBar) dialog.findViewById(R.id.progressBar_conn);
		progressSpinner.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		warningText.setVisibility(View.VISIBLE);
		dialogTitle.setText(R.string.selnevik_reminder);
		warningText.setText(title+":"+getString(R.string.selnevik_left_share_people));
		Button okButton = (Button) dialog.findViewById(R.id.wifi_slow_dialog_cancel_1);
		okButton.setText(R.string.selnevik_ok);
		okButton.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The OK button leaves the screen as well as closing the dialog.
				ftm.popBackStack();
				dialog.dismiss();
			}
		});
	}
	/**
	 * Issues one addDevice call per selected device. Each call carries that device's own mode id,
	 * period, time, day and auth, together with the shared email and shareName.
	 */
	private	void sendAddShareDevice(String email) {
		for (AMShareDevice device : mshareDevices) {
			addDevice(device.getDeviceId(),device.getModeID(),email,shareName,device.getPeriod(),device.getTime(),device.getDay(),device.getAuth());
		}
	}
	/**
	 * Checks the address with a GET to the URL from SystemUtility.getUserActivation2. A "status"
	 * of "200" starts the per-device share requests. Any other status, or a failed request,
	 * replaces the progress dialog with the invitation dialog. An empty success body ends the
	 * handler with no change.
	 */
	private void sendUserActivation(final String email){
		String activationUrl=SystemUtility.getUserActivation2(email);
		AsyncHttpClient client=new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		client.get(activationUrl, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = new String(responseBody);
				try {
					if (responseString.length() == 0) {
						return;
					}else{
						JSONObject json = new JSONObject(responseString);
						String status = json.getString("status");
						if (status!=null&&status.equals("200")) {
							sendAddShareDevice(email);							
						}else{
							showEmailDialog();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showEmailDialog();
			};
		});
	}
	//邀请用户
	private void psbUserInvite(final String email,final String nick){
		// Builds the JSON invitation body from the target email, the sender's nickname and cached
		// username, the current token and the language setting.
		final JSONObject obj = new JSONObject();
		try {
			obj.put("appID", "YOUR_APP_ID");
			obj.put("inviteEmail", email);
			obj.put("nick", nick);
			obj.put("userEmail", MainApplication.mApp.getCache().getUsername());
			obj.put("token", SystemUtility.AMToken);
			obj.put("lang", SystemUtility.getLanguage());
			obj.put("type", "era");
			obj.put("appname", "ip116_plus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity body = null;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			body = new ByteArrayEntity(obj.toString().getBytes("UTF-8"));
			body.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = SystemUtility.psbUserInvite2();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
		// On success the check-email dialog replaces the progress dialog.
		client.post(getActivity(),url, body, "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				showCheckEmailDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// This closes whichever dialog the dialog field holds, normally the progress dialog
				// opened after the invite.
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onBack() {
		if (!user.equals("") && user.length() != 0) {
			String alias = userName_ed.getText().toString();
			for (int i = 0,sz = userList.size(); i < sz; i++) {
				String gid = userList.get(i);
				setShareAlias(gid, alias, user) ;
			}
		}
		ftm.popBackStack();
		return super.onBack();
	}
	/**
	 * Fills the schedule views for a read-only share. A time such as "0830-1745" becomes
	 * "08:30-17:45", which needs at least two characters on each side of the dash. Each digit of
	 * day maps to a weekday name, with 1 as Monday through 7 as Sunday, joined by "/"; for example
	 * "135" gives Monday/Wednesday/Friday. When both time and day are empty, the period text is
	 * shown instead.
	 */
	private void setTime(AMShareDevice shareDevice  ,TextView timeView ,TextView dayView) {
		timeView.setVisibility(View.VISIBLE);
		dayView.setVisibility(View.VISIBLE);
		String day = shareDevice.getDay();
		String  time= shareDevice.getTime();
		String period = shareDevice.getPeriod();
		LOG.e("day ======= "+day + "...."+"time ======== "+time +"...data == "+period) ;
		String content = "";
		if ((null != time && time.length()!= 0) || (null != day && day.length() != 0)) {
			// A non-empty time without a dash returns early, leaving both texts unset.
			if (!time.contains("-")) {
				return;
			}
			
			
			String start = time.substring(0, time.indexOf("-"));
			String end = time.substring(time.indexOf("-")+1, time.length());
			String startHour = start.substring(0, 2);
			String startMinute = start.substring(2, start.length());
			String endHour = end.substring(0, 2);
			String endMinute = end.substring(2, end.length());
			
			timeView.setText(startHour+":"+startMinute+"-"+endHour+":"+endMinute);
			
			for (int i = 0,length = day.length(); i < length; i++) {
				char charAt = day.charAt(i);
				if ("7".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_sun);
				}else if ("1".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_mon);
				}else if ("2".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_Tue);
				}else if ("3".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_Wed);
				}else if ("4".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_thu);
				}else if ("5".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_fri);
				}else if ("6".equals(""+charAt)) {
					content = content + getString(R.string.selnevik_sat);
				}
				
				// The separator depends only on position, so a character that matches no weekday
				// still gets a "/" after it unless it is last.
				if (i < day.length()-1) {
					content = content + "/";
				}
			}
			dayView.setText(content);
		}else{
			timeView.setText(period);
		}
	}

	/**
	 * Lists MyList. Each row's check mark and access label come from userList and lShareDevices in
	 * share mode, or from mshareDevices in add mode.
	 */
	class myAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return MyList.size();
		}

		@Override
		public Object getItem(int position) {
			return MyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			if(null == convertView){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.selnevik_addfriend_itme,null);
				holder.access_name = (TextView) convertView.findViewById(R.id.add_friend_device_name);
				holder.videosCheckbox = (ImageView) convertView.findViewById(R.id.videosCheckbox2);
				holder.setShareitme_rl = (RelativeLayout) convertView.findViewById(R.id.access_itme_set);
				holder.access_tv = (TextView)  convertView.findViewById(R.id.add_friend_device_access);
				holder.access_day = (TextView)  convertView.findViewById(R.id.add_friend_device_day);
				holder.access_time = (TextView)  convertView.findViewById(R.id.add_friend_device_time);
				holder.line_v = convertView.findViewById(R.id.addfriend_view);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The divider line is hidden when the list has only one row.
			if(getCount() <= 1){
				holder.line_v.setVisibility(View.GONE);
			}else{
				holder.line_v.setVisibility(View.VISIBLE);
			}
			Account account = MyList.get(position);
			final String gid = account.getGid();
			String gName = account.getNickName();
			if (gName == null || gName.length()==0) {
				holder.access_name.setText(getString(R.string.ip116_name));
			}else{
				holder.access_name.setText(gName);
			}
			// Rows are recycled, so the optional views are hidden first and shown again only when
			// a matching device is found.
			holder.access_day.setVisibility(View.GONE);
			holder.access_time.setVisibility(View.GONE);
			holder.access_tv.setVisibility(View.GONE);
			int size;
			// Share mode: the check mark means the device id is in userList. The label comes from
			// the first entry in lShareDevices with the same id: full access when its auth equals
			// AM_AUTH_ADVANCE, otherwise read-only with its schedule.
			if(!"".equals(user) && user.length()!=0){
				if(userList.contains(gid)){
					holder.isChecked = true;
				}else{
					holder.isChecked = false;
				}
				if(null == lShareDevices)
					lShareDevices = new ArrayList<AMShareDevice>();
				for (int i = 0, size1 = lShareDevices.size(); i <= size1 - 1; i++) {
					AMShareDevice device = lShareDevices.get(i);
					if(TextUtils.equals(gid, device.getDeviceId())){
						holder.access_tv.setVisibility(View.VISIBLE);
						String auth = device.getAuth();
						if (SystemUtility.AM_AUTH_ADVANCE.equals(auth)) {
							holder.access_tv.setText(R.string.share_full_access);
						}else{
							holder.access_tv.setText(R.string.share_read_only);
							setTime(device, holder.access_time, holder.access_day);
						}
						break;
					}
				}
			}else{
				// Add mode: a device is checked only if it is among the devices selected for the
				// new share, and its label follows the same auth rule.
				holder.isChecked = false;
				if(null == mshareDevices)
					mshareDevices = new ArrayList<AMShareDevice>();
				size = mshareDevices.size();
				if(size > 0){
					for (int i = 0,size2 = mshareDevices.size(); i <= size2-1; i++) {
						AMShareDevice device = mshareDevices.get(i);
						if(TextUtils.equals(gid, device.getDeviceId())){
							holder.isChecked = true;
							holder.access_tv.setVisibility(View.VISIBLE);
							String auth = device.getAuth();
							if (SystemUtility.AM_AUTH_ADVANCE.equals(auth)) {
								holder.access_tv.setText(R.string.share_full_access);
							}else{
								holder.access_tv.setText(R.string.share_read_only);
								setTime(device, holder.access_time, holder.access_day);
							}
							break;
						}
					}
				}

			}
			if(holder.isChecked){
				holder.videosCheckbox.setVisibility(View.VISIBLE);
			}else{
				holder.videosCheckbox.setVisibility(View.GONE);
			}
			holder.setShareitme_rl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The chosen device id is passed through MainApplication.SHARE_GID.
					// AcessSettingFragment then replaces content_frame and is added to the back
					// stack, so going back resumes this fragment and re-reads the selection.
					MainApplication.SHARE_GID = gid;
					AcessSettingFragment acessSettingFragment = new AcessSettingFragment();
					FragmentTransaction beginTransaction = ftm.beginTransaction();
					beginTransaction.replace(R.id.content_frame,acessSettingFragment);
					beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					beginTransaction.addToBackStack(null);
					beginTransaction.commit();
				}
			});
			return convertView;
		}
		/**
		 * Caches a row's views in its tag so a recycled row skips findViewById. isChecked is
		 * recomputed on every getView call.
		 */
		class ViewHolder{
			TextView access_name;
			RelativeLayout setShareitme_rl;
			TextView access_tv;
			View line_v;
			private boolean isChecked;
			ImageView videosCheckbox;
			TextView access_day;
			TextView access_time;

		}

	}

	/**
	 * Sets the list's height to the sum of its measured rows plus the dividers between them, so it
	 * shows every row without scrolling on its own. For example, 3 rows of 60 px with 1 px
	 * dividers give 180 + 2 = 182. With zero rows the divider term is negative.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
		if(listView == null) return; 
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) { 
			return; 
		} 
		int totalHeight = 0; 
		for (int i = 0,sz = listAdapter.getCount(); i < sz; i++) {// listAdapter.getCount()为listview的数据条数
			View listItem = listAdapter.getView(i, null, listView); 
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0);  // 计算子项View的宽高  
			totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
		}  

		ViewGroup.LayoutParams params = listView.getLayoutParams(); 
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
		//listView.getDividerHeight()获取子项间分隔符占用的高度
		listView.setLayoutParams(params); 
	} 

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so no events reach the fragment after it is
		// destroyed.
		EventBusFactory.getInstance().unregister(this);
	}
	
	/**
	 * The generic event handler required by the base class does nothing here. Only
	 * ViewUpdateShareDevice events change this screen.
	 */
	@Override
	public void onEvent(EventMessage event) {
	}
}
