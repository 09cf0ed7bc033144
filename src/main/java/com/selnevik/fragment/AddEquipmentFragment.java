/*
 * Lets the signed-in user register a device by typing its id into one of two fields, each with its
 * own add button and device type code. onClick reads the cached username and password, then
 * addDevice sends an asynchronous GET to the address built by SystemUtility.addDevice2. A
 * successful reply posts a GetDeviceList event carrying the email and password; a failure shows a
 * toast chosen by SystemUtility.getFailType.
 */
package com.selnevik.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.event.GetDeviceList;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.ToastUtil;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.Header;

public class AddEquipmentFragment extends SelnevikBaseFragment implements View.OnClickListener {

	private View view;
	private EditText equipment_gid,ipc_gid;
	private FragmentManager ftm;
	private static final Log LOG = Log.getLog();
	private ArrayList<Account> accountsList_current = new ArrayList<Account>();
	private Button add_aw1_btn,add_ipc_btn;
	private String gid;

	/**
	 * Set in onClick just before addDevice runs and read later in the success handler, so it holds
	 * the password from the most recent tap.
	 */
	private String mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.selnevik_frag_add_equipment, null);
		ftm = getActivity().getSupportFragmentManager();
		initActionTitle();
		initView();
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void initActionTitle() {

		// These views are in the activity's layout: action_center2 is shown and title_conent1
		// hidden to bring up this screen's title.
		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.action_center2);
		rl.setVisibility(View.VISIBLE);
		LinearLayout titlecont = (LinearLayout) getActivity().findViewById(R.id.title_conent1);
		titlecont.setVisibility(View.GONE);
		ImageButton m_ibLeftImage = (ImageButton) getActivity().findViewById(R.id.action_menuAndback);
		TextView title = (TextView) getActivity().findViewById(R.id.action_center_title_name);
		title.setVisibility(View.VISIBLE);
		title.setTextColor(getResources().getColor(R.color.white));
		title.setText(R.string.app_name);
		m_ibLeftImage.setImageResource(R.drawable.smanso_ic_back);
		m_ibLeftImage.setColorFilter(getResources().getColor(R.color.white));
		m_ibLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToggle();
			}
		});
	}

	private void initView() {
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.add_equipment_ly);
		ll.setVisibility(View.VISIBLE);
		equipment_gid = (EditText) view.findViewById(R.id.add_equipment);
		add_aw1_btn = (Button) view.findViewById(R.id.add_aw1_equipment);
		
		ipc_gid = (EditText) view.findViewById(R.id.add_equipment_ipc);
		add_ipc_btn = (Button) view.findViewById(R.id.add_aw1_equipment_ipc);
		
		add_aw1_btn.setOnClickListener(this);
		add_ipc_btn.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		// Credentials are read from the app cache on every tap, so the next request uses whatever
		// account is cached at that moment.
		String email=mApp.getCache().getUsername();
		mPassword=mApp.getCache().getPassword();
		switch (v.getId()) {
		case R.id.add_aw1_equipment:
			// An empty field asks for the id (see addDevice).
			addDevice(email, equipment_gid.getText().toString(),"903");
			break;
		case R.id.add_aw1_equipment_ipc:
			// Same path as the first button, but with the id from the second field and its own
			// type code.
			addDevice(email, ipc_gid.getText().toString(),"130");
			break;
		default:
			break;
		}
	}
	
	private void addDevice(final String email,String gid,String deviceType){
		// Only a zero-length id is rejected; an id made of spaces passes this check.
		if (gid.isEmpty()) {
			ToastUtil.showToast(R.string.ui_enter_camera_id);
			return;
		}
		TimeZone tz = TimeZone.getDefault();
		String zoneId = tz.getID();
		zoneId = zoneId.replace("/", "-");
		String url = SystemUtility.addDevice2(email, gid, "", deviceType, SystemUtility.AM_AUTH_ADVANCE, "20150510-20500510", "", "");
		LOG.e("Push getDeviceList url" + url);
		AsyncHttpClient client = new AsyncHttpClient();
		// The call returns at once, and the outcome arrives later in one of the two handlers
		// below.
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				LOG.e("Push getDeviceList11" + new String(responseBody));
				// The body and status are only logged, so any reply the library treats as a
				// success posts the event.
				EventBusFactory.postEvent(new GetDeviceList(getActivity(), email,mPassword));
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// no body when the request failed before a response arrived
				LOG.e("Push getDeviceList1" + (responseBody == null ? "" : new String(responseBody)));
				// getFailType is passed the body even when it is null.
				ToastUtil.showToast(SystemUtility.getFailType(responseBody));
			}
		});
	}
}
