/*
 * Lists the stored camera accounts, read once from the account manager when the view is built, one
 * row per account showing its nickname. A tap writes that row's gid into the shared cache first
 * and only then opens the album page. Back restores the touch mode set on entry and pops the page.
 */
package com.selnevik.ip116s.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.database.Account;

import java.util.ArrayList;

/**
 * One row per camera. The album is kept on the phone, so any row opens: the tap caches the
 * camera and opens IP116sAlbumFragment.
 */
public class IP116sAlbumListFragment extends IP116sSettingBaseFragment {
	/**
	 * Snapshot taken in onCreateView; the adapter and the click handler both index into it by
	 * position, so rows and taps stay in step while it is not replaced.
	 */
	private ArrayList<Account> accountsList = new ArrayList<Account>();
	private FragmentManager ftm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Shares the notification list's layout and row ids.
		View view = inflater.inflate(R.layout.ip116s_frag_notificationlist, null);
		ftm = getActivity().getSupportFragmentManager();
		showActionTitle();
		initTitle(getString(R.string.hist_album));
		accountsList = acMger.getAccountList();
		ListView listView = (ListView) view.findViewById(R.id.ip116_notificationlist_lv);
		listView.setAdapter(new AlbumListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position comes from the same list the adapter counts, so it is a valid index
				// here.
				getCache().setIP116DeviceId(accountsList.get(position).getGid());
				open(new IP116sAlbumFragment());
			}
		});
		setTouchModeAboveNone();
		return view;
	}

	@Override
	public boolean onBack() {
		// Undoes the setTouchModeAboveNone call made when the view was created, then pops this
		// page off the activity's back stack and returns true.
		setTouchModeAboveFull();
		ftm.popBackStack();
		return true;
	}

	private class AlbumListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return accountsList.size();
		}

		@Override
		public Object getItem(int position) {
			return accountsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only its name and icon are set again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ip116s_item_notificationlist, null);
			}
			// A null nickname falls back to the app name; an empty one is shown as empty text.
			String name = accountsList.get(position).getNickName();
			((TextView) convertView.findViewById(R.id.notifi_name_tv)).setText(name != null ? name : getString(R.string.ip116_app_name));
			((ImageView) convertView.findViewById(R.id.ip116_notifi_imgv)).setImageResource(R.drawable.selnevik_ic_arr);
			return convertView;
		}
	}
}
