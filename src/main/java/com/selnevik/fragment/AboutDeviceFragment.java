/*
 * Shows the app's version on an about screen and sets up the activity's shared title bar with a
 * back button. onCreateView inflates the layout, then fills in the title bar and the version
 * label. A tap on the back button reaches onClick, which calls onBack to pop the back stack
 * through the manager captured in onCreate.
 */
package com.selnevik.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.ip116s.fragment.IP116sSettingBaseFragment;

public class AboutDeviceFragment extends IP116sSettingBaseFragment{

	private View view;	
	private FragmentManager ftm;
	private TextView tv_version;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ftm=getActivity().getSupportFragmentManager();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.ip116_other_about, null);
		initActionTitle();
		initView();
		return view;
	}

	private void initView() {
		tv_version=(TextView) view.findViewById(R.id.p70_about_version_tv);
		// The label is the letter V with the app_version string resource appended directly after
		// it.
		tv_version.setText("V"+getString(R.string.app_version));
	}

	private void initActionTitle() {
		setActionTitle();
		// These views belong to the hosting activity, not to this fragment's layout, so they are
		// found through getActivity() and change the title bar that other screens also use.
		ImageButton m_ibLeftImage = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		m_ibLeftImage.setImageResource(R.drawable.ip116s_ic_back);
		m_ibLeftImage.setVisibility(View.VISIBLE);
		m_ibLeftImage.setOnClickListener(this);
		m_ibLeftImage.setColorFilter(getResources().getColor(R.color.white));
		TextView title=(TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.ip116_about));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip116s_title_left_imgb:
			onBack();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onBack() {
		// Pops the top back-stack entry, then returns true to report the back action as handled.
		ftm.popBackStack();
		return true;
	}
	
}
