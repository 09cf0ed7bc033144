/*
 * Shows the troubleshooting page after a failed access-point setup, where the user can open a help
 * description, move on to the success page, or step back in the flow. onCreateView keeps the
 * activity's fragment manager, sets up the title, and binds the views. After that, onClick drives
 * everything from the ids of the tapped views. The flag isCheck decides whether the lower layout
 * currently shows its expanded help state. Opening this page also resets the guide fragment's
 * static pageCount and isSetAp, so a later guide starts on page one with no pending Wi‑Fi poll.
 */
package com.selnevik.ip116s.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.utils.Log;

public class IP116sAPFailedFragment extends Fragment implements View.OnClickListener {

	private static final Log LOG = Log.getLog();
	private View view;
	/**
	 * True while the expanded help state is shown. The lower layout's tap flips it, and the back
	 * button clears it.
	 */
	private boolean isCheck = false;// 用来记录是否选中底层RELATIVELAYOUT
	private FragmentManager ftm;
	private RelativeLayout fail_bflash_rlt;// 底层RELATIVELAYOUT
	private RelativeLayout fail_constant_rlt;// 表层RELATIVELAYOUT
	private TextView process_tv;
	private LinearLayout process_llt;
	private TextView failed_tv;// 描述
	private P70ApWifiActivity apActivity;
	private ImageView ip116s_ap_back_imgv;
	private Button fail_back_btn;
	private Button fail_retry_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for onClick, which uses it to push the success page or pop entries on retry.
		ftm = getActivity().getSupportFragmentManager();
		view = inflater.inflate(R.layout.ip116s_frag_process_failed,
				null);
		initTitle();
		initView();

		return view;
	}

	private void initTitle() {
		// Casting here means this fragment can only be hosted by P70ApWifiActivity.
		apActivity = ((P70ApWifiActivity) getActivity());
		apActivity.hideBack();
		apActivity.setTitle(getString(R.string.ip116_process_connect_trouble_shooting));
		IP116sAPGuideFragment.pageCount = 1;
		IP116sAPGuideFragment.isSetAp = false;
		// swallow back presses on this page
		apActivity.setOnBackClickListener(new P70ApWifiActivity.OnBackClickListener() {
			@Override
			public boolean onBack() {
				return true;
			}
		});

	}
	
	private void initActionTitle() {

		ImageButton leftImageBtn = (ImageButton) getActivity().findViewById(
				R.id.ip116s_title_left_imgb);
		leftImageBtn.setImageResource(R.drawable.ip116s_ic_back);
		leftImageBtn.setVisibility(View.VISIBLE);
		leftImageBtn.setOnClickListener(this);

		RelativeLayout title_rlt = (RelativeLayout) getActivity().findViewById(
				R.id.include_main_title);
		title_rlt.setBackgroundColor(getActivity().getResources().getColor(
				R.color.ip116_bg_color));

		TextView title_tv = (TextView) getActivity().findViewById(
				R.id.ip116s_title_center_tv);
		title_tv.setText(R.string.ip116_process_connect_trouble_shooting);
		title_tv.setVisibility(View.GONE);
	}

	private void initView() {
		process_tv = (TextView) view.findViewById(R.id.ip116s_process_tv);
		fail_bflash_rlt = (RelativeLayout) view
				.findViewById(R.id.aw1_fail_bflash_rlt);
		fail_constant_rlt = (RelativeLayout) view
				.findViewById(R.id.aw1_fail_constant_rlt);
		process_llt = (LinearLayout) view.findViewById(R.id.ip116_process_llt);
		failed_tv = (TextView) view
				.findViewById(R.id.ip116s_process_failed_tv);
		fail_back_btn = (Button) view.findViewById(R.id.ip116s_fail_back_btn);
		fail_retry_btn = (Button) view.findViewById(R.id.ip116s_fail_retry_btn);

		ImageView ip116s_process_failed_imgv = (ImageView) view.findViewById(R.id.ip116s_process_failed_imgv);
		
		fail_bflash_rlt.setOnClickListener(this);
		fail_constant_rlt.setOnClickListener(this);
		fail_retry_btn.setOnClickListener(this);
		fail_back_btn.setOnClickListener(this);
		
		// Starts collapsed on each view creation, matching the layout's initial visibility.
		isCheck = false;
		((AnimationDrawable) ip116s_process_failed_imgv.getDrawable()).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aw1_fail_bflash_rlt:

			// Each tap toggles the state. The expanded state hides the upper layout and swaps the
			// text, and the collapsed state restores both.
			isCheck = !isCheck;

			if (isCheck) {
				failed_tv.setVisibility(View.VISIBLE);
				process_llt.setVisibility(View.VISIBLE);
				fail_constant_rlt.setVisibility(View.GONE);
				process_tv.setText(getString(R.string.ap_wifi_trouble_shooting));
			} else {
				failed_tv.setVisibility(View.GONE);
				process_llt.setVisibility(View.GONE);
				fail_constant_rlt.setVisibility(View.VISIBLE);
				process_tv.setText(getString(R.string.ip116_process_connect_failed_des));
			}
			break;
		case R.id.aw1_fail_constant_rlt:

			// The success page goes on the back stack in place of this one.
			FragmentTransaction tran = ftm.beginTransaction();
			IP116sAPSuccessfullyFragment frag = new IP116sAPSuccessfullyFragment();
			tran.replace(R.id.ip116s_ap_wifi_content, frag);
			tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			tran.addToBackStack(null);
			tran.commit();
			break;
		case R.id.ip116s_fail_back_btn:
			// Leaves the same state as a second tap on the lower layout: collapsed, upper layout
			// visible, failure text shown.
			isCheck = false;
			failed_tv.setVisibility(View.GONE);
			process_llt.setVisibility(View.GONE);
			fail_constant_rlt.setVisibility(View.VISIBLE);
			process_tv.setText(getString(R.string.ip116_process_connect_failed_des));
			break;
		case R.id.ip116s_fail_retry_btn:
			// Pops two entries only when more than two exist. With 3 entries, one is left. With 2
			// or fewer, the tap does nothing.
			if (ftm.getBackStackEntryCount()> 2) {
				for (int i = 0; i < 2; i++) {
					ftm.popBackStack();
				}
			}
			break;
		default:
			break;
		}
	}
}
