/*
 * Shows one device's alarm history as a scrollable list and opens a playback screen when a record
 * with a recording is tapped. Pages of records are requested through
 * NativeAgent.avNotificationHistory with a page index and an optional date range. Responses come
 * back as MediaMsgEvent on the event bus. parseMsg collects each page into alarmInfoListTmp, and
 * refreshEnd copies that into alarmInfoList, which AccountAdapter renders with a sticky day header
 * kept in place by the scroll listener. A Handler posts a delayed re-request and a pull-to-refresh
 * timeout, and any incoming event cancels both.
 */
package com.selnevik.ip116s.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.era.ip116plus.R;
import com.selnevik.Cache;
import com.selnevik.NativeAgent;
import com.selnevik.activity.MainActivity;
import com.selnevik.custom.slipview.PullToRefreshBase;
import com.selnevik.custom.slipview.PullToRefreshListView;
import com.selnevik.database.Account;
import com.selnevik.database.IP116sAlarm;
import com.selnevik.event.EventMessage;
import com.selnevik.event.MediaMsgEvent;
import com.selnevik.ip116s.view.ICalenderCallback;
import com.selnevik.ip116s.view.P70Calender;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IP116sNotificationFragment extends IP116sSettingBaseFragment implements ICalenderCallback{
	private static final Log LOG = Log.getLog();
	private View customView;
	private PullToRefreshListView mPullToRefresh;
	private ListView mListview;
	/**
	 * Size of the list last shown by refreshEnd; at 200 or more the warning prompt appears unless
	 * the user has closed it.
	 */
	private int AlarmCount = 0;
	private Handler mHandler = new Handler();
	private AccountAdapter mAccountAdapter;
	private ProgressBar progressBar;
	private TextView noRecords;
	private Toast toast;

	/**
	 * What codes for the local handler: re-send the history request, or end a refresh that got no
	 * answer.
	 */
	private static final int SEND_GET_HISTORY=0;
	private static final int TIME_OUT=1;

	private int yearMonthIndex = 0;
	/**
	 * Page asked for next. It is reset to 0 on a full reload, on a new date range and in onStop,
	 * and it stops growing at 19.
	 */
	private int cur_page_index = 0;
	
	/**
	 * Cleared when the user closes the prompt, so the 200-record warning stays hidden for the rest
	 * of this fragment's life.
	 */
	protected boolean is_warning =true;
	

	private RelativeLayout title_rl;
	private TextView title_tv;

	/**
	 * Number of entries in the most recent response page.
	 */
	private int cur_AlarmCount = 0;
	/**
	 * Builds up across pages: page 0 starts a fresh list and later pages append to it.
	 */
	private ArrayList<IP116sAlarm> alarmInfoListTmp = new ArrayList<IP116sAlarm>();
	/**
	 * The same instance is handed to the adapter, so refreshEnd refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<IP116sAlarm> alarmInfoList = new ArrayList<IP116sAlarm>();
	private String mNickName;
	/**
	 * True while a refresh is running; blocks a second refresh and all row clicks.
	 */
	private boolean isPulltoRefresh = false;

	private ImageButton warning_prompt_btn;
	private RelativeLayout warning_prompt_rl;
	private static final String ALARM_BACK = "alarm_back";

	/**
	 * Tags put on each row's day header by the adapter and read back in onScroll to decide whether
	 * the title bar slides.
	 */
	public final static int FIRST_STICKY_VIEW 	= 1;
	public final static int HAS_STICKY_VIEW 	= 2;
	public final static int NONE_STICKY_VIEW 	= 3;
	
	private int dateFormatIndex = 0;
	private Set<String> hasRead;
	private int cur_position = -1;
	
	private Cache cache;
	private String gid;
	private int mBeginDay = -1;
	private int mBeginYear = -1;
	private int mEndDay = -1;
	private int mBeginMonth = -1;
	private int mEndMonth = -1;
	private int mEndYear = -1;

	private ImageButton actionTime;
	private P70Calender menuWindow;
	/**
	 * Date filter as a year-month-day integer, -1 meaning no filter; set by onBirthCallBack and
	 * reset in onStop.
	 */
	private int startTime = -1;
	private int endTime = -1;
	/**
	 * Set in onStop and onBack so late MediaMsgEvents are ignored; cleared again in onResume.
	 */
	private boolean isStop = false;
	private boolean isOnBack = false;
	private ImageButton actionBack;
	private TextView actionCenterTitleName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = this.getCache();
		gid = this.getCache().getIP116DeviceId();
		// The memory-cache key is the device id plus "date_format"; a non-empty value is copied
		// into the app cache.
		String dateFormat = mApp.getMemoryCache().get(gid+"date_format");
		if(dateFormat!=null&&!dateFormat.isEmpty()){
			mApp.getCache().setIP116DeviceTime(dateFormat);
		}
		setTouchModeAboveNone();
		// Needed for the onEvent methods to receive messages; onDestroy undoes it.
		EventBusFactory.getInstance().register(this);
		LOG.e("ddddd==="+gid);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusFactory.getInstance().unregister(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		customView = inflater.inflate(R.layout.ip116s_frag_new_notification, null);
		ftm = getActivity().getSupportFragmentManager();
		showActionTitle();
		initActionTitle();
		initView();
		Account acc = acMger.getAccount(gid);

		// Without a device id or a stored account there is nothing to query, so the progress bar,
		// title and date button are hidden.
		if(gid != null && acc != null)
			mNickName = acc.getNickName();
		else {
			progressBar.setVisibility(View.GONE);
			actionCenterTitleName.setVisibility(View.GONE);
			actionTime.setVisibility(View.GONE);
		}

		// Used as every row's title text, so it must not stay null.
		if (mNickName == null) {
			mNickName = getResources().getString(R.string.ip116_app_name);
		}

		// The entry must hold an integer string, or parseInt throws; the index selects the date
		// order used in rows and in the title.
		String dateFormat = mApp.getMemoryCache().get(gid+"date_format");
		if(!TextUtils.isEmpty(dateFormat)){
			dateFormatIndex = Integer.parseInt(dateFormat);
		}
		setTouchModeAboveNone();
		return customView;
	}


	private void initActionTitle() {
		// Works on views owned by the activity, so it runs again from onHiddenChanged whenever
		// this fragment is shown. The centre title ends up as the history label.
		setActionTitle();
		actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		actionCenterTitleName = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);
		actionCenterTitleName.setText(R.string.ip116_frag_setting);
		actionBack.setImageResource(R.drawable.ip116s_ic_back);
		actionCenterTitleName.setVisibility(View.VISIBLE);
		actionBack.setVisibility(View.VISIBLE);
		actionCenterTitleName.setOnClickListener(this);
		actionCenterTitleName.setText(R.string.ip116_left_history);
		actionTime = (ImageButton) getActivity().findViewById(R.id.ip116s_title_right_imgb);
		actionTime.setImageResource(R.drawable.ip116s_replay_time);
		actionTime.setVisibility(View.VISIBLE);
		
		actionBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		actionTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap; the chosen range comes back through
				// onBirthCallBack.
				menuWindow = new P70Calender(getActivity(), IP116sNotificationFragment.this, mBeginDay, mBeginMonth, mBeginYear, mEndDay, mEndMonth, mEndYear);
				menuWindow.showAtLocation(getActivity().findViewById(R.id.RelativeLayout01), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0); 
			}
		});
	}

	private void initView() {
		title_rl = (RelativeLayout) customView.findViewById(R.id.ip116_title_rl);
		title_tv = (TextView) customView.findViewById(R.id.ip116_title_tv);
		mPullToRefresh = (PullToRefreshListView) customView.findViewById(R.id.ip116_PullToRefresh_lv);
		mListview = mPullToRefresh.getRefreshableView();
		progressBar = (ProgressBar) customView.findViewById(R.id.progressBar);
		noRecords = (TextView) customView.findViewById(R.id.noRecords);
		
		warning_prompt_rl = (RelativeLayout) customView.findViewById(R.id.warning_prompt_rl);

		warning_prompt_btn = (ImageButton) customView.
				findViewById(R.id.cloes_btn);
		warning_prompt_btn.setColorFilter(getResources().getColor(R.color.black));
		warning_prompt_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_warning = false;
				warning_prompt_rl.setVisibility(View.GONE);
			}
		});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (isPulltoRefresh) {
					return;
				}
				// Row positions count the header row, so list index is position minus one.
				if (alarmInfoList.size() < position)
					return;
				// position 0 is the pull-to-refresh header
				if(position == 0) return;

				cur_position = position;
				final IP116sAlarm info = alarmInfoList.get(position - 1);
				String title = info.getAlarmDay();
				int rec_time = info.getRecTime();
				int rec_offset = info.getRecOffset();
				int rec_state =  info.getRecState();
				// A record whose offset or state is 0 has nothing to play; one Toast is created
				// once and reused.
				if(rec_offset == 0 || rec_state == 0){
					if(toast ==null){
						toast=Toast.makeText(getActivity(),R.string.ip116_no_alarm_video, Toast.LENGTH_SHORT);
						 toast.setGravity(Gravity.CENTER, 0, 0);
					}
					toast.show();
					return;
				}
				
				// Cancels a pending refresh timeout before leaving this screen.
				handler.removeMessages(TIME_OUT);
				// The playback fragment is found by tag and reused, and it is added only when not
				// already attached. It hides this fragment and goes on the back stack so back
				// returns here.
				IP116sAlarmPlaybackFragment alarmBack = (IP116sAlarmPlaybackFragment) ftm.findFragmentByTag(ALARM_BACK);
				if (alarmBack == null)
					alarmBack = new IP116sAlarmPlaybackFragment(info, title);
				else {
					alarmBack.setAlarmInfo(info);
					alarmBack.setTitle(title);
				}
				if (!alarmBack.isAdded()) {
					FragmentTransaction transaction = ftm.beginTransaction();
					transaction.hide(IP116sNotificationFragment.this);
					transaction.add(R.id.content_frame, alarmBack, ALARM_BACK);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				// Marks the record as viewed; getView hides the unread dot when this cache entry
				// is non-empty.
				cache.setHistoryRecord(gid+rec_time, "history");
				if (mAccountAdapter != null) {
					mAccountAdapter.notifyDataSetChanged();
				}
			}
		});

		mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Posted before the busy check, so every pull schedules a five-second timeout that
				// ends the refresh if no reply cancels it.
				handler.sendEmptyMessageDelayed(TIME_OUT, 5000);
				if (isPulltoRefresh) {
					return;
				} else {
					isPulltoRefresh = true;
				}
				mListview.setClickable(false);
				// 1: reload from the first page, 2: load the next page
				if (mPullToRefresh.getRefreshType() == 1) {
					cur_page_index = 0;
					NativeAgent.avNotificationHistory(cur_page_index, startTime, endTime);
					warning_prompt_rl.setVisibility(View.GONE);
					if (mAccountAdapter == null) {
						mAccountAdapter = new AccountAdapter(getActivity(), alarmInfoList);
						mListview.setAdapter(mAccountAdapter);
					} else {
						mAccountAdapter.update(alarmInfoList);
						mAccountAdapter.notifyDataSetChanged();
					}
				} else if (mPullToRefresh.getRefreshType() == 2) {
					Log.e("tag", "current_page = " + cur_page_index);
					// Pages 0 to 19 can be loaded, at most 20; past that the pull just ends.
					if (cur_page_index == 19) {
						isPulltoRefresh = false;
						mPullToRefresh.onRefreshComplete();
						return;
					} else {
						cur_page_index = cur_page_index + 1;
						NativeAgent.avNotificationHistory(cur_page_index, startTime, endTime);
					}
				}
			}
		});
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// firstVisibleItem counts the header row, so item n shows record n-1; at 0 only
				// the header is visible and the title bar hides.
				if (alarmInfoList != null && alarmInfoList.size() > 0) {
					if (firstVisibleItem == 0) {
						title_rl.setVisibility(View.INVISIBLE);
					} else {
						title_rl.setVisibility(View.VISIBLE);
						title_tv.setText(alarmInfoList.get(firstVisibleItem - 1).getAlarmDay());
						cur_position = firstVisibleItem;
					}
					// pointToPosition gives the row just under the title bar; subtracting
					// firstVisibleItem turns it into a child index. A miss gives a negative index
					// and a null child.
					View childView = view.getChildAt(view.pointToPosition(title_rl.getMeasuredWidth()/2, title_rl.getMeasuredHeight()+1) - firstVisibleItem);
					if (childView != null) {
						try {
							if (childView.findViewById(R.id.ip116_date_rlt).getTag() == null) {
							} else {
								int stickyType = (Integer) childView.findViewById(R.id.ip116_date_rlt).getTag();
								// When a new day's header rises under the title bar, the bar moves
								// up by the gap. For example, a bar 60 tall and a row top at 40
								// give -20, pushing the old day out.
								int deltaY = childView.getTop()-title_rl.getMeasuredHeight();
								if (stickyType == HAS_STICKY_VIEW ) {
									if (childView.getTop() > 0) {
										title_rl.setTranslationY(deltaY);
									} else {
										title_rl.setTranslationY(0);
									}
								} else {
									title_rl.setTranslationY(0);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Keeps a reference to the list it is given, not a copy, so changes show after
	 * notifyDataSetChanged.
	 */
	private class AccountAdapter extends BaseAdapter {
		private ViewHolder vh = null;
		private ArrayList<IP116sAlarm> mList = new ArrayList<IP116sAlarm>();
		private LayoutInflater mInflater;

		public AccountAdapter(Context ctx, ArrayList<IP116sAlarm> alist) {
			this.mList = alist;
			mInflater = LayoutInflater.from(ctx);
		}
		class ViewHolder {
			TextView title;
			TextView time;
			ImageView pic;
			RelativeLayout date_rlt;
			TextView date_tv;
			ImageView circle;
		}

		public void update(ArrayList<IP116sAlarm> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			 return mList.size(); 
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
			// Holder views are made once per inflated row and fetched back from the tag when
			// Android recycles the row.
			vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ip116s_item_new_notification, null);
				vh.title = (TextView) convertView.findViewById(R.id.date_title);
				vh.time = (TextView) convertView.findViewById(R.id.time_text);
				vh.pic = (ImageView) convertView.findViewById(R.id.ip116_pic_imagv);
				vh.date_rlt = (RelativeLayout) convertView.findViewById(R.id.ip116_date_rlt);
				vh.date_tv = (TextView) convertView.findViewById(R.id.ip116_date_tv);
				vh.circle = (ImageView) convertView.findViewById(R.id.ip116_have_read_iv);
				convertView.setTag(vh);

			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			IP116sAlarm info = mList.get(position);

			String cur_date = info.getAlarmDay();
			String time = info.getAlarmTime();
			int rec_time = info.getRecTime();
			vh.date_tv.setText(cur_date);
			vh.title.setText(mNickName);
			vh.time.setText(time);
			// The day header shows on the first row and wherever the day differs from the previous
			// row. Its tag tells onScroll which case it is.
			if (position == 0) {
				vh.date_rlt.setVisibility(View.VISIBLE);
				vh.date_rlt.setTag(FIRST_STICKY_VIEW);
			} else {
				if (!cur_date.equalsIgnoreCase(mList.get(position - 1).getAlarmDay())) {
					vh.date_rlt.setVisibility(View.VISIBLE);
					vh.date_rlt.setTag(HAS_STICKY_VIEW);
				} else {
					vh.date_rlt.setVisibility(View.GONE);
					vh.date_rlt.setTag(NONE_STICKY_VIEW);
				}
			}

			int rec_offset = info.getRecOffset();
			int rec_state =  info.getRecState();

			// Rows without a recording get a fixed placeholder image. Others load a thumbnail
			// keyed by rec_time and show the unread dot until the record has been opened.
			if(rec_offset == 0 || rec_state == 0){
				vh.pic.setBackgroundResource(R.drawable.pt180_ic_notificon_pic);
				vh.circle.setVisibility(View.GONE);
			}else{
				NativeAgent.getInstance().DisplayImage(vh.pic, rec_time+"");
				if (TextUtils.isEmpty(cache.getHistoryRecord(gid+rec_time))) {
					vh.circle.setVisibility(View.VISIBLE);
				} else {
					vh.circle.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
}

	@Override
	public void onResume() {
		super.onResume();
		isStop = false;
		isOnBack = false;
		title_rl.setVisibility(View.INVISIBLE);
		isPulltoRefresh = false;
		// An existing adapter means data is already loaded. Otherwise the code connects to the
		// device, asks for the current page without a date filter, and re-asks after four seconds
		// unless a reply cancels it.
		if (mAccountAdapter != null) {
			mPullToRefresh.setVisibility(View.VISIBLE);
		} else {
			mPullToRefresh.setVisibility(View.GONE);
			String uuid = mApp.getCache().getIP116DeviceId();
			if(!TextUtils.isEmpty(uuid)){
				NativeAgent.getInstance().onConnect(uuid, 0);
			}
			NativeAgent.avNotificationHistory(cur_page_index, -1, -1);
			handler.sendEmptyMessageDelayed(SEND_GET_HISTORY, 4000);
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		showActionTitle();
		// Clears the full-screen and no-limits flags, so the normal window layout comes back each
		// time visibility changes.
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setAttributes(params);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if(!hidden){
			initActionTitle();
		}
	}

	public void onEvent(final MediaMsgEvent event) {
		// Any media message, whatever its content, cancels both the pending re-request and the
		// refresh timeout.
		handler.removeCallbacksAndMessages(null);
		if(isStop) return;
		parseMsg(event.getMsg());
	}

	protected void parseMsg(String msg){
		if (TextUtils.isEmpty(msg)) {
			refreshComplete();
			return;
		}
		// A failed history reply is caught by plain text search before any JSON parsing.
		if (msg.contains("history_record_resp") && msg.contains("FAIL")) {
			refreshComplete();
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(msg);
			// The payload is nested: message.response is a string that holds a second JSON object.
			String desService = json.getJSONObject("message").getString("response");

			JSONObject serviceMessage = new JSONObject(desService);
			String action = serviceMessage.getString("action");
			if (action != null && action.equals("history_record_resp")) {

				int page_index = serviceMessage.getInt("page_index");
				if (page_index == 0) {
					alarmInfoListTmp = new ArrayList<IP116sAlarm>();
				}

				// These keys are required; if one is missing, getInt throws and the catch ends the
				// refresh.
				int content_num = serviceMessage.getInt("content_num");
				int total_num = serviceMessage.getInt("total_num");
				int final_page = serviceMessage.getInt("final_page");
				JSONArray his_array = serviceMessage.getJSONArray("his_array");
				int his_len = his_array.length();
				cur_AlarmCount = his_len;
				for (int i = 0; i < his_len; i++) {
					String alarm = his_array.getString(i);
					JSONObject object = new JSONObject(alarm);
					Iterator<?> it = object.keys();
					IP116sAlarm ip_alarm = new IP116sAlarm(dateFormatIndex);
					// Keys other than the seven listed are ignored; missing ones leave the
					// record's defaults.
					while (it.hasNext()) {
						String key = it.next().toString();

						if (key.equals("index")) {
							ip_alarm.setIndex(object.getInt(key));
							continue;
						}
						if (key.equals("zone_dst")) {
							ip_alarm.setZoneDst(object.getInt(key));
							continue;
						}
						if (key.equals("zone_hour")) {
							ip_alarm.setZoneHour(object.getInt(key));
							continue;
						}
						if (key.equals("zone_minute")) {
							ip_alarm.setZoneMinute(object.getInt(key));
							continue;
						}
						if (key.equals("rec_time")) {
							ip_alarm.setRecTime(object.getInt(key));
							continue;
						}
						if (key.equals("rec_state")) {
							ip_alarm.setRecState(object.getInt(key));
							continue;
						}
						if (key.equals("rec_offset")) {
							ip_alarm.setRecOffset(object.getInt(key));
							continue;
						}
					}
					ip_alarm.updateTime();
					// Records whose day string contains "1970" are left out of the list.
					if(!ip_alarm.getAlarmDay().contains("1970"))
					alarmInfoListTmp.add(ip_alarm);
				}
				if (getActivity() == null)
					return;
				// List and view updates are posted to the UI thread because the event may arrive
				// on another thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshEnd();
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
			refreshComplete();
		}
	}

	/**
	 * Ends the pull animation and unblocks refresh without touching the list, for empty, failed or
	 * unparsable replies.
	 */
	private void refreshComplete(){
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPullToRefresh.onRefreshComplete();
				isPulltoRefresh = false;
			}
		});
	}
	
	/**
	 * Replaces the shown list with everything gathered since page 0, then updates visibility and
	 * the adapter.
	 */
	private void refreshEnd(){
		
		if (alarmInfoList == null)
			return;
		alarmInfoList.clear();
		alarmInfoList.addAll(alarmInfoListTmp);
		if (getActivity() == null)
			return;
		mPullToRefresh.onRefreshComplete();
		isPulltoRefresh = false;
		mListview.setClickable(true);

		AlarmCount = alarmInfoList.size();

		// A page with no records left to show switches to the "no records" view.
		if (AlarmCount == 0) {
			progressBar.setVisibility(View.GONE);
			warning_prompt_rl.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.GONE);
			noRecords.setVisibility(View.VISIBLE);
			title_rl.setVisibility(View.INVISIBLE);
			return;
		}

		if (mAccountAdapter == null) {
			mAccountAdapter = new AccountAdapter(getActivity(),	alarmInfoList);
			mListview.setAdapter(mAccountAdapter);
		} else {
			mAccountAdapter.update(alarmInfoList);
			mAccountAdapter.notifyDataSetChanged();
		}

		if (AlarmCount >= 200) {
			if(is_warning)
				warning_prompt_rl.setVisibility(View.VISIBLE);
		} else {
			warning_prompt_rl.setVisibility(View.GONE);
		}

		progressBar.setVisibility(View.GONE);
		noRecords.setVisibility(View.GONE);
		title_rl.setVisibility(View.VISIBLE);
		// The title bar starts on the first record's day; onScroll keeps it current afterwards.
		title_tv.setText(alarmInfoList.get(0).getAlarmDay());
		mPullToRefresh.setVisibility(View.VISIBLE);
		mAccountAdapter.notifyDataSetChanged();
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_GET_HISTORY:
			{
				// The retry always asks without a date filter, using whatever page index is
				// current.
				NativeAgent.avNotificationHistory(cur_page_index, -1, -1);
			}
				break;
			case TIME_OUT:{
				mPullToRefresh.onRefreshComplete();
				isPulltoRefresh = false;
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onEvent(EventMessage event) {
	}

	private FragmentManager ftm;
	@Override
	public boolean onBack() {
		// isStop makes late replies ignored, and a null adapter makes the next onResume fetch
		// again. Both branches pop the back stack the same way.
		isOnBack = true;
		isStop = true;
		mAccountAdapter = null;
		this.setTouchModeAboveFull();
		if(MainActivity.isHistoryFrom == MainActivity.isHistoryList){
			ftm.popBackStack();
		}else{
			ftm.popBackStack();
		}
		return true;
	}
	@Override
	public void onStop() {
		super.onStop();
		// Drops the date filter and paging state, and cancels pending handler messages, so a
		// return starts from page 0 unfiltered.
		startTime = -1;
		endTime = -1;
		mPullToRefresh.onRefreshComplete();
		cur_position= -1;
		isPulltoRefresh = false;
		cur_page_index = 0;
		isStop = true;
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBirthCallBack(int beginDay, int endDay, int beginMonth, int endMonth, int beginYear, int endYear) {
		// A begin date is required; a missing end day becomes the begin day, while end month and
		// year are used as given.
		if(beginDay == -1 || beginMonth == -1 || beginYear == -1)return;
		if(endDay == -1)endDay = beginDay;
         String beginDay_str = numberFormate(beginDay);
         String beginMonth_str = numberFormate(beginMonth);
         String endDay_str = numberFormate(endDay);
         String endMonth_str = numberFormate(endMonth);

         String start_time ="";
         String end_time ="";

         // dateFormatIndex comes from the "date_format" cache entry: 1 shows month/day/year, 2 shows
         // day/month/year, anything else shows year/month/day.
         if(dateFormatIndex == 1){
        	 start_time = beginMonth_str+"/"+beginDay_str+"/"+beginYear;
        	 end_time = endMonth_str+"/"+endDay_str+"/"+endYear;
         }else if(dateFormatIndex == 2){
        	 start_time = beginDay_str+"/"+beginMonth_str+"/"+beginYear;
        	 end_time = endDay_str+"/"+endMonth_str+"/"+endYear;
         }else{
        	 start_time = beginYear+"/"+beginMonth_str+"/"+beginDay_str;
        	 end_time = endYear+"/"+endMonth_str+"/"+endDay_str;
         }
         // Digits are joined as year, two-digit month, two-digit day, so month 3 and day 7 end in
         // 0307. This keeps the integers in date order.
         startTime = Integer.valueOf(""+beginYear+beginMonth_str+beginDay_str);
         endTime = Integer.valueOf(""+endYear+endMonth_str+endDay_str);
         
         // A one-day range shows a single date in the title instead of start-end.
         if(TextUtils.equals(start_time, end_time)){
        	 actionCenterTitleName.setText(start_time);
         }else{
        	 actionCenterTitleName.setText(start_time+"-"+end_time);
         }
         
         // A new range restarts paging at 0 and shows the progress bar until refreshEnd swaps in
         // the list or the no-records view.
         cur_page_index = 0;
         NativeAgent.avNotificationHistory(cur_page_index, startTime, endTime);
         warning_prompt_rl.setVisibility(View.GONE);
         progressBar.setVisibility(View.VISIBLE);
         noRecords.setVisibility(View.GONE);
         mPullToRefresh.setVisibility(View.GONE);
         title_rl.setVisibility(View.INVISIBLE);
		
	}
		/**
		 * Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12", giving
		 * fixed-width parts for the date integer.
		 */
		private String numberFormate(int day) {
		String d = day+"";
		if (day < 10) {
			d = "0"+day;
		}
		return d;
	}
}
