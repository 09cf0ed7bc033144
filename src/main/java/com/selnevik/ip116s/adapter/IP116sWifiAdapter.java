/*
 * Binds a list of scanned networks, held by reference, to list rows, and decides for each row
 * whether the signal and lock icons show and which level the signal icon takes.
 */
package com.selnevik.ip116s.adapter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.ip116s.IP116sSSIDInfoSeri;

import java.util.List;

/**
 * The camera's scanned networks: a row each with the name, a signal icon of four levels and a lock
 * for secured networks. The manual-entry row (signal 0, no security) shows only its name.
 */
public class IP116sWifiAdapter extends BaseAdapter {

	private Context mContext;
	private List<IP116sSSIDInfoSeri> mList;

	public IP116sWifiAdapter(Context context, List<IP116sSSIDInfoSeri> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * This only swaps the reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setData(List<IP116sSSIDInfoSeri> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled, with their three views cached in a ViewHolder tag so findViewById
		// runs once per inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ip116s_item_wifi, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.ip116s_wifi_name_tv);
			holder.signal = (ImageView) convertView.findViewById(R.id.ip116s_wifi_signal_imgv);
			holder.lock = (ImageView) convertView.findViewById(R.id.ip116s_wifi_lock_imgv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		IP116sSSIDInfoSeri info = mList.get(position);
		holder.name.setText(info.getWifiSsid());
		int rssi = info.getWifiSingnal();
		// Signal 0 hides the icon, as for the manual-entry row. Otherwise dBm maps through
		// calculateSignalLevel to 0–3, and a percentage of 60 gives 60/25 = 2, while 100 gives 4,
		// capped at 3.
		holder.signal.setVisibility(rssi == 0 ? View.INVISIBLE : View.VISIBLE);
		// Negative values are dBm; positive ones a percentage.
		holder.signal.setImageLevel(rssi < 0 ? WifiManager.calculateSignalLevel(rssi, 4) : Math.min(rssi / 25, 3));
		String auth = info.getWifiAuthMode();
		// The lock is hidden for an empty security code or for OPEN in any letter case; every
		// other code shows it.
		holder.lock.setVisibility(TextUtils.isEmpty(auth) || "OPEN".equalsIgnoreCase(auth) ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		ImageView signal;
		ImageView lock;
	}
}
