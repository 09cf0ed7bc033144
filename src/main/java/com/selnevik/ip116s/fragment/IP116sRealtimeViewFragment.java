/*
 * Shows the user's cameras as a vertical pager with one page per account, and plays live video
 * from the device on the current page. A play tap flags playback, and after 1000 ms NativeAgent
 * connects and renders into that page's GLSurfaceView; PlayerEvent buffering reports then swap the
 * still preview for video. Bus events (device list, privacy responses, connect callbacks,
 * share-period ticks) redraw or stop the current page, while touch input on the full-video area
 * drives pinch zoom, panning and double-tap reset. State is shared across all pages: isPlay,
 * isPlaying, m_position, deviceid, the zoom fields and the adapter's primary item. A page change,
 * onStop or a stop dialog must reset that state before another page can play.
 */
package com.selnevik.ip116s.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.selnevik.AVPlayer.DeviecesGLRenderer;
import com.selnevik.AVPlayer.GLRenderer;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.SystemUtility;
import com.selnevik.activity.MainActivity;
import com.selnevik.custom.pulltorefresh.SqqPullToRefreshView;
import com.selnevik.custom.pulltorefresh.SqqPullToRefreshView.OnRefreshListener;
import com.selnevik.custom.view.SwitchButton;
import com.selnevik.custom.view.VerticalPagerAdapter;
import com.selnevik.custom.view.VerticalViewPager;
import com.selnevik.database.Account;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.EventMessage;
import com.selnevik.event.GetDeviceList;
import com.selnevik.event.OnConnectCallbackDIB;
import com.selnevik.event.OnDisconnectCallbackDIB;
import com.selnevik.event.PlayerEvent;
import com.selnevik.event.ResponseMessageIP116Event;
import com.selnevik.event.UpdateTimeEvent;
import com.selnevik.event.VideoSizeEvent;
import com.selnevik.event.ViewUpdatePageEvent;
import com.selnevik.fragment.SelnevikBaseFragment;
import com.selnevik.ip116s.activity.P70ApWifiActivity;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;
import com.selnevik.utils.MyUtil;
import com.selnevik.utils.SelnevikDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the OnTouchListener set on every page's full-video layout and as the OnGestureListener
 * for its own detector. Its zoom, pan and tap fields therefore exist once for all pages; this
 * works because a page change stops playback and initStopView resets them.
 */
public class IP116sRealtimeViewFragment extends SelnevikBaseFragment implements OnTouchListener, OnGestureListener{ 
	private View view;
	/**
	 * Points at the scale label of the page whose play button was pressed last; it stays null
	 * until the first play tap.
	 */
	private TextView m_Scale_tv;//显示放大倍数；
	/**
	 * Bottom control bar of the page last started; the landscape tap toggle in onTouch shows and
	 * hides this view.
	 */
	private RelativeLayout m_botoom_rlt;
	private static final int SHOW_BUFFERING = 0;
	private static final int HIDE_BUFFERING = 1;
	private static final int START_PLAY = 2;
	private static final int STOP_MIC = 3;
	/**
	 * Checked before each 2% pinch-out step, so the ratio can end slightly above 10: a ratio of
	 * 9.9 passes the check and becomes 9.9 × 1.02 = 10.098.
	 */
	private static final float SCALE_MAX = 10.0f;
	private static final float SCALE_MID = 1.0f;
	private static final Log LOG = Log.getLog();
	private VerticalViewPager vvpage;
	
	/**
	 * Replaced whenever the account count changes. Its getPrimaryItem gives the page view the
	 * pager currently shows, and most methods here treat that as the current page.
	 */
	private NumberDayAdapter ip116Adpter;
	/**
	 * Replaced wholesale from acMger in updateViewPage. Page positions index into it, so its order
	 * and size must match the pages the adapter built.
	 */
	private ArrayList<Account> accountsList = new ArrayList<Account>();
	private LinearLayout camera_add_llt;
	private FragmentManager ftm;
	
	/**
	 * Page recorded at the last page change, so the next page change can put that page back to its
	 * idle look before moving on.
	 */
	private View currentPageView;
	/**
	 * gid of the device being played or last selected. START_PLAY connects to it, and
	 * updateViewPage sets it to null when no accounts remain.
	 */
	private String deviceid;
	private Handler mHandler = new Handler();
	/**
	 * True from a play tap until a page change, onStop or a stop dialog ends playback. While true,
	 * updateViewPage leaves the pages as they are and two-finger moves zoom the video.
	 */
	private boolean isPlay = false;
	private int initStatu = -1;
	private SqqPullToRefreshView mPullToRefreshView;
	private int Height;
	private int wmHeight;
	private int wmWidth;
	/**
	 * True in landscape. It keeps paging and pull-to-refresh off when a finger lifts and turns on
	 * the bottom-bar tap toggle in onTouch.
	 */
	protected boolean isCrossScreen = false;
	private boolean isBottomBarHidden = false;
	/**
	 * Only onScroll does work, for panning. The other callbacks return false, so the detector
	 * never consumes an event and onTouch always runs its own handling.
	 */
	private GestureDetector detector =new GestureDetector(this);
	/**
	 * True while two or more pointers are down. In that state moves zoom instead of pan, and a
	 * finger lift does not count as a tap.
	 */
	private boolean zoom_picture = false;
	private long touchDownTime = 0;
	/**
	 * Pinch distance in pixels at the previous step. Each move compares against it and then stores
	 * the new distance, so zoom follows each small change rather than the total spread since the
	 * second finger went down.
	 */
	private int zoomDis;
	/**
	 * Zoom state passed to the renderer: ratio 1 means unzoomed, and onScroll limits each
	 * translation to ±(ratio − 1).
	 */
	private float currentRatio = 1.f;
	private float translationY = 0.0f;
	private float translationX = 0.0f;
	private float maxTranslationX = 0.0f;
	private float maxTranslationY = 0.0f;
	//移动时的初始y，x坐标
	private float mTempY;
	/**
	 * Translation at the moment a single finger went down. onScroll adds the drag to these values
	 * rather than to the running translation, because e1 and e2 measure from the start of the
	 * gesture.
	 */
	private float mTempX;
	/**
	 * Video area size set by initPlayView for the current orientation; onScroll divides drag
	 * distances by these values to scale them.
	 */
	private int mAViewHeight;
	private int mAViewWidth;
	//移动视频
	private boolean isOneFingerMove = false;
	/**
	 * Counts finger-ups for double-tap detection; on the second up, the gap between firClick and
	 * secClick decides whether the zoom is reset.
	 */
	private int tapCount;
	private int accountCount;
	private long firClick;
	private long secClick;
	private int m_position = 0;
	/**
	 * Page views keyed by their position written as a decimal string ("0", "1", ...); updateView
	 * finds the current page here.
	 */
	private HashMap<String, View> deviceViewMap = new HashMap<String, View>();
	private ImageButton actionBack;
	private Dialog forceUpdateDialog;
	private ImageView title_logo_imgv;
	/**是否开始录制**/
	protected boolean isStartRecord = false;
	private Timer timer;
	/**
	 * Counts timer ticks since recording began; clips that end with fewer than 4 ticks are
	 * deleted.
	 */
	private int recordNum = 0;
	/**
	 * yyyyMMdd_HHmmss stamp shared by a recording's .mp4 and its .png thumbnail, so both files can
	 * be found and deleted together.
	 */
	private String recordDate;
	/**
	 * Privacy value last applied to the view. "-1" differs from the "0" and "1" values the code
	 * checks, so the next ResponseMessageIP116Event after a reset is always applied.
	 */
	private String last_pri_mode = "-1";
	private MediaPlayer mediaPlayer;
	private Dialog updateDialog;
	private long lastClickBack = 0;
	/**
	 * Starts true, so updateViewPage does nothing until the first onResume clears it.
	 */
	private boolean isStopActivity = true;
	/**
	 * Set only when the player reports buffering 0. Audio, snapshot and record taps are ignored
	 * until then, whereas isPlay is already true from the play tap.
	 */
	private boolean isPlaying = false;
	/**
	 * True while the current page is laid out for privacy mode; onTouch then stops taps from
	 * bringing the bottom bar back.
	 */
	private boolean isChangeLayoutPivMode = false;
	/**
	 * Indexed by the device's cached date_format value; only "0", "1" and "2" are inside the
	 * array.
	 */
	private String[] dateFormate = new String[]{"yyyy/MM/dd HH:mm:ss","MM/dd/yyyy HH:mm:ss","dd/MM/yyyy HH:mm:ss"};
	  
	/**
	 * Message codes: SHOW_BUFFERING and HIDE_BUFFERING toggle the spinner on the current page,
	 * START_PLAY connects and starts the player muted, and STOP_MIC ends two-way talk and unmutes.
	 * PlayerEvent sends the first two.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_BUFFERING:
				updatePlayView(1); // 1为显示buffing
				break;
			case HIDE_BUFFERING:
				updatePlayView(0); // 0为隐藏buffing
				break;
			case START_PLAY:
				NativeAgent.getInstance().onConnectAndStartPlayer(deviceid);
				// Because the play tap sets audioIsClick to false, the first press of the speaker
				// button unmutes, which matches this muted start.
				NativeAgent.getInstance().setAudioMute(1);
				break;
			case STOP_MIC:
				// 停止对讲
				NativeAgent.getInstance().onStopAudio();
				// Unmutes playback after talk ends, matching the sound-on icon that the mic
				// release has already set.
				NativeAgent.getInstance().setAudioMute(0);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Registers with the event bus here and unregisters in onDestroy, so events keep arriving
	 * between onStop and onResume; updateViewPage ignores them while isStopActivity is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBusFactory.getInstance().register(this);
		initSnapSound();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated without a parent, so its root layout parameters come from
		// whatever container the returned view is later added to.
		view = inflater.inflate(R.layout.ip116_realtimeview_frag, null);
		ftm = getActivity().getSupportFragmentManager();
		//获取屏幕的宽、高；
		WindowManager mWmManager=(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wmHeight = mWmManager.getDefaultDisplay().getHeight();
		wmWidth = mWmManager.getDefaultDisplay().getWidth();
		if(wmHeight > wmWidth){
			Height = wmHeight - 180;
		}else {
			Height = wmHeight - 20;
		}
		initActionTitle();
		initView();
		setTouchModeAboveFull();
		m_position = 0;
		mPullToRefreshView.setEnabled(true);
		
		return view;
	}
    
	/**
	 * Each resume redraws the current page, asks for a fresh device list with the cached
	 * credentials and applies the layout for the current orientation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Must be cleared before the updateViewPage call below, which returns at once while this
		// flag is true.
		isStopActivity = false;
		main.setmCheckedId(0);
		main.checkRadioButton();
		initStatu = -1;
		updateViewPage(0);
		actionBack.setImageResource(R.drawable.ip116_btn_main);
		title_logo_imgv.setVisibility(View.VISIBLE);
		String username = mApp.getCache().getUsername();
		String password = mApp.getCache().getPassword();
		EventBusFactory.postEvent(new GetDeviceList(getActivity(),username,password));
		// Lets the sensor rotate the screen again; the settings button later locks it to portrait
		// when it opens a settings page.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Applies the orientation layout now, because onConfigurationChanged only reports later
		// rotations.
		changeLayout(getActivity().getResources().getConfiguration());
	}
	
	/**
	 * Uses the activity's title-bar views rather than this fragment's layout, so it needs the
	 * activity's content view in place. Clicks on the title's left button come to this fragment's
	 * onClick.
	 */
	private void initActionTitle(){
		setActionTitle();
		title_logo_imgv = (ImageView) getActivity().findViewById(R.id.ip116s_title_center_imgv);
		actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
		actionBack.setImageResource(R.drawable.ip116_btn_main);
		title_logo_imgv.setVisibility(View.VISIBLE);
		actionBack.setVisibility(View.VISIBLE);
		actionBack.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeLayout(newConfig);
	}
	
