/*
 * Lists the stored accounts as a history picker and opens the notification screen for the one
 * chosen. Each row shows the nickname and an icon that depends on whether the device is online.
 * Tapping an online row whose authorization passes stores its gid as the current device in the app
 * cache, then replaces content_frame with IP116sNotificationFragment on the back stack. The list
 * loads from acMger in initView and reloads when DeviceListEvent or ViewUpdatePageEvent arrives,
 * through the EventBus registration held from onCreate to onDestroy. onResume can also jump
 * straight to the notification screen when MainActivity.deviceIDNotif is set.
 */
package com.selnevik.ip116s.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.NativeAgent;
import com.selnevik.activity.MainActivity;
import com.selnevik.database.Account;
import com.selnevik.database.SelnevikManager;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.ViewUpdatePageEvent;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.ArrayList;

public class IP116sNotificationListFragment extends IP116sSettingBaseFragment implements View.OnClickListener {
    private static final Log LOG = Log.getLog();
    private ImageButton actionBack;
    /**
     * Reassigned, not edited, on each reload; the adapter and the click listener read this field
     * at call time, so they always see the latest list.
     */
    private ArrayList<Account> accountsList = new ArrayList<>();
    private FragmentManager ftm;
    private TextView actionCenterTitleName;
    private View customView;
    /**
     * Built in initView; updateViewPage only builds a new one if this is still null.
     */
    private mAdatper adatper;

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; while registered, the two onEventMainThread
        // handlers below receive list-change events.
        EventBusFactory.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        customView = inflater.inflate(R.layout.ip116s_frag_notificationlist, null);
        ftm = getActivity().getSupportFragmentManager();
        // Clearing FLAG_LAYOUT_NO_LIMITS keeps the window laid out within the screen bounds.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        showActionTitle();
        initActionTitle();
        initView();
        setTouchModeAboveNone();
        return customView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Pending alarm info is cleared every time this screen becomes visible.
        SelnevikManager.getAlarmManager(getActivity()).clearAlarmInfoList();
        // deviceIDNotif works as a one-shot flag: it is reset to null before navigating, so coming
        // back here does not redirect again. Only its presence matters; the device connected is
        // the one already cached under getIP116DeviceId.
        if(MainActivity.deviceIDNotif!=null){
            MainActivity.deviceIDNotif = null;
            String deviceID = mApp.getCache().getIP116DeviceId();
            NativeAgent.getInstance().onConnect(deviceID,0);
            setTouchModeAboveNone();
            FragmentTransaction transaction = ftm.beginTransaction();
            transaction.replace(R.id.content_frame, new IP116sNotificationFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Adding to the back stack lets the next screen return here through popBackStack.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void initActionTitle() {
        setActionTitle();
        actionBack = (ImageButton) getActivity().findViewById(R.id.ip116s_title_left_imgb);
        actionCenterTitleName = (TextView) getActivity().findViewById(R.id.ip116s_title_center_tv);

        actionCenterTitleName.setText(R.string.ip116_frag_setting);

        actionBack.setImageResource(R.drawable.ip116s_ic_back);
        actionCenterTitleName.setVisibility(View.VISIBLE);
        actionBack.setVisibility(View.VISIBLE);
        actionCenterTitleName.setOnClickListener(this);
        // This later call replaces the text set above, so the title reads ip116_left_history.
        actionCenterTitleName.setText(R.string.ip116_left_history);
        actionBack.setOnClickListener(this);
    }

    public void onEventMainThread(DeviceListEvent event) {
        updateViewPage();
    }

    public void onEventMainThread(ViewUpdatePageEvent event) {
        updateViewPage();
    }
    /**
     * Refetches the list, then either installs a first adapter or tells the existing one to
     * redraw; because the adapter reads accountsList directly, notifyDataSetChanged is enough
     * after the field is reassigned.
     */
    private void updateViewPage() {
        accountsList = acMger.getAccountList();
        if (adatper == null) {
            adatper = new mAdatper();
            mListView.setAdapter(adatper);
        } else {
            adatper.notifyDataSetChanged();
        }
    }

    private void initView() {
        mListView = (ListView) customView.findViewById(R.id.ip116_notificationlist_lv);
        accountsList = acMger.getAccountList();
        adatper = new mAdatper();
        mListView.setAdapter(adatper);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes accountsList directly, matching the adapter, whose items are
                // taken from the same list at the same index.
                Account account = accountsList.get(position);
                // Rows whose online value is anything but 1 ignore taps.
                if (account != null && account.getOnline() != 1) {
                    return;
                }
                // Accounts with auth 2 must also pass DateUtils.myChecAuthDate; when it returns
                // false the share-limit tip is shown instead and nothing opens.
                if (account.getAuth() == 2) {
                    if (!DateUtils.myChecAuthDate(account)) {
                        showShareLimitDialog();
                        return;
                    }
                }
                // Marks that the notification screen was entered from the history list by copying
                // MainActivity.isHistoryList into isHistoryFrom.
                MainActivity.isHistoryFrom = MainActivity.isHistoryList;
                String deviceId = account.getGid();
                // Stores the chosen gid as the current device, the same cached value onResume
                // reads back; unlike the playback list, this path does not call onConnect.
                MainApplication.mApp.getCache().setIP116DeviceId(deviceId);
                setTouchModeAboveNone();
                FragmentTransaction transaction = ftm.beginTransaction();
                transaction.replace(R.id.content_frame, new IP116sNotificationFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /**
     * Shows a one-button tip with the share-limit message; tapping outside or the button dismisses
     * it.
     */
    private void showShareLimitDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        dialog.show();
        Window window = dialog.getWindow();
        // The layout and content view are applied after show(), giving a full-width, content-high
        // dialog.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.selnevik_tips);
        dialog.setCanceledOnTouchOutside(true);
        TextView title = (TextView) dialog.findViewById(R.id.tips_tv);
        title.setText(R.string.ip116_share_limit);
        Button btn = (Button) dialog.findViewById(R.id.selnevik_tips_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onBack() {
        // Pops the top back stack entry and returns true to report the back press as handled.
        ftm.popBackStack();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the back button has a case; the title text also uses this listener but its taps
        // fall through and do nothing.
        switch (view.getId()) {
            case R.id.ip116s_title_left_imgb:
                onBack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusFactory.getInstance().unregister(this);
    }

    /**
     * Holds no data of its own; every call reads the fragment's current accountsList.
     */
    private class mAdatper extends BaseAdapter {
        private LayoutInflater mInflater;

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
            // The row id is simply the position in the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view; the ViewHolder in the
            // tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ip116s_item_notificationlist, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.notifi_name_tv);
                holder.notifi_imgv = (ImageView) convertView.findViewById(R.id.ip116_notifi_imgv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Account account = accountsList.get(position);
            String name = null;
            if (account != null) {
                name = account.getNickName();
            }
            // Online value 1 shows the arrow icon; any other value shows the link-flag icon.
            if (account.getOnline() == 1) {
                holder.notifi_imgv.setImageResource(R.drawable.selnevik_ic_arr);
            } else {
                holder.notifi_imgv.setImageResource(R.drawable.ip116s_ic_link_flag);
            }
            // A missing nickname falls back to the ip116_name string.
            if (name == null) {
                name = getString(R.string.ip116_name);
            }
            holder.name.setText(name);

            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView notifi_imgv;
        }
    }
}
