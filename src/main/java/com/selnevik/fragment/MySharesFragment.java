/*
 * Loads the signed-in user's outgoing shares from the server on each resume and on each
 * ViewUpdateShareDevice event. It groups the returned devices by recipient email into
 * application-wide maps and lists one row per recipient. The email list mApp.getSareUserList() and
 * the map mApp.getSareList() are shared state: loadShares rewrites both, and SharesAdapter reads
 * both. The chosen email reaches AddFriendFragment through the static MainApplication.SHARE_USER,
 * which is set before that screen opens.
 */
package com.selnevik.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selnevik.AMShareDevice;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.event.ViewUpdateShareDevice;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people the user shares cameras with, one row each, loaded from the server into
 * mApp.getSareList() (email -> devices). The add button opens AddFriendFragment for a new share,
 * a row opens it for that person.
 */
public class MySharesFragment extends SelnevikBaseFragment implements OnClickListener {
	private static final Log LOG = Log.getLog();

	private View view;
	private ListView sharesListView;
	private SharesAdapter adapter;
	/** Only the answer to the latest load is kept, so a slow earlier answer can't undo a later one. */
	private int loadCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registering in onCreate and unregistering in onDestroy keeps the fragment subscribed
		// while AddFriendFragment is shown over it.
		EventBusFactory.getInstance().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.share_frag_myshares, null);
		initTitle(getString(R.string.share_my_shares_title));
		sharesListView = (ListView) view.findViewById(R.id.myshares_lv);
		adapter = new SharesAdapter();
		sharesListView.setAdapter(adapter);
		sharesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String email = (String) adapter.getItem(position);
				Bundle bundle = new Bundle();
				// The row's email picks the cached head image URI, which goes to AddFriendFragment
				// as its ImageUri argument.
				bundle.putString("ImageUri", mApp.getCache().getAccountImageURI(email));
				openAddFriend(email, bundle);
			}
		});
		view.findViewById(R.id.myshares_add_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadShares();
	}

	public void onEvent(ViewUpdateShareDevice event) {
		loadShares();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myshares_add_btn:
			// A new share starts with no devices picked.
			mApp.getForSareUserList().clear();
			// Unlike a row tap, this passes an empty email and no arguments bundle.
			openAddFriend("", null);
			break;
		default:
			break;
		}
	}

	private void openAddFriend(String email, Bundle bundle) {
		// The target email travels through the static field, not the arguments, so each open
		// overwrites it.
		MainApplication.SHARE_USER = email;
		AddFriendFragment addFriendFragment = new AddFriendFragment();
		addFriendFragment.setArguments(bundle);
		open(addFriendFragment);
	}

	/**
	 * Each person's device list is refilled in place, so screens holding that list see the new
	 * entries.
	 */
	private void loadShares() {
		// Example: a resume starts load 1, then a share change starts load 2; if load 1's answer
		// arrives last, its count 1 differs from loadCount 2 and it is dropped.
		final int count = ++loadCount;
		SystemUtility.client().get(SystemUtility.getShareList2(mApp.getCache().getUsername()), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (count != loadCount) {
					return;
				}
				// A missing or non-array list gives null, which the loop's null check treats as no
				// shares, so every person ends up emptied.
				JSONArray devices = response.optJSONArray("list");
				Map<String, List<AMShareDevice>> shares = mApp.getSareList();
				// The lists are emptied rather than the map being replaced; people with no device
				// left are pruned below.
				for (List<AMShareDevice> list : shares.values()) {
					list.clear();
				}
				for (int i = 0; devices != null && i < devices.length(); i++) {
					JSONObject d = devices.optJSONObject(i);
					String email = d.optString("userEmail");
					AMShareDevice device = new AMShareDevice();
					device.setUsetEmail(email);
					device.setDeviceId(d.optString("deviceID"));
					device.setModeID(d.optString("deviceType"));
					device.setAuth(d.optString("auth"));
					device.setShareAlias(d.optString("shareAlias"));
					device.setPeriod(d.optString("period"));
					device.setTime(d.optString("time"));
					device.setDay(d.optString("day"));
					device.setTimeZone(d.optString("timezone"));
					device.setDeviceAlias(d.optString("deviceAlias"));
					// Example: entries for a@x with devices A and B and one for b@y with C give
					// a@x -> [A, B] and b@y -> [C].
					List<AMShareDevice> list = shares.get(email);
					if (list == null) {
						list = new ArrayList<AMShareDevice>();
						shares.put(email, list);
					}
					list.add(device);
				}
				List<String> users = mApp.getSareUserList();
				users.clear();
				// Iterating over a copy of the entries lets people be removed from the map inside
				// the loop without a ConcurrentModificationException; every remaining person goes
				// into the email list the adapter counts.
				for (Map.Entry<String, List<AMShareDevice>> e : new ArrayList<Map.Entry<String, List<AMShareDevice>>>(shares.entrySet())) {
					if (e.getValue().isEmpty()) {
						shares.remove(e.getKey());
					} else {
						users.add(e.getKey());
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// On failure both maps keep their previous contents, so the rows stay as last
				// loaded.
				LOG.e("share list failed " + statusCode);
			}
		});
	}

	/**
	 * One row per person: the name they were given when shared with (the first non-empty share
	 * alias, else the email), the email and how many cameras they see.
	 */
	class SharesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mApp.getSareUserList().size();
		}

		@Override
		public Object getItem(int position) {
			return mApp.getSareUserList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.share_myshares_item, null);
			}
			String email = (String) getItem(position);
			List<AMShareDevice> devices = mApp.getSareList().get(email);
			String name = email;
			// A missing list counts as zero cameras and leaves the email as the name.
			int size = devices == null ? 0 : devices.size();
			for (int i = 0; i < size; i++) {
				if (!TextUtils.isEmpty(devices.get(i).getShareAlias())) {
					name = devices.get(i).getShareAlias();
					break;
				}
			}
			((TextView) convertView.findViewById(R.id.myshares_item_name)).setText(name);
			((TextView) convertView.findViewById(R.id.myshares_item_email)).setText(email);
			((TextView) convertView.findViewById(R.id.myshares_item_count))
					.setText(getResources().getQuantityString(R.plurals.share_camera_count, size, size));
			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusFactory.getInstance().unregister(this);
	}
}