	/**
	 * Landscape hides the title, sets fullscreen and layout-no-limits, and turns off paging and
	 * pull-to-refresh. Portrait reverses these and allows pull-to-refresh only on page 0. Both
	 * branches then re-read the display size and lay out the current page again.
	 */
	private void changeLayout(Configuration newConfig){
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hideActionTitle();
			setTouchModeAboveNone();
			isCrossScreen = true;
			isBottomBarHidden = false;
			// 实现全屏
			WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getActivity().getWindow().setAttributes(attrs);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// While paging is off, a landscape drag cannot flip to another camera; onTouch also
			// keeps it off on finger-up while isCrossScreen is set.
			vvpage.setPagingEnabled(false);
			mPullToRefreshView.setEnabled(false);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showActionTitle();
			isCrossScreen = false;
			setTouchModeAboveFull();
			// 取消全屏
			WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setAttributes(attrs);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if(m_position > 0 ){
				mPullToRefreshView.setEnabled(false);
			}else{
				mPullToRefreshView.setEnabled(true);
			}
			vvpage.setPagingEnabled(true);
		}
		//获取屏幕的宽、高；
		WindowManager mWmManager=(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wmHeight = mWmManager.getDefaultDisplay().getHeight();
		wmWidth = mWmManager.getDefaultDisplay().getWidth();
				
		if(wmHeight > wmWidth){
			Height = wmHeight - 100;
		}else {
			Height = wmHeight - 20;
		}
		// initPlayView compares wmHeight with wmWidth to choose its landscape or portrait layout,
		// so both must be refreshed above before this call.
		if (ip116Adpter != null) {
			View primaryItem = ip116Adpter.getPrimaryItem();
			initPlayView(primaryItem);
		}
	}
	
	public void onEventMainThread(DeviceListEvent event){
		updateViewPage(1);
	}
	
	public void onEventMainThread(ViewUpdatePageEvent event){
		updateViewPage(1);
	}
	
	/**
	 * Reads the cached privacy value for the account at m_position and, only when it differs from
	 * last_pri_mode, updates the current page's controls and hint text. Switch and share-icon
	 * visibility follow auth: 2 hides the switch and 0 hides the share icon.
	 */
	public void onEventMainThread(ResponseMessageIP116Event event){
		if(accountsList.size() == 0){
			return; 
		}
		Account account = accountsList.get(m_position);
		if(account != null){
			String gid = account.getGid();
			String priv_mode = mMemoryCache.get(gid+"priv_mode");
			//查看privmode 是否改变，没改变直接返回
			if(last_pri_mode.equals(priv_mode)){
				return;
			}
			if (ip116Adpter != null) {
				View primaryItem = ip116Adpter.getPrimaryItem();
				if(!TextUtils.isEmpty(priv_mode)){
					last_pri_mode = priv_mode;
					// "1" means privacy is on, so the controls are locked and the hint is shown;
					// any other non-empty value is treated as privacy off.
					if("1".equals(priv_mode)){
						updatePrivateModeView(primaryItem, true);
						updatePrivateMOdeTime(gid, primaryItem, true);
					}else{
						updatePrivateModeView(primaryItem, false);
						updatePrivateMOdeTime(gid, primaryItem, false);
					}
				}
				if(primaryItem != null){
					SwitchButton priv_sbtn = (SwitchButton) primaryItem.findViewById(R.id.ip116_live_priv_sbtn);
					 ImageView share_iv= (ImageView) primaryItem.findViewById(R.id.share_iv);
					if(account.getAuth() == 2){
						priv_sbtn.setVisibility(View.GONE);
					}else{
						priv_sbtn.setVisibility(View.VISIBLE);
					}
					if(account.getAuth() != 0) {
						share_iv.setVisibility(View.VISIBLE);
					}else{
						share_iv.setVisibility(View.GONE);
					}
				}
			}
			
		}
	}
	
	/**
	 * Refreshes both hint texts with the privacy start time. When private, it hides the bottom bar
	 * and play button and shows the hint. Otherwise it hides the hints and restores the bottom bar
	 * while playing, or the play button while idle. The switch is checked when privacy is off.
	 */
	private void updatePrivateMOdeTime(String gid,View view,boolean isPrivate){
		if(view == null){
			return;
		}
		TextView hint_tv  = (TextView) view.findViewById(R.id.ip116s_video_hint_tv);
		TextView hint_tv_0  = (TextView) view.findViewById(R.id.ip116s_video_hint_tv_0);
		RelativeLayout botoom_rlt = (RelativeLayout) view.findViewById(R.id.ip116_live_botoom_rlt);
		SwitchButton priv_sbtn = (SwitchButton) view.findViewById(R.id.ip116_live_priv_sbtn);
		ImageView playImgb = (ImageView) view.findViewById(R.id.ip116s_video_play_imgb);
		
		modifyPrivacyModeText(gid, hint_tv);
		modifyPrivacyModeText(gid, hint_tv_0);
	
		if(isPrivate){
			botoom_rlt.setVisibility(View.GONE);
			hint_tv.setVisibility(View.VISIBLE);
			priv_sbtn.setChecked(false);
			playImgb.setVisibility(View.GONE);
			// The second hint is shown only while playing, because the bottom bar it overlays is
			// visible only then.
			if(isPlay){
				hint_tv_0.setVisibility(View.VISIBLE);
			}else{
				hint_tv_0.setVisibility(View.GONE);
			}
		}else{
			hint_tv.setVisibility(View.GONE);
			hint_tv_0.setVisibility(View.GONE);
			priv_sbtn.setChecked(true);
			if(isPlay){
				botoom_rlt.setVisibility(View.VISIBLE);
			}else{
				playImgb.setVisibility(View.VISIBLE);
			}
			playImgb.setClickable(true);
		}
	}
	
