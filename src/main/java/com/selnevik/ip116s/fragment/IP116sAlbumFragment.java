/*
 * Lists the cached camera's saved snapshots and recordings by scanning two directories for file
 * names that follow the live view's timestamp pattern. It sorts them by that timestamp and shows
 * each with its date, type and thumbnail. The file list is built once per onCreateView and read by
 * position by both the adapter and the click handler, so both rely on it not changing while shown.
 */
package com.selnevik.ip116s.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.SystemUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * The snapshots and recordings the live view saved for the cached camera, newest first. A
 * recording shows the .png saved beside its .mp4. A tap hands the file to a viewer app.
 */
public class IP116sAlbumFragment extends IP116sSettingBaseFragment {
	private static final String AUTHORITY = "com.era.ip116plus.fileprovider";
	private ArrayList<File> files = new ArrayList<File>();
	private FragmentManager ftm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View view = inflater.inflate(R.layout.ip116s_frag_album, null);
		ftm = getActivity().getSupportFragmentManager();
		showActionTitle();
		initTitle(getString(R.string.hist_album));
		String gid = getCache().getIP116DeviceId();
		files.clear();
		// With no cached camera nothing is scanned, and the empty view appears.
		if (!TextUtils.isEmpty(gid)) {
			addFiles(SystemUtility.getIP116sSnapshotPath(gid), SystemUtility.PIC_FILE_NAME, ".png");
			addFiles(SystemUtility.getIP116sRecordPath(gid), SystemUtility.VIDEO_FILE_NAME, ".mp4");
		}
		// Plain string comparison orders the fixed-width digit stamps by time, and comparing b to
		// a puts the newest first.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return stamp(b).compareTo(stamp(a));
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.hist_album_lv);
		listView.setEmptyView(view.findViewById(R.id.hist_album_empty_tv));
		listView.setAdapter(new AlbumAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File file = files.get(position);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The file goes out as a FileProvider content URI with a read grant, and its
				// extension picks the MIME type.
				intent.setDataAndType(FileProvider.getUriForFile(mContext, AUTHORITY, file),
						file.getName().endsWith(".mp4") ? "video/mp4" : "image/png");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			}
		});
		setTouchModeAboveNone();
		return view;
	}

	/** Adds the files named prefix + yyyyMMdd_HHmmss + ext, as the live view names them. */
	private void addFiles(String dir, String prefix, String ext) {
		File[] list = new File(dir).listFiles();
		// listFiles gives null for a missing or unreadable directory, which adds nothing.
		if (list == null) {
			return;
		}
		// Quoting keeps the prefix and extension literal; only exactly 8 digits, an underscore and
		// 6 digits may sit between them, which stamp relies on.
		Pattern name = Pattern.compile(Pattern.quote(prefix) + "\\d{8}_\\d{6}" + Pattern.quote(ext));
		for (File file : list) {
			if (name.matcher(file.getName()).matches()) {
				files.add(file);
			}
		}
	}

	/** The yyyyMMdd_HHmmss in the file's name. */
	private static String stamp(File file) {
		String name = file.getName();
		// The stamp is the 15 characters before the 4-character extension; .png and .mp4 both have
		// four, so one rule serves both types.
		return name.substring(name.length() - 19, name.length() - 4);
	}

	@Override
	public boolean onBack() {
		// Restores the touch mode that onCreateView set to none before popping.
		setTouchModeAboveFull();
		ftm.popBackStack();
		return true;
	}

	private class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ip116s_item_album, null);
			}
			File file = files.get(position);
			boolean video = file.getName().endsWith(".mp4");
			// Example: stamp characters 0–3 are the year, 4–5 the month, 6–7 the day, 8 the
			// underscore, 9–10 the hour, 11–12 the minute and 13–14 the second, shown as
			// year/month/day hour:minute:second.
			String s = stamp(file);
			((TextView) convertView.findViewById(R.id.hist_album_time_tv)).setText(s.substring(0, 4) + "/" + s.substring(4, 6)
					+ "/" + s.substring(6, 8) + " " + s.substring(9, 11) + ":" + s.substring(11, 13) + ":" + s.substring(13));
			((TextView) convertView.findViewById(R.id.hist_album_type_tv)).setText(video ? R.string.hist_video : R.string.hist_photo);
			// A recording's thumbnail is the .png of the same name beside it; a missing or
			// undecodable image falls back to a stock icon.
			String pic = video ? file.getPath().replaceAll("\\.mp4$", ".png") : file.getPath();
			Bitmap bitmap = BitmapFactory.decodeFile(pic);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.hist_album_pic_iv);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.pt180_ic_notificon_pic);
			}
			return convertView;
		}
	}
}