	/**
	 * Formats priv_on_sec (in seconds) as UTC with the device's chosen pattern. For example,
	 * priv_on_sec 86400 with date_format "0" gives "1970/01/02 00:00:00". The text is left
	 * unchanged when either cached value is missing or empty.
	 */
	private void modifyPrivacyModeText(String gid,TextView hint_tv){
		String dateFormat = mMemoryCache.get(gid+"date_format");
		String priv_on_sec = mMemoryCache.get(gid+"priv_on_sec");
		if(!TextUtils.isEmpty(dateFormat) && !TextUtils.isEmpty(priv_on_sec)){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormate[Integer.valueOf(dateFormat)]);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			// Multiplying by 1000 turns seconds into the milliseconds that Date expects; the
			// product is a long, so it does not overflow int.
			String timeString = simpleDateFormat.format(new Date(Long.valueOf(priv_on_sec) * 1000));
			hint_tv.setText(getString(R.string.ip116_live_camera_hint)+"\n"+timeString);
		}
	}
	
	/**
	 * The mic is switched through setEnabled, while audio, snapshot and record only change
	 * clickability; their own listeners also check the playback flags.
	 */
	private void updatePrivateModeView(View view,boolean isPrivate){
		if(view == null){
			return;
		}
		ImageView mic_imgv = (ImageView) view.findViewById(R.id.ip116s_video_mic_imgv);
		ImageView audio_imgv = (ImageView) view.findViewById(R.id.ip116s_video_audio_imgv);
		ImageView snapshot_imgv = (ImageView) view.findViewById(R.id.ip116s_video_snapshot_imgv);
		ImageView record_imgv = (ImageView) view.findViewById(R.id.ip116s_video_record_imgv);
		if(isPrivate){
			mic_imgv.setEnabled(false);
			audio_imgv.setClickable(false);
			snapshot_imgv.setClickable(false);
			record_imgv.setClickable(false);
		}else {
			mic_imgv.setEnabled(true);
			audio_imgv.setClickable(true);
			snapshot_imgv.setClickable(true);
			record_imgv.setClickable(true);
		}
	}
	
	/**
	 * Ignored unless isPlay. Buffering 0 marks live playback: it cancels a pending spinner, hides
	 * the spinner and preview, enables snapshot and saves a still frame on a background thread.
	 * Buffering 1 shows the spinner after 5000 ms, so a stall shorter than that is never shown
	 * because the next buffering 0 removes the queued message.
	 */
	public void onEventMainThread(PlayerEvent event) {
		if(isPlay){
			int buffing = event.getBuffering();
			if (buffing == 0) {
				isPlaying = true;
				setSnapClickableOrNot(true);
				handler.removeMessages(SHOW_BUFFERING);
				handler.sendEmptyMessage(HIDE_BUFFERING);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Writes live.png under the device's snapshot folder; page previews load
						// live.png through getIP116sSnapshotPath(gid, "live.png").
						String path = SystemUtility.getIP116sSnapshotPath(deviceid);
						NativeAgent.getInstance().snapshot(path,"live.png");
						
					}
				}).start();
			} else if (buffing == 1) {
				isPlaying = false;
				handler.sendEmptyMessageDelayed(SHOW_BUFFERING, 5000);
			}
		}
	}
	
	/**
	 * Acts only on the pager's primary item; a page that is not current keeps its snapshot button
	 * state.
	 */
	private void setSnapClickableOrNot(boolean statu){
		if (ip116Adpter != null) {
			View primaryItem = ip116Adpter.getPrimaryItem();
			if (primaryItem != null) {
				ImageView snapshot_imgv = (ImageView) primaryItem.findViewById(R.id.ip116s_video_snapshot_imgv);
				snapshot_imgv.setEnabled(statu);
			}
			}
	}

	public void onEventMainThread(VideoSizeEvent event) {
		event.getH();
		event.getW();
		event.getTranW();
		event.getTranH();
	}
	
	/** 更新时间，检查分享的观看期限 */
	public void onEventMainThread(UpdateTimeEvent event) {
		updateTime();
	}
	
	/**
	 * For a shared account (auth 2) under the cached device id, checks the viewing period with
	 * DateUtils.myChecAuthDate. When the check fails during playback, it shows the share-limit
	 * dialog, whose button stops playback.
	 */
	private void updateTime() {
		String cacheId = mApp.getCache().getIP116DeviceId();
		Account share_account = null;
		share_account = MainApplication.AccountManager.getAccount(cacheId);
		if(share_account != null && share_account.getAuth() == 2){
			if(!DateUtils.myChecAuthDate(share_account)) {
				
				if (isPlay) {
					showShareLimitDialog();
				}
			}
		}
	}
	
	/**
	 * Nothing runs after onStop until onResume clears isStopActivity. While playing, the account
	 * list is refreshed but the pages are not rebuilt, so the playing page survives. A change in
	 * account count rebuilds the adapter and clears deviceViewMap, because its position keys would
	 * no longer match, and puts the page state back to page 0.
	 */
	private void updateViewPage(int flag) {
		if(isStopActivity){
			return;
		}
		// Ends any pull-to-refresh spinner even when the method returns early below.
		mPullToRefreshView.setRefreshing(false);
		accountsList = acMger.getAccountList();
		if (isPlay) {
			return;
		}
		if (vvpage != null) {
			if (ip116Adpter != null) {
				// Redraws the current page first and then compares counts. With an unchanged count
				// the existing pages are kept; a changed count drops them all and starts again
				// from page 0.
				updateView();
				if(accountCount != accountsList.size()){
					//remove所有的子view，重新new一个adapter
					vvpage.removeAllViews();
					deviceViewMap.clear();
					m_position = 0;
					mPullToRefreshView.setEnabled(true);
					ip116Adpter = new NumberDayAdapter(getActivity());
					vvpage.setAdapter(ip116Adpter);
					accountCount = accountsList.size();
				}
			}else{
				ip116Adpter = new NumberDayAdapter(getActivity());
				vvpage.setAdapter(ip116Adpter);
			
			}
		}
			
			// With no accounts the pager gives way to the add-camera panel and the cached device
			// id is cleared, so connect callbacks no longer match any device.
			if(accountsList.size() == 0){
				mPullToRefreshView.setVisibility(View.GONE);
				camera_add_llt.setVisibility(View.VISIBLE);
				mApp.getCache().setIP116DeviceId(null);
				deviceid = null;
			}else {
				NativeAgent.getInstance().avScanLocalDevice();
				// Recorded here as well so the next call can tell whether the list grew or shrank;
				// for example, going from 2 to 3 accounts triggers the rebuild above.
				accountCount = accountsList.size();
				mPullToRefreshView.setVisibility(View.VISIBLE);
				camera_add_llt.setVisibility(View.GONE);
			}
		
	}
	
	/**
	 * Redraws the page for m_position from deviceViewMap: preview from live.png or plain black,
	 * nickname or default name, play button and switch by online state and cached priv_mode, and
	 * switch and share visibility by auth. Does nothing if that page has not been built.
	 */
	private void updateView() {
		View itemView = deviceViewMap.get(m_position+"");
		
		if(itemView==null) return;
		Account account = null;
		//img使用变量
		ImageView play_imgb = (ImageView) itemView.findViewById(R.id.ip116s_video_play_imgb);
		SwitchButton priv_sbtn = (SwitchButton) itemView.findViewById(R.id.ip116_live_priv_sbtn);
		ImageView live_pic_imgb = (ImageView) itemView.findViewById(R.id.ip116s_live_pic_imgb);
		RelativeLayout pic_rlt = (RelativeLayout) itemView.findViewById(R.id.ip116s_video_pic_rlt);
		// TextView使用变量
		TextView name_tv = (TextView) itemView.findViewById(R.id.ip116_live_name_tv);
		TextView hint_tv = (TextView) itemView.findViewById(R.id.ip116s_video_hint_tv);
		ImageView share_iv= (ImageView) itemView.findViewById(R.id.share_iv);
		// The map lookup above used m_position as it was on entry; the account below is read at
		// the value refreshed here. onPageSelected sets m_position before calling, so both match
		// there.
		m_position = vvpage.getCurrentItem();
		if(accountsList.size() > m_position){
			account = accountsList.get(m_position);
		}
		if(account != null){
			String path = SystemUtility.getIP116sSnapshotPath(account.getGid(),"live.png");
			File file = new File(path);
			if(file.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if(bitmap != null){
					pic_rlt.setBackground(new BitmapDrawable(bitmap));
					live_pic_imgb.setBackground(new BitmapDrawable(bitmap));
				}else{
					pic_rlt.setBackgroundColor(getResources().getColor(R.color.black));
					live_pic_imgb.setBackgroundColor(getResources().getColor(R.color.black));
				}
			}else{
				pic_rlt.setBackgroundColor(getResources().getColor(R.color.black));
				live_pic_imgb.setBackgroundColor(getResources().getColor(R.color.black));
			}
			String nickName = account.getNickName();
			name_tv.setText(TextUtils.isEmpty(nickName) ?  getResources().getString(R.string.ip116_name) : nickName);
		}
		// Only online 1 makes the page playable; any other value shows the offline image and
		// blocks both play and the privacy switch.
		if (account != null && account.getOnline() == 1) {
			play_imgb.setImageResource(R.drawable.ip116_btn_play_nor);
			play_imgb.setClickable(true);
			priv_sbtn.setClickable(true);
	
			String gid = account.getGid();
			String priv_mode = mMemoryCache.get(gid+"priv_mode");
			// With no cached value the switch, hint and play button keep whatever state they
			// already had.
			if(priv_mode != null){
				if(priv_mode.equals("0")){
					priv_sbtn.setChecked(true);
					hint_tv.setVisibility(View.GONE);
					play_imgb.setVisibility(View.VISIBLE);
				}else if(priv_mode.equals("1")){
					priv_sbtn.setChecked(false);
					hint_tv.setVisibility(View.VISIBLE);
					play_imgb.setVisibility(View.GONE);
				}
			}
		} else {
			play_imgb.setImageResource(R.drawable.ip116_offline_pic);
			play_imgb.setClickable(false);
			priv_sbtn.setClickable(false);
			
		}
		if(account != null ){
			if(account.getAuth() == 2){
				priv_sbtn.setVisibility(View.GONE);
			}else{
				priv_sbtn.setVisibility(View.VISIBLE);
			}
			if (account.getAuth() != 0) {
				share_iv.setVisibility(View.VISIBLE);
			}else {
				share_iv.setVisibility(View.GONE);
			}
		}
	}

	/** 初始化布局  */
	private void initView() {
		// The add-camera panel and image here belong to the fragment's own layout and are shown
		// when there are no accounts; each page also has its own copy.
		camera_add_llt = (LinearLayout) view.findViewById(R.id.ip116_no_camera_add_llt);
		ImageView camera_add_imgv = (ImageView) view.findViewById(R.id.ip116_camera_add_imgv);
		camera_add_imgv.setOnClickListener(this);

		vvpage = (VerticalViewPager) view.findViewById(R.id.ip116_vvpage);
		ip116Adpter = new NumberDayAdapter(getActivity());
		vvpage.setAdapter(ip116Adpter);
		vvpage.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pull-to-refresh works only on the first page; on lower pages a downward drag
				// flips to the previous camera instead.
				if(position > 0){
					mPullToRefreshView.setEnabled(false);
				}else{
					mPullToRefreshView.setEnabled(true);
				}
					initStopView(currentPageView);
					if (isPlay) {
						NativeAgent.getInstance().stopPlayer();
						NativeAgent.getInstance().onDisConnect();
						isPlay = false;
						isPlaying = false;
					}
				currentPageView = ip116Adpter.getPrimaryItem();
				m_position = position;
				
				updateView();
				Account account = accountsList.get(position);
				if(account != null){
					deviceid = account.getGid();
					mApp.getCache().setIP116DeviceId(deviceid);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mPullToRefreshView = (SqqPullToRefreshView) view.findViewById(R.id.pull_to_refresh);
		mPullToRefreshView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The pager is disabled during the 1000 ms delay so a swipe cannot start while the
				// list request goes out; the spinner is stopped here and again in updateViewPage.
				vvpage.setEnabled(false);
				mPullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						String username = mApp.getCache().getUsername();
						String password = mApp.getCache().getPassword();
						EventBusFactory.postEvent(new GetDeviceList(getActivity(),username,password));
						mPullToRefreshView.setRefreshing(false);
						vvpage.setEnabled(true);
					}
				}, 1000);

			}
			
		});
	}

	/**
	 * Handles the title's left button and the add-camera image. The latter sets
	 * MainActivity.isApSetting before opening the Wi-Fi setup activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip116s_title_left_imgb:
			showToggle();
			break;
		case R.id.ip116_camera_add_imgv:
			MainActivity.isApSetting = true;
			Intent intent = new Intent(mContext, P70ApWifiActivity.class);
			mContext.startActivity(intent);
			break;
		}
	}
	
	/**
	 * Stops playback and resets the current page. When a recording is running, it ends the timer
	 * and deletes clips that are too short. It then resets privacy tracking and sets
	 * isStopActivity so bus events no longer rebuild pages.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(isPlay){
			NativeAgent.getInstance().stopPlayer();
			NativeAgent.getInstance().onDisConnect();
			View primaryItem = ip116Adpter.getPrimaryItem();
			initStopView(primaryItem);
			isPlay = false;
			isPlaying = false;
			if(isStartRecord){
				//如果录制短于3秒则取消保存
				isStartRecord = false;
				// The timer ticks at 0, 1000, 2000 and 3000 ms, so recordNum reaches 4 at the
				// three-second mark; a clip stopped before that loses both its .mp4 and its .png.
				if(recordDate!=null && recordNum < 4){
					String recordDeviceId = accountsList.get(m_position).getGid();
					LOG.e("isStartRecord gid ================= "+recordDeviceId+"...recordNum === "+recordNum);
					String path = SystemUtility.getIP116sRecordPath(recordDeviceId, SystemUtility.VIDEO_FILE_NAME+recordDate+".mp4");
					SystemUtility.deleteFile(new File(path));
					String png_path=SystemUtility.getIP116sRecordPath(recordDeviceId, SystemUtility.VIDEO_FILE_NAME+recordDate+".png");
					SystemUtility.deleteFile(new File(png_path));
				}
				if(timer!=null){
					timer.cancel();
				}
				recordDate=null;
				recordNum = 0;
			}
		}
		// After a restart, the next privacy response is applied again because "-1" never matches a
		// reported value.
		last_pri_mode = "-1";
		initStatu = -1;
		isStopActivity = true;
	}
	
	private void showPrivateModeDialog(){
		final Dialog dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		TextView textView=(TextView) dialog.findViewById(R.id.login_wifi_others);
		TextView login_center=(TextView) dialog.findViewById(R.id.login_center);
		ProgressBar step3_progressBar=(ProgressBar) dialog.findViewById(R.id.step3_progressBar);
		ProgressBar progressBar_conn=(ProgressBar) dialog.findViewById(R.id.progressBar_conn);
		
		step3_progressBar.setVisibility(View.GONE);
		progressBar_conn.setVisibility(View.GONE);
		login_center.setVisibility(View.VISIBLE);
		textView.setText(R.string.selnevik_reminder);
		login_center.setText(R.string.ip116_pri_mode_reminder);
		
		Button login_wifi_CANCEL_1 = (Button) dialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		login_wifi_CANCEL_1.setText(R.string.selnevik_ok);
		login_wifi_CANCEL_1.setBackgroundResource(R.drawable.ip116_btn_blue_selector);
		login_wifi_CANCEL_1.setTextColor(getResources().getColor(R.color.white));
		login_wifi_CANCEL_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	//Share dialog
	private void showShareLimitDialog(){
		// Closing this dialog stops playback in the same way onStop does, without the recording
		// cleanup, and resets privacy tracking so the next response redraws the page.
		final Dialog dialog=new Dialog(mContext, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.selnevik_tips);
		dialog.setCanceledOnTouchOutside(false);
		TextView prv_warning=(TextView) dialog.findViewById(R.id.tips_tv);
		prv_warning.setText(R.string.ip116_share_limit);
		Button cancel=(Button) dialog.findViewById(R.id.selnevik_tips_btn);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isPlay) {
					NativeAgent.getInstance().stopPlayer();
					NativeAgent.getInstance().onDisConnect();
					View primaryItem = ip116Adpter.getPrimaryItem();
					initStopView(primaryItem);
					isPlay = false;
					isPlaying = false;
				}
				last_pri_mode   = "-1";
				initStatu = -1;
			}
		});
	}
	
	/**
	 * OK sets privacy mode and blocks play for 2000 ms. Cancel, or a back press, puts the switch
	 * back to checked (privacy off) and gives play its click back.
	 */
	private void privacyVideo(final SwitchButton priv_sbtn,final ImageView play_imgb){
		
		// Asks before turning privacy on. The caller has already put the switch back to checked
		// and blocked play, so both outcomes only have to settle those two views.
		final Dialog privacyDialog=new Dialog(getActivity(), R.style.dialog);
		privacyDialog.show();
		Window window = privacyDialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.aw1_h_dialog_privmode);
		Button prv_dialog_cancel=(Button) privacyDialog.findViewById(R.id.prv_dialog_cancel);
		Button prv_dialog_ok=(Button) privacyDialog.findViewById(R.id.prv_dialog_ok);
		
		prv_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				privacyDialog.dismiss();
				priv_sbtn.setChecked(true);
				play_imgb.setClickable(true);
			}
		});
		prv_dialog_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				privacyDialog.dismiss();
				// Asks the device to turn privacy on. The switch itself is not unchecked here; it
				// changes when updatePrivateMOdeTime applies a reported "1".
				sendSetPrivMode_H(1);
				play_imgb.setClickable(false);
				// Play stays blocked for 2000 ms after the request, giving the privacy response
				// time to arrive before another play tap.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						play_imgb.setClickable(true);
					}
				}, 2000);
			}
		});
		
		privacyDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				priv_sbtn.setChecked(true);
				play_imgb.setClickable(true);
			}
		});
	}

	/**
	 * Shown instead of the privacy confirmation while recording, so no privacy request is sent
	 * mid-recording; it only informs and closes.
	 */
	private void showRecordingPrivacyDialog(){
		final Dialog dialog=new Dialog(getActivity(), R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.ip116s_wifi_dialog_connecting);
		dialog.setCanceledOnTouchOutside(false);
		TextView textView=(TextView) dialog.findViewById(R.id.login_wifi_others);
		ProgressBar progressBar=(ProgressBar) dialog.findViewById(R.id.step3_progressBar);
		ProgressBar progressBar_conn=(ProgressBar) dialog.findViewById(R.id.progressBar_conn);
		progressBar.setVisibility(View.GONE);
		progressBar_conn.setVisibility(View.GONE);
		textView.setText(R.string.ip116_live_mode);
		
		Button wifi_other_dialog_ok=(Button) dialog.findViewById(R.id.wifi_other_dialog_CANCEL_1);
		wifi_other_dialog_ok.setText(R.string.selnevik_ok);
		wifi_other_dialog_ok.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	
	}

	/**
	 * Puts a page back to its idle look and resets all zoom and pan state to ratio 1 and offset 0,
	 * passing that to the renderer as well. The scale label is hidden even for a null page,
	 * because it belongs to whichever page played last.
	 */
	private void initStopView(View primaryItem) {
		if(m_Scale_tv != null){
			m_Scale_tv.setVisibility(View.GONE);
		}
		if(primaryItem == null){
			return;
		}
		currentRatio = 1.f;
		translationY = 0.0f;
		translationX = 0.0f;
		maxTranslationX = 0.0f;
		maxTranslationY = 0.0f;
		mTempY = 0.0f;
		mTempX = 0.0f;
		RelativeLayout fullvideo_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_video_fullvideo_rlt);
		RelativeLayout pic_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_video_pic_rlt);
		LinearLayout video_ctrl_llt = (LinearLayout) primaryItem.findViewById(R.id.ip116s_video_page_llt);
		ProgressBar buffing_pBar = (ProgressBar) primaryItem.findViewById(R.id.ip116s_video_buffing_pBar);
		RelativeLayout botoom_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116_live_botoom_rlt);
		LinearLayout rec_rlt = (LinearLayout) primaryItem.findViewById(R.id.ip116s_video_rec_rlt);
		ImageView record_imgv = (ImageView) primaryItem.findViewById(R.id.ip116s_video_record_imgv);
		ImageView audio_imgv = (ImageView) primaryItem.findViewById(R.id.ip116s_video_audio_imgv);
		
		rec_rlt.setVisibility(View.GONE);
		record_imgv.setImageResource(R.drawable.ip116_btn_video_nor); 
		audio_imgv.setImageResource(R.drawable.ip116_btn_sound_off);
		fullvideo_rlt.setVisibility(View.GONE);
		pic_rlt.setVisibility(View.VISIBLE);
		buffing_pBar.setVisibility(View.GONE);
		botoom_rlt.setVisibility(View.GONE);
		if (NativeAgent.getInstance().mGLRenderer != null) {
			NativeAgent.getInstance().mGLRenderer.zoom(currentRatio, translationX, translationY);
		}
	}
	
	/**
	 * Reacts only to the device whose gid is cached, which is the current or last tapped page.
	 * Live view is requested again only while isPlay, so a connect during idle does not start
	 * streaming.
	 */
	public void onEventMainThread(OnConnectCallbackDIB event){
		String iGid = event.getGid();
		// This local variable hides the field deviceid; it reads the cache, which page changes and
		// play taps keep up to date.
		String deviceid = getCache().getIP116DeviceId();
		if(iGid.equals(deviceid)){
			NativeAgent.getInstance().onConnect(deviceid,0);
			if(isPlay){
				NativeAgent.getInstance().avStartLive();
			}
		}
	}
	/**
	 * avStop is called only while playing, whereas onDisConnect runs for the matching device in
	 * either case.
	 */
	public void onEventMainThread(OnDisconnectCallbackDIB event){
		String iGid = event.getGid();
		String deviceid = getCache().getIP116DeviceId();
		if(iGid.equals(deviceid)){
			if(isPlay){
				NativeAgent.getInstance().avStop();
			}
			NativeAgent.getInstance().onDisConnect();
		}
	}
	
	/**
	 * Sizes a page for the current orientation. Landscape fills the screen with the video,
	 * full-video and preview areas and hides the settings row. Portrait makes the video area width
	 * × 720 / 1280 + 300 high: for a width of 1080 that is 607 + 300 = 907 px, with video 607 px
	 * high, preview 577 px and the settings row starting at 607.
	 */
	private void initPlayView(View primaryItem) {
		if(vvpage == null || primaryItem == null){ return;}
		RelativeLayout ip116_live_top_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116_live_top_rlt);
		RelativeLayout video_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_video_rlt);
		RelativeLayout fullvideo_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_video_fullvideo_rlt);
		ImageView set_imgv=(ImageView) primaryItem.findViewById(R.id.ip116s_video_set_imgv);
		View ip116_live_botoom_bg_v = primaryItem.findViewById(R.id.ip116_live_botoom_bg_v);
		RelativeLayout botoom_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116_live_botoom_rlt);
		RelativeLayout ip116s_setting_rl = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_setting_rl);
		RelativeLayout pic_rlt = (RelativeLayout) primaryItem.findViewById(R.id.ip116s_video_pic_rlt);
		LinearLayout rec_rlt = (LinearLayout) primaryItem.findViewById(R.id.ip116s_video_rec_rlt);
		ImageView logo_rlt = (ImageView) primaryItem.findViewById(R.id.ip116s_video_logo_rlt);
		TextView hold_to_talk_tv = (TextView) primaryItem.findViewById(R.id.ip116_hold_to_talk_tv);
		
		if(wmHeight < wmWidth){
			mAViewHeight = wmHeight;
			mAViewWidth = wmWidth;
			ip116_live_top_rlt.setVisibility(View.GONE);
			//设置固定宽高比
			LayoutParams video_rlt_params= (LayoutParams) video_rlt.getLayoutParams(); 
			video_rlt_params.height = mAViewHeight;
			video_rlt_params.width = mAViewWidth;
			// Passing 0 as the anchor removes the rule, so the landscape layout can centre
			// vertically instead of sticking to the top.
			video_rlt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			video_rlt_params.addRule(RelativeLayout.CENTER_VERTICAL);
			video_rlt.setLayoutParams(video_rlt_params);
			
			LayoutParams fullvideo_rlt_params= (LayoutParams) fullvideo_rlt.getLayoutParams(); 
			fullvideo_rlt_params.height = wmHeight;
			fullvideo_rlt_params.width = wmWidth;
			fullvideo_rlt.setLayoutParams(fullvideo_rlt_params);
			
			ip116_live_botoom_bg_v.setVisibility(View.VISIBLE);
			
			LayoutParams pic_rlt_params= (LayoutParams) pic_rlt.getLayoutParams(); 
			pic_rlt_params.leftMargin = 0;
			pic_rlt_params.rightMargin = 0;
			pic_rlt_params.height = wmHeight;
			pic_rlt_params.width = wmWidth;
			pic_rlt.setLayoutParams(pic_rlt_params);
			
			//设置之前效果
			set_imgv.setVisibility(View.GONE);
			ip116s_setting_rl.setVisibility(View.GONE);
			
			LayoutParams rec_rlt_params = (LayoutParams) rec_rlt.getLayoutParams();
			rec_rlt_params.topMargin = SystemUtility.dip2px(mContext, 42.0f);
			rec_rlt_params.leftMargin = SystemUtility.dip2px(mContext, 20.0f);
			rec_rlt.setLayoutParams(rec_rlt_params);
			
			LayoutParams rlLayoutParams = (LayoutParams) logo_rlt.getLayoutParams();
			rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlLayoutParams.topMargin = 49;
			rlLayoutParams.rightMargin = 49;
			rlLayoutParams.height = 50;
			rlLayoutParams.width = 350;
			logo_rlt.setLayoutParams(rlLayoutParams);
			
			// The hold-to-talk hint is indented by a fifth of the screen width, for example 384 px
			// on a 1920 px wide landscape screen.
			int delWidth = wmWidth/5;
			LayoutParams hold_talk_layparam = (LayoutParams) hold_to_talk_tv.getLayoutParams();
			hold_talk_layparam.setMargins(delWidth, 0, 0, 0);
			hold_to_talk_tv.setLayoutParams(hold_talk_layparam);
		}else{
			mAViewHeight = wmWidth*720/1280+300;
			mAViewWidth = wmWidth;
			//设置之前的iamgev可见
			set_imgv.setVisibility(View.VISIBLE);
			ip116s_setting_rl.setVisibility(View.VISIBLE);
			ip116_live_top_rlt.setVisibility(View.VISIBLE);
			
			LayoutParams ip116s_setting_rl_params = (LayoutParams) ip116s_setting_rl.getLayoutParams(); 
			ip116s_setting_rl_params.setMargins(0, mAViewHeight-300, 0, 0);
			ip116s_setting_rl.setLayoutParams(ip116s_setting_rl_params);
			
			LayoutParams video_rlt_params= (LayoutParams) video_rlt.getLayoutParams(); 
			video_rlt_params.height = mAViewHeight;
			video_rlt_params.width = wmWidth;
			video_rlt_params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			video_rlt_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			video_rlt.setLayoutParams(video_rlt_params);
			
			LayoutParams fullvideo_rlt_params= (LayoutParams) fullvideo_rlt.getLayoutParams(); 
			fullvideo_rlt_params.height = mAViewHeight-300;
			fullvideo_rlt_params.width = mAViewWidth;
			fullvideo_rlt.setLayoutParams(fullvideo_rlt_params);
			
			ip116_live_botoom_bg_v.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams layParams = (LayoutParams) pic_rlt.getLayoutParams();
			layParams.leftMargin = 80;
			layParams.rightMargin = 80;
			layParams.height =  mAViewHeight-330;
			layParams.width = mAViewWidth;
			pic_rlt.setLayoutParams(layParams);
			
			LayoutParams rec_rlt_params = (LayoutParams) rec_rlt.getLayoutParams();
			rec_rlt_params.topMargin = 40;
			rec_rlt_params.leftMargin = 2;
			rec_rlt.setLayoutParams(rec_rlt_params);
			
			RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) logo_rlt.getLayoutParams();
			rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlLayoutParams.topMargin = 28;
			rlLayoutParams.rightMargin = 30;
			rlLayoutParams.height = 32;
			rlLayoutParams.width = 248;
			logo_rlt.setLayoutParams(rlLayoutParams);
			
			RelativeLayout.LayoutParams hold_talk_layparam = (LayoutParams) hold_to_talk_tv.getLayoutParams();
			hold_talk_layparam.setMargins(SystemUtility.dip2px(mContext, 25), 0, 0, 0);
			hold_to_talk_tv.setLayoutParams(hold_talk_layparam);
		}
		if(isPlay){
			botoom_rlt.setVisibility(View.VISIBLE);
		}else{
			botoom_rlt.setVisibility(View.GONE);
		}
		
		//在进入的时候，如果是私密模式，则虚拟页面布局,让提示部分居中
		Account account = accountsList.get(m_position);
		if(account != null){
			String gid = account.getGid();
			String priv_mode = mMemoryCache.get(gid+"priv_mode");
			if("1".equals(priv_mode)){
				ip116_live_botoom_bg_v.setVisibility(View.GONE);
				botoom_rlt.setVisibility(View.GONE);
				isChangeLayoutPivMode = true;
			}else{
				isChangeLayoutPivMode =false;
			}
		}
	}

	
	/**
	 * 0 hides the spinner and the still preview so the GL video shows through, and shows the logo.
	 * Any other value shows the spinner only.
	 */
	private void updatePlayView(int statu) {
		View primaryItem = ip116Adpter.getPrimaryItem();
		if(primaryItem == null){  return; }
		ProgressBar buffing_pBar = (ProgressBar) primaryItem.findViewById(R.id.ip116s_video_buffing_pBar);
		if (statu == 0) {
			ImageView live_pic_imgb = (ImageView) primaryItem.findViewById(R.id.ip116s_live_pic_imgb);
			buffing_pBar.setVisibility(View.GONE);
			live_pic_imgb.setVisibility(View.GONE);
			ImageView logo_rlt = (ImageView) primaryItem.findViewById(R.id.ip116s_video_logo_rlt);
			logo_rlt.setVisibility(View.VISIBLE);
		} else{
			buffing_pBar.setVisibility(View.VISIBLE);
		}  
	}

	/**
	 * Builds one page per account on demand, and each page's listeners close over its own
	 * position. The flags below live on the adapter, so every page it built shares them until a
	 * rebuild replaces it.
	 */
	private class NumberDayAdapter extends VerticalPagerAdapter {
		private Context mContext;
		protected boolean isPlayStatus=false;
		protected boolean isClosed=false;
		protected boolean audioIsClick=false;//判断声音是否为开的状态
		private byte[] lock = new byte[]{};
		private byte[] lockShoot = new byte[100];
		protected boolean isLongPressMode=false;
		private int mChildCount;
		private long downClickTime=0;
		private long upClickTime=0;
		private boolean isCheak=false;
		
		
		public NumberDayAdapter(Context context) {
			mContext = context;
		}
		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return accountsList.size();
		}

		@Override
		public View getPrimaryItem() {
			return super.getPrimaryItem();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Finds the page by id, because instantiateItem sets each page's id to its position.
			View view = container.findViewById(position);
			container.removeView(view);
		}
		private void startLoadingAnim(ImageView iv) {
			// The image must hold an AnimationDrawable; the cast fails for any other drawable.
			AnimationDrawable mAnim = (AnimationDrawable) iv.getDrawable();
			mAnim.start();
		}

		private void stopLoadingAnim(ImageView iv) {
			AnimationDrawable mAnim = (AnimationDrawable) iv.getDrawable();
			mAnim.stop();
		}
		/**
		 * Inflates and wires one page. The position indexes accountsList, so the list must not
		 * change size without the adapter being rebuilt in updateViewPage.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			String iopId = accountsList.get(position).getGid();

			int screenHeight = IP116sRealtimeViewFragment.this.view.getHeight();
			if(screenHeight > 100){
				Height = screenHeight;
			}
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.ip116s_frag_video, null);
			LinearLayout ip116_live  = (LinearLayout) view.findViewById(R.id.ip116_live);
			LinearLayout camera_add_llt = (LinearLayout) view.findViewById(R.id.ip116_no_camera_add_llt);
			ImageView add_imgv = (ImageView) view.findViewById(R.id.ip116_camera_add_imgv);
			RelativeLayout ip116_live_top_rlt = (RelativeLayout) view.findViewById(R.id.ip116_live_top_rlt);
			RelativeLayout botoom_rlt = (RelativeLayout) view.findViewById(R.id.ip116_live_botoom_rlt);
			RelativeLayout video_rlt = (RelativeLayout) view.findViewById(R.id.ip116s_video_rlt);
			RelativeLayout pic_rlt = (RelativeLayout) view.findViewById(R.id.ip116s_video_pic_rlt);
			ImageView set_imgv=(ImageView) view.findViewById(R.id.ip116s_video_set_imgv);
			ImageView live_pic_imgb = (ImageView) view.findViewById(R.id.ip116s_live_pic_imgb);
			LinearLayout video_ctrl_llt = (LinearLayout) view.findViewById(R.id.ip116s_video_page_llt);
			GLSurfaceView glsurface_gl = (GLSurfaceView) view.findViewById(R.id.ip116s_video_glsurface_gl) ;
			ImageView play_imgb = (ImageView) view.findViewById(R.id.ip116s_video_play_imgb);
			TextView rectiming_tv=(TextView) view.findViewById(R.id.ip116s_video_rectiming_tv);
			ProgressBar buffing_pBar = (ProgressBar) view.findViewById(R.id.ip116s_video_buffing_pBar);
			ImageView talk_loading = (ImageView) view.findViewById(R.id.ip116s_talk_loading);
			ImageView logo_rlt = (ImageView) view.findViewById(R.id.ip116s_video_logo_rlt);
			ImageView mic_imgv = (ImageView) view.findViewById(R.id.ip116s_video_mic_imgv);
			ImageView audio_imgv = (ImageView) view.findViewById(R.id.ip116s_video_audio_imgv);
			ImageView snapshot_imgv = (ImageView) view.findViewById(R.id.ip116s_video_snapshot_imgv);
			ImageView record_imgv = (ImageView) view.findViewById(R.id.ip116s_video_record_imgv);
			final RelativeLayout fullvideo_rlt=(RelativeLayout) view.findViewById(R.id.ip116s_video_fullvideo_rlt);
			final LinearLayout rec_rlt = (LinearLayout) view.findViewById(R.id.ip116s_video_rec_rlt);
			TextView scale_tv = (TextView) view.findViewById(R.id.ip116s_video_scale_tv);
			TextView hintTv = (TextView) view.findViewById(R.id.ip116s_video_hint_tv);
			TextView hint_tv_0 = (TextView) view.findViewById(R.id.ip116s_video_hint_tv_0);
			View clickback_v = view.findViewById(R.id.ip116s_video_clickback_v);
			RelativeLayout priv_name_rlt = (RelativeLayout) view.findViewById(R.id.ip116_live_priv_name_rlt);
			final SwitchButton priv_sbtn = (SwitchButton) view.findViewById(R.id.ip116_live_priv_sbtn);
			TextView name_tv = (TextView) view.findViewById(R.id.ip116_live_name_tv);
			View line = view.findViewById(R.id.ip116s_line_view1);
			View line0 = view.findViewById(R.id.ip116s_line_view2);
			View line2 = view.findViewById(R.id.ip116s_line_view3);
			View line4 = view.findViewById(R.id.ip116s_line_view5);
			View line5 = view.findViewById(R.id.ip116s_line_view6);
			ImageView ip116s_video_icon_imgv = (ImageView) view.findViewById(R.id.ip116s_video_icon_imgv);
			TextView hold_to_talk_tv = (TextView) view.findViewById(R.id.ip116_hold_to_talk_tv);
			ImageView share_iv= (ImageView) view.findViewById(R.id.share_iv);
			
			// Binds this page's GL surface to the device gid in the native layer before anything
			// plays on it.
			NativeAgent.getInstance().initDevicesABView(iopId, glsurface_gl);
			Account account = accountsList.get(position);
			// Building a page sets the cached device id to this page's gid; onPageSelected and the
			// play tap set it again for the page actually in use.
			MainApplication.mApp.getCache().setIP116DeviceId(iopId);
			if (account != null) {
				if (account.getAuth() != 0) {
					share_iv.setVisibility(View.VISIBLE);
				}else{
					share_iv.setVisibility(View.GONE);
				}
			}
			
			// The gid "addCamera" turns the page into an add-camera panel instead of a live view.
			if(iopId != null && iopId.equals("addCamera")){
				ip116_live.setVisibility(View.GONE);
				camera_add_llt.setVisibility(View.VISIBLE);
			}else{
				ip116_live.setVisibility(View.VISIBLE);
				camera_add_llt.setVisibility(View.GONE);
			}
			
			// The first page shows the top line and icon. The last page drops its final separator;
			// every other page keeps both bottom lines.
			if(position == 0){
				line.setVisibility(View.GONE);
				line0.setVisibility(View.VISIBLE);
				ip116s_video_icon_imgv.setVisibility(View.VISIBLE);
			}else{
				line.setVisibility(View.VISIBLE);
				line0.setVisibility(View.GONE);
				ip116s_video_icon_imgv.setVisibility(View.GONE);
			}
			if(position == accountsList.size() -1 ){
				line5.setVisibility(View.GONE);
				line4.setVisibility(View.VISIBLE);
			}else{
				
				line4.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
			}
			String nickName = account.getNickName();
			name_tv.setText(TextUtils.isEmpty(nickName) ?  getResources().getString(R.string.ip116_name) : nickName);
	
			String priv_mode = mMemoryCache.get(iopId+"priv_mode");
			String path = SystemUtility.getIP116sSnapshotPath(iopId,"live.png");
			File file = new File(path);
			if(file.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if(bitmap != null){
					pic_rlt.setBackground(new BitmapDrawable(bitmap));
					live_pic_imgb.setBackground(new BitmapDrawable(bitmap));
				}else{
					pic_rlt.setBackgroundColor(getResources().getColor(R.color.black));
					live_pic_imgb.setBackgroundColor(getResources().getColor(R.color.black));
				}
			}else{
				pic_rlt.setBackgroundColor(getResources().getColor(R.color.black));
				live_pic_imgb.setBackgroundColor(getResources().getColor(R.color.black));
			}
			
			if(priv_mode != null){
				if(priv_mode.equals("0")){
					priv_sbtn.setChecked(true);
					hintTv.setVisibility(View.GONE);
					play_imgb.setVisibility(View.VISIBLE);
				}else if(priv_mode.equals("1")){
					priv_sbtn.setChecked(false);
					hintTv.setVisibility(View.VISIBLE);
					play_imgb.setVisibility(View.GONE);
				}
			}
			
			// Runs after the privacy check so the hint already carries the start time when it
			// becomes visible.
			modifyPrivacyModeText(iopId, hintTv);

			final TextView hint_tv = hintTv;
			// Runs 800 ms after the mic goes down, so only a hold starts talk. It mutes playback,
			// starts the audio uplink, shows the loading animation and sets isLongPressMode so the
			// release knows to end talk.
			final Runnable two_way_speaker = new Runnable() {
				
				@Override
				public void run() {
					// 对讲按钮
					isLongPressMode=true;
					audioIsClick=true;
					audio_imgv.setImageResource(R.drawable.ip116_btn_sound_off);
					talk_loading.setVisibility(View.VISIBLE);
					startLoadingAnim(talk_loading);
					//对讲
					NativeAgent.getInstance().setAudioMute(1);
					NativeAgent.getInstance().onStartAudio();
					hold_to_talk_tv.setVisibility(View.GONE);
				}
			};

			final Runnable hide_hold_talk = new Runnable() {
				@Override
				public void run() {
					hold_to_talk_tv.setVisibility(View.GONE);
				}
			};

			// Down schedules talk after 800 ms, and up or cancel removes it. A press shorter than
			// 180 ms shows the hold-to-talk hint for 1200 ms. If talk started, release sends
			// STOP_MIC after 500 ms. For example, a 100 ms tap only shows the hint, while a 1 s
			// hold starts talk at 800 ms and ends it 500 ms after release.
			OnTouchListener mMicOnTouchListtener=new OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// Returning false leaves the touch unconsumed while nothing is playing.
					if(!isPlayStatus){
						return false;
					}
					if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						//按下mic键，改变状态为按下状态
						downClickTime=System.currentTimeMillis();
						handler.postDelayed(two_way_speaker, 800);
							mic_imgv.setImageResource(R.drawable.ip116_btn_mic_pre);
					} else if ((arg1.getAction() == MotionEvent.ACTION_UP)|| (arg1.getAction() == MotionEvent.ACTION_CANCEL)) {
						
						upClickTime=System.currentTimeMillis();
						LOG.e("downclick..."+downClickTime+"...upclick == "+upClickTime);
						if(upClickTime-downClickTime < 180){
							hold_to_talk_tv.setVisibility(View.VISIBLE);
							handler.removeCallbacks(hide_hold_talk);
							handler.postDelayed(hide_hold_talk, 1200);
						}
						handler.removeCallbacks(two_way_speaker);
						if (isLongPressMode) {
							// 长按要关闭掉
							isLongPressMode=false;
							handler.sendEmptyMessageDelayed(STOP_MIC, 500);
							// Marks sound as on, matching STOP_MIC's unmute, so the next speaker
							// tap mutes.
							audioIsClick=true;
							audio_imgv.setImageResource(R.drawable.ip116_btn_sound_on);
					}
						mic_imgv.setImageResource(R.drawable.ip116_btn_mic_nor);
						talk_loading.setVisibility(View.GONE);
						stopLoadingAnim(talk_loading);
						
					}
					return true;
				}
			};

			// audioIsClick true means sound is on, so a tap mutes and flips the flag, and the next
			// tap unmutes. Taps are ignored until the player reports buffering 0.
			OnClickListener mAudioOnClickListtener=new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isPlaying){
						return;
					}
					if (!isPlayStatus) {
						return;
					}
					if (audioIsClick) {
						audio_imgv.setImageResource(R.drawable.ip116_btn_sound_off);
						//关闭声音
						NativeAgent.getInstance().setAudioMute(1);
					} else {
						audio_imgv.setImageResource(R.drawable.ip116_btn_sound_on);
						//打开声音
						NativeAgent.getInstance().setAudioMute(0);
					}
					audioIsClick = !audioIsClick;
				}
			};

			// Saves a PNG named from PIC_FILE_NAME plus a yyyyMMdd_HHmmss stamp on a background
			// thread, then fades a white flash from 0.3 to 0 alpha over 300 ms and plays the
			// shutter sound.
			OnClickListener mSnapshotOnClickListtener=new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isPlaying){
						return;
					}
					if (!isPlayStatus || isClosed) {
						return;
					}
					if(isPlayStatus){
						synchronized(lockShoot){
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Locale.US keeps the digits in the file name ASCII whatever
									// language the device uses.
									SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
									String timestamp=simpleDateFormat.format(new Date());
									String filename=SystemUtility.PIC_FILE_NAME+timestamp+".png";
									String path = SystemUtility.getIP116sSnapshotPath(accountsList.get(position).getGid());
									NativeAgent.getInstance().snapshot(path,filename);
								}
							}).start();
						}
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(clickback_v, "alpha", 0.3f,0f);
						objectAnimator.setDuration(300);
						objectAnimator.start();
						playShutterSound();
					}
				}
			};
			
			// The first tap saves a thumbnail, starts native saving under the same stamp and
			// starts a timer that updates the elapsed label every 1000 ms. The second tap stops
			// saving and deletes clips under four ticks. While isClosed is set, a tap only ends a
			// recording.
			final OnClickListener rec_listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isPlaying){
						return;
					}
					if(!isPlayStatus){
						return;
					}
					
					if(isClosed){//关闭  时，删除视频
						if(recordDate!=null && recordNum < 4){
							//删除短于3s的视频
							String path = SystemUtility.getIP116sRecordPath(accountsList.get(position).getGid(),SystemUtility.VIDEO_FILE_NAME+recordDate+".mp4");
							SystemUtility.deleteFile(new File(path));
							String png_path = SystemUtility.getIP116sRecordPath(accountsList.get(position).getGid(),SystemUtility.VIDEO_FILE_NAME+recordDate+".png");
							SystemUtility.deleteFile(new File(png_path));
						}
						if(isStartRecord){
							record_imgv.setImageResource(R.drawable.ip116_btn_video_nor); 
							if(timer!=null){
								timer.cancel();
							}
							rec_rlt.setVisibility(View.GONE);
							isStartRecord = false;
							NativeAgent.getInstance().stopSave();
						}
						return;
					}
					synchronized(lock){
						if(!isStartRecord){
							SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
							recordDate=simpleDateFormat.format(new Date());
							String video_path = SystemUtility.getIP116sRecordPath(accountsList.get(position).getGid());
							String pic_path_name = SystemUtility.VIDEO_FILE_NAME+recordDate+".png";
							NativeAgent.getInstance().snapshot(video_path, pic_path_name);
							
							String video_path_name = SystemUtility.VIDEO_FILE_NAME+recordDate+".mp4";
							recordNum = 0;
							NativeAgent.getInstance().startSave(video_path, video_path_name);
							isStartRecord = true;
							record_imgv.setImageResource(R.drawable.ip116_btn_video_pre); 
							rectiming_tv.setVisibility(View.VISIBLE);
							// A daemon timer does not keep the process alive. It is cancelled by
							// the second tap, by onStop and by the isClosed branch.
							timer = new Timer(true);
							
							timer.schedule(new TimerTask() {
								

								@Override
								public void run() {
								// Ticks can arrive after the fragment is detached, when
								// getActivity returns null.
								if(getActivity() == null){
									return;
								}
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if(isStartRecord){
												// The label is formatted before the increment, so
												// the first tick at 0 ms shows recordNum 0.
												String timecount=MyUtil.num2time(recordNum);
												recordNum++;
												LOG.e("recordNum ======================= "+recordNum);
												rectiming_tv.setText(timecount);
											}
										}
									});
								}
							}, 0, 1000);
							 rec_rlt.setVisibility(View.VISIBLE);
						}else{
							rec_rlt.setVisibility(View.GONE);
							record_imgv.setImageResource(R.drawable.ip116_btn_video_nor); 
							timer.cancel();
							isStartRecord = false;
							NativeAgent.getInstance().stopSave();
							if(recordDate!=null && recordNum < 4){
								//删除短于3s的视频
								String path = SystemUtility.getIP116sRecordPath(iopId,SystemUtility.VIDEO_FILE_NAME+recordDate+".mp4");
								SystemUtility.deleteFile(new File(path));
								String png_path = SystemUtility.getIP116sRecordPath(iopId,SystemUtility.VIDEO_FILE_NAME+recordDate+".png");
								SystemUtility.deleteFile(new File(png_path));
							}
						}
					}
				}
			};
			
			mic_imgv.setOnTouchListener(mMicOnTouchListtener);
			audio_imgv.setOnClickListener(mAudioOnClickListtener);
			snapshot_imgv.setOnClickListener(mSnapshotOnClickListtener);
			record_imgv.setOnClickListener(rec_listener);
					
			// The checks run in order: an offline account returns, and an expired share shows the
			// limit dialog. Otherwise the page switches to the video layout, any earlier session
			// is disconnected, and START_PLAY connects 1000 ms later. Snapshot stays disabled
			// until the player reports buffering 0.
			play_imgb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					snapshot_imgv.setEnabled(false);
					
					Account account = accountsList.get(position);
					if(account != null && account.getOnline() != 1){
						return;
					}
					if(account!=null && !DateUtils.myChecAuthDate(account)) {
						showShareLimitDialog();
						return;
					}
					deviceid = account.getGid();
					isBottomBarHidden = false;
					isPlay = true;
					mApp.getCache().setIP116DeviceId(deviceid);
					fullvideo_rlt.setVisibility(View.VISIBLE);
					pic_rlt.setVisibility(View.GONE);
					video_ctrl_llt.setVisibility(View.VISIBLE);
					buffing_pBar.setVisibility(View.VISIBLE);
					botoom_rlt.setVisibility(View.VISIBLE);
					live_pic_imgb.setVisibility(View.VISIBLE);
					// These fields now point at this page's views, so onTouch's bar toggle and
					// zoom label act on the page that plays.
					m_botoom_rlt = botoom_rlt;
					m_Scale_tv = scale_tv;
					isPlayStatus=true;
					isClosed=false;
					audioIsClick=false;
					NativeAgent.getInstance().onDisConnect();
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					handler.sendEmptyMessageDelayed(START_PLAY, 1000);
					// A cached firmware version starts an update check only for owner accounts
					// (auth 0) and only when it is longer than one character. "FAIL" in any letter
					// case, or an empty value, counts as no version.
					String fw = mApp.getMemoryCache().get(deviceid + "fw_version");
					if(fw==null||fw.equalsIgnoreCase("FAIL")){
						fw=null;
					}else{
						if(fw.length()==0){
							fw=null;
						}
					}
					if(fw!=null&&fw.length()>1){
						if(account!=null&&account.getAuth()==0){
							getLatestfw(deviceid,fw);
						}
					}
				}
			});
			
			if (account != null  ) {
				if(account.getAuth() == 2){
					priv_sbtn.setVisibility(View.GONE);
				}else{
					priv_sbtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Unchecked means privacy-on was requested. The switch is put back to checked at once
			// and play is blocked, then a dialog decides the outcome; while recording, an info
			// dialog appears instead. Checked sends privacy off and hides both hints.
			priv_sbtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Account account = accountsList.get(position);
					
					if(account != null){
						deviceid = account.getGid();
						mApp.getCache().setIP116DeviceId(deviceid);
					}
					
					if (!isChecked) {
						play_imgb.setClickable(false);
						priv_sbtn.setChecked(true);
						if(isStartRecord){
							showRecordingPrivacyDialog();
						}else{
							
							privacyVideo(priv_sbtn,play_imgb);
						}
					} else {
						play_imgb.setClickable(true);
						sendSetPrivMode_H(0);
						isClosed=false;
						//设置   为开的
						hint_tv.setVisibility(View.GONE);
						hint_tv_0.setVisibility(View.GONE);
					}
				}
			});
			
			// Offline accounts and shared accounts (auth 2) open IP116sSettingShareFragment, and
			// others open IP116sSettingFragment, each on the back stack. Only the online paths
			// then lock the screen to portrait; the offline path returns first.
			set_imgv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Account account = accountsList.get(position);
					if(account == null ){
						return;
					}
					FragmentTransaction ftt=ftm.beginTransaction();
					String device_id = account.getGid();
					MainApplication.mApp.getCache().setIP116DeviceId(device_id);
					if(account != null && account.getOnline() != 1){
							ftt.replace(R.id.content_frame, new IP116sSettingShareFragment());
							ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ftt.addToBackStack(null);
							ftt.commit();
							
							return;
					}
					
					if( account.getAuth()!=2 ){
						Fragment fragment=new IP116sSettingFragment();
						ftt.replace(R.id.content_frame, fragment);
						ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ftt.addToBackStack(null);
						ftt.commit();
					}else{
						ftt.replace(R.id.content_frame, new IP116sSettingShareFragment());
						ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ftt.addToBackStack(null);
						ftt.commit();
					}
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});
			
			fullvideo_rlt.setOnTouchListener(IP116sRealtimeViewFragment.this);
			// initPlayView sizes the new page. Its id is set to the position for destroyItem, and
			// it is stored under the position string for updateView.
			initPlayView(view);
			view.setId(position);
			container.addView(view);
			deviceViewMap.put(position+"", view);
			return view;
		}
		
		class ViewHolder
		{
			public LinearLayout ip116_live_item;
			public LinearLayout ip116_live;
			public LinearLayout camera_add_llt;
			public ImageView add_imgv;
			public RelativeLayout ip116_live_top_rlt;
			private RelativeLayout video_rlt;
			private RelativeLayout fullvideo_rlt;
			public GLRenderer mLRenderer;
			private ImageView set_imgv;
			private RelativeLayout pic_rlt;
			private ImageView live_pic_imgb;
			private GLSurfaceView glsurface_gl;
			private ImageView play_imgb;
			private TextView rectiming_tv;
			private ProgressBar buffing_pBar;
			private ProgressBar talk_loading;
			private RelativeLayout logo_rlt;
			private ImageView mic_imgv;
			private ImageView audio_imgv;
			private ImageView snapshot_imgv;
			private RelativeLayout botoom_rlt;
			private ImageView record_imgv;
			private LinearLayout rec_rlt;
			private LinearLayout video_ctrl_llt;
			private TextView scale_tv;
			private TextView hint_tv;
			private RelativeLayout scale_rlt;
			private View clickback_v;
			private RelativeLayout priv_name_rlt;
			private SwitchButton priv_sbtn;
			private TextView name_tv;
			private View line;
			private View line0;
			private View line4;
			private View line5;
			private ImageView ip116s_video_icon_imgv;
		}
	}

	/**
	 * The detector sees every event first but never consumes one, since all its callbacks return
	 * false, so the switch below always runs. getAction() is not masked, so second-pointer events
	 * arrive as ACTION_POINTER_2_DOWN and ACTION_POINTER_2_UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(detector.onTouchEvent(event)){
			return true;
		}
		int action=event.getAction();
		float x = 0;
		float y = 0;
		for(int i=0; i<event.getPointerCount(); i++) {
			x = event.getX(i);
			y = event.getY(i);
		}
			
		if(event.getPointerCount() < 2) {
			zoom_picture=false;
		}else{
			zoom_picture=true;
			isOneFingerMove = false;
		}
		
		switch(action){
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			//缩放视频下时间默认为0
			if(event.getPointerCount() == 1){
				mTempY = translationY;
				mTempX = translationX;
			}
			// While playing, paging and pull-to-refresh are turned off so a drag pans the video
			// instead of flipping cameras.
			if (isPlay) {
				// vppage禁用
				mPullToRefreshView.setEnabled(false);
				
				vvpage.setPagingEnabled(false);
			}
			
			break;
		case MotionEvent.ACTION_UP:
			//vppage启用
			if(!isCrossScreen){
				vvpage.setPagingEnabled(true);
				if(m_position == 0 ){
					mPullToRefreshView.setEnabled(true);
				}
			}
			tapCount++;
			if(tapCount == 1){
				firClick=System.currentTimeMillis();//记录第一次点击时间  
	        }else if(tapCount==2){
	            secClick=System.currentTimeMillis();//记录第二次点击时间  
	            //判断俩次点击的时间间隔
	            if(secClick - firClick < 500 && !isOneFingerMove){
	            	//水平居中，归一化
	            	currentRatio = 1.f;
	            	translationX = 0;
	            	translationY = 0;
	            	if(NativeAgent.getInstance().mGLRenderer != null){
						NativeAgent.getInstance().mGLRenderer.zoom(currentRatio, translationX, translationY);
	            	}
	            	m_Scale_tv.setText("1x");
					m_Scale_tv.setVisibility(View.GONE);
	            }
	            tapCount=0;
	            firClick=0;
	            secClick=0;
	        }
			// A single finger lifted within 300 ms of its down counts as a tap. In landscape this
			// toggles the bottom control bar, but not while the privacy-mode layout is active
			// (isChangeLayoutPivMode). isBottomBarHidden starts false after each rotation to landscape, so
			// the first tap hides the bar.
			if(System.currentTimeMillis() - touchDownTime < 300 && !zoom_picture) {
				if(isCrossScreen && m_botoom_rlt != null) {
					if(!isChangeLayoutPivMode){
						if (isBottomBarHidden) {
							m_botoom_rlt.setVisibility(View.VISIBLE);
						} else {
							m_botoom_rlt.setVisibility(View.GONE);
						}
						isBottomBarHidden = !isBottomBarHidden;
					}
				}
			}
			if(event.getPointerCount() == 1){
				isOneFingerMove = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		// Sets the starting distance when the second finger lands, so the first move is compared
		// against it.
		case MotionEvent.ACTION_POINTER_2_DOWN:
			zoomDis = getDistance(event);
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			break;
		// Distance changes within ±5 px change nothing, but zoomDis still takes the new value, so
		// a pinch slower than 5 px per event never zooms. Each step beyond that scales the ratio
		// by 2%.
		case MotionEvent.ACTION_MOVE:
			if(event.getPointerCount() == 1){
				isOneFingerMove = true;
			}else{
				isOneFingerMove = false;
			}
			if(zoom_picture && isPlay) {
				int newDis = getDistance(event);
				if(newDis - zoomDis < -5) {
					if(currentRatio >= 1.f){
						currentRatio *= 0.98f;
						// The label takes the first three characters of the ratio (four from 10 on) and drops a
						// trailing ".0". For example, 1.0404 becomes "1.0" and then "1x", and 1.5
						// stays "1.5". Each move step scales by 2%. Shrinking below 1 is pushed
						// straight back to 1 and the label is hidden.
						String curr_per=(currentRatio+"").substring(0,currentRatio<10?3:4);
						if(curr_per.substring(2,3).equals("0")){
							curr_per=curr_per.substring(0,1);
						}
						m_Scale_tv.setText(curr_per+"x");
						m_Scale_tv.setVisibility(View.VISIBLE);
						zoomLive(currentRatio, 0, 0);
						if(currentRatio < 1.f){
							currentRatio = 1.f;
							m_Scale_tv.setText("1x");
							zoomLive(currentRatio,0,0);
							m_Scale_tv.setVisibility(View.GONE);
						}
					}else {
						currentRatio = 1.f;
						m_Scale_tv.setText("1x");
						m_Scale_tv.setVisibility(View.GONE);
					}
				} else if(newDis - zoomDis > 5 ){
					if(currentRatio < SCALE_MAX){
						currentRatio *= 1.02f;
						String curr_per=(currentRatio+"").substring(0,currentRatio<10?3:4);
						if(curr_per.substring(2,3).equals("0")){
							curr_per=curr_per.substring(0,1);
						}
						zoomLive(currentRatio, 0, 0);
						m_Scale_tv.setText(curr_per+"x");
						m_Scale_tv.setVisibility(View.VISIBLE);
					}
				}
				zoomDis = newDis;
			}
			// Once back at ratio 1 in portrait, paging works again even while the finger is still
			// down.
			if(currentRatio <= 1.0f  && !isCrossScreen){
				// vppage启用
				vvpage.setPagingEnabled(true);
				if(m_position == 0 ){
					mPullToRefreshView.setEnabled(true);
				}
			}
			break;
		default:
			LOG.w("Unknown action "+action);
		}
		return true;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Panning needs all of these: video playing, a one-finger move (isOneFingerMove), no pinch in
		// progress, and a ratio above 1. Returning false leaves the event unconsumed, so onTouch
		// goes on with its own handling.
		if(!isPlay || zoom_picture || !isOneFingerMove || currentRatio <= 1.0f ) {return false;}
		// Upward drags give a positive dragY and rightward drags a positive dragX. With width 1080
		// and ratio 2, a 270 px rightward drag gives translationX = 0 + 270 / 1080 × 2 = 0.5,
		// inside the limit of ±1.
		float dragY = (e1.getY() - e2.getY());
		float dragX = (e2.getX() -e1.getX());
		translationY = mTempY + dragY / mAViewHeight*2;
		translationX = mTempX + dragX / mAViewWidth*2;
		// 平移范围限制在 ±(放大倍数-1) 之内
		maxTranslationX = currentRatio - 1.0f;
		maxTranslationY = currentRatio - 1.0f;
		if(translationX > maxTranslationX){
			translationX = maxTranslationX;
		}
		if(translationX < -maxTranslationX){
			translationX = -maxTranslationX;
		}
		if(translationY > maxTranslationY){
			translationY = maxTranslationY;
		}
		if(translationY < -maxTranslationY){
			translationY = -maxTranslationY;
		}
		zoomLive(currentRatio, translationX, translationY);
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Distance in pixels between the first two pointers, with each axis difference truncated to
	 * int first. Returns 0 when the event has no second pointer index.
	 */
	private int getDistance(MotionEvent event)   
    {   
		try {
		    int x = (int)(event.getX(0) - event.getX(1));   
		    int y = (int)(event.getY(0) - event.getY(1));   
		    return (int)Math.sqrt(x * x + y * y);  
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
    }  
	
	/**
	 * Checks that the instance renderer exists, then applies the zoom through the static
	 * DeviecesGLRenderer.zoom.
	 */
	private void zoomLive(final float ratio, final float x, final float y) {
		if(NativeAgent.getInstance().mGLRenderer != null){
			DeviecesGLRenderer.zoom(ratio , x, y);
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMedia();
		EventBusFactory.getInstance().unregister(this);
	}

	@Override
	public void onEvent(EventMessage event) {
	}
	
	/**
	 * Two back presses within 1000 ms send the task to the background, while a single press only
	 * records the time; both branches return true.
	 */
	@Override
	public boolean onBack() {
		long curr_clicktime=System.currentTimeMillis();
		if(curr_clicktime-lastClickBack > 1000){
			lastClickBack=curr_clicktime;
			return true;
		}else{
			getActivity().moveTaskToBack(true);
			return true;
		}
	}
	
	/**
	 * Fetches firmware info over HTTPS with the app's socket factory and reads fwVer, summary,
	 * forceUpdate and url from mcuFW. When version, url and forceUpdate are present and the device
	 * version compares older, "1" shows the forced dialog. Otherwise an optional dialog appears,
	 * once per device id while it stays in MainApplication.mAuthDeviceUpdateList.
	 */
	public void getLatestfw(final String deviceId,final String  currentViersion) {
		String fn_info = SystemUtility.getfwInfo(deviceId, currentViersion);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(SystemUtility.getMySSLSocketFactory());
        client.get(fn_info,new AsyncHttpResponseHandler() {
			
            @Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String response=new String(responseBody);
					try {
						String latest_version = null;
						String summary = "";
						String fw_must_update = null;
						String latest_url = null;
						JSONObject json = new JSONObject(response);
						// getString returns the nested object's text, which is parsed again. A
						// missing mcuFW throws JSONException, which ends the check without a
						// dialog.
						String 	category =json.getString("mcuFW");
						JSONObject categoryObject = new JSONObject(category);
						Iterator<String> sIterator = categoryObject.keys();
						while (sIterator.hasNext()) {
							String key = sIterator.next();
							if (key.equals("fwVer")) { // fw version
								latest_version = categoryObject.getString(key);
							} else if (key.equals("summary")) { // fw summary
								summary = categoryObject.getString(key);
							} else if (key.equals("forceUpdate")) { // "1" 强制更新
								fw_must_update = categoryObject.getString(key);
							} else if (key.equals("url")) { // fw url
								latest_url = categoryObject.getString(key);
							}

						}
						
						// Takes the text between the first '-' and the first 't'. For example,
						// "ab-1.0.5t2" has '-' at 2 and 't' at 8, giving substring(3, 8) =
						// "1.0.5"; without both characters the full string is compared.
						String base_version = currentViersion;
						if(currentViersion != null && currentViersion.contains("-")&&currentViersion.contains("t")){
							int start = currentViersion.indexOf("-");
							int end = currentViersion.indexOf("t");
							if(start !=-1 && end !=-1){
								base_version = currentViersion.substring(start+1,end);
							}
						}
						if (latest_version != null && latest_url != null && base_version != null && fw_must_update != null) {
							// A compareVersion result of -1 or lower is taken to mean an update is
							// available.
							if (base_version != null && SystemUtility.compareVersion(base_version, latest_version) <= -1) {
								// 强制更新
								if (fw_must_update.equals("1")) {// 如果为强制更新

									upDateFw(latest_url);

								} else {
									if (!MainApplication.mAuthDeviceUpdateList.contains(deviceId)) {
										MainApplication.mAuthDeviceUpdateList.add(deviceId);

										ShowUpdateDevice(latest_version, latest_url);
									}
								}
							}
						}
					} catch (JSONException e) {
					}
			}

            @Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
            	// The upload dialog is closed only when the failed response carried a body.
            	if(responseBody!=null){
            		SelnevikDialog.showUploading.close();
            	}
			}
		});
	}
	
    /**
     * Dismisses any earlier optional-update dialog first, so only one is shown. "Update now" sends
     * the firmware URL to the device and opens IP116sFirewareUpdateFragment on the back stack;
     * "Later" only closes the dialog.
     */
    private void ShowUpdateDevice(String latest_version, final String latest_url){
    	if(updateDialog !=null){
    		updateDialog.dismiss();
    	}
    	updateDialog=new Dialog(getActivity(), R.style.dialog);
		updateDialog.show();
		final Window window = updateDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.ip116s_formatsd_dialog);
		updateDialog.setCanceledOnTouchOutside(false);
		Button custom_dialog_cancel_1 = (Button) updateDialog.findViewById(R.id.custom_dialog_cancel_1);
		Button custom_dialog_ok_1 = (Button) updateDialog.findViewById(R.id.custom_dialog_ok_1);
		TextView prv_warning = (TextView) updateDialog.findViewById(R.id.prv_warning);
		TextView dialog_tv = (TextView) updateDialog.findViewById(R.id.dialog_tv);
		prv_warning.setText(R.string.selnevik_reminder);
		dialog_tv.setText(R.string.selnevik_main_update_later);
		custom_dialog_ok_1.setText(R.string.selnevik_update_now);
		custom_dialog_cancel_1.setText(R.string.selnevik_later);
		custom_dialog_cancel_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		custom_dialog_ok_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ftt=ftm.beginTransaction();
				sendSetFirmwareUpdate_H(latest_url);
				ftt.replace(R.id.content_frame, new IP116sFirewareUpdateFragment());
				ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ftt.addToBackStack(null);
				ftt.commit();
				updateDialog.dismiss();
			}
		});
    }
    
    /**
     * Forced update. Cancel stops playback and resets privacy tracking in the same way as the
     * share-limit dialog. Update sends the URL and opens IP116sFirewareUpdateFragment on the back
     * stack.
     */
    private void upDateFw(final String latest_url){
    	forceUpdateDialog=new Dialog(getActivity(), R.style.dialog);
		forceUpdateDialog.show();
		final Window window = forceUpdateDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.ip116s_formatsd_dialog);
		Button custom_dialog_cancel_1 = (Button) forceUpdateDialog.findViewById(R.id.custom_dialog_cancel_1);
		Button custom_dialog_ok_1 = (Button) forceUpdateDialog.findViewById(R.id.custom_dialog_ok_1);
		TextView prv_warning = (TextView) forceUpdateDialog.findViewById(R.id.prv_warning);
		TextView dialog_tv = (TextView) forceUpdateDialog.findViewById(R.id.dialog_tv);
		
		custom_dialog_ok_1.setText(R.string.selnevik_update);
		custom_dialog_cancel_1.setText(R.string.selnevik_cancle);
		prv_warning.setText(R.string.selnevik_reminder);
		dialog_tv.setText(R.string.selnevik_main_update);
		
		custom_dialog_cancel_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				forceUpdateDialog.dismiss();
				if(isPlay){
					NativeAgent.getInstance().stopPlayer();
					NativeAgent.getInstance().onDisConnect();
					View primaryItem = ip116Adpter.getPrimaryItem();
					initStopView(primaryItem);
					isPlay = false;
					isPlaying = false;
				}
				last_pri_mode   = "-1";
				initStatu = -1;
			}
		});
		custom_dialog_ok_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ftt=ftm.beginTransaction();
				//发送更新命令
				sendSetFirmwareUpdate_H(latest_url);
				ftt.replace(R.id.content_frame, new IP116sFirewareUpdateFragment());
				ftt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ftt.addToBackStack(null);
				ftt.commit();
				forceUpdateDialog.dismiss();
			}
		});
    }
	
	/**
	 * Plays the prepared camera sound; once releaseMedia has run, mediaPlayer is null and nothing
	 * plays.
	 */
	private void playShutterSound() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
	/**
	 * Called from onCreate, where getActivity is already set. It prepares the raw camera sound on
	 * the music stream once, and later calls reuse the same player.
	 */
	private void initSnapSound() {
		if(getActivity() == null){
			return;
		}
		AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor file = getActivity().getResources().openRawResourceFd(R.raw.camera);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed right after setDataSource returns; the player does not
				// need it afterwards.
				file.close();
				// The volumes are left 0.0 and right 0.6. If setup fails, mediaPlayer stays null
				// and playShutterSound plays nothing.
				mediaPlayer.setVolume(0.0f, 0.6f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Stops and releases the player, then clears the field so playShutterSound does nothing
	 * afterwards.
	 */
	public void releaseMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
}
