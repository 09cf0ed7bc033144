/*
 * Lists the stored accounts so the user can pick a device whose recordings to play back. Rows show
 * the nickname and an online or offline icon. Tapping an online row whose authorization passes
 * saves its gid as the current device, starts a connection through NativeAgent, and replaces
 * content_frame with IP116sPlayBackFragment on the back stack. The list comes from acMger in
 * initView and is reloaded on DeviceListEvent or ViewUpdatePageEvent while the EventBus
 * registration from onCreate lasts, until onDestroy removes it.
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
import com.selnevik.database.Account;
import com.selnevik.database.SelnevikManager;
import com.selnevik.event.DeviceListEvent;
import com.selnevik.event.ViewUpdatePageEvent;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;
import com.selnevik.utils.Log;

import java.util.ArrayList;

public class IP116sPlayBackListFragment extends IP116sSettingBaseFragment implements View.OnClickListener {
    private static final Log LOG = Log.getLog();
    private ImageButton actionBack;
    /**
     * Reassigned on each reload; the adapter and click listener read this field when called, so
     * they see the newest list.
     */
    private ArrayList<Account> accountsList = new ArrayList<>();
    private FragmentManager ftm;
    private TextView actionCenterTitleName;
    private View customView;
    /**
     * Created in initView; updateViewPage only creates another if this is null.
     */
    private mAdatper adatper;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy so the event handlers below receive updates only
        // while the fragment exists.
        EventBusFactory.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Masks out FLAG_FULLSCREEN from the window attributes and writes them back, so the status
        // bar shows on this screen.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(params);
        // Clearing FLAG_LAYOUT_NO_LIMITS keeps the window laid out within the screen bounds.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        customView = inflater.inflate(R.layout.ip116s_frag_notificationlist, null);
        ftm = getActivity().getSupportFragmentManager();
        initActionTitle();
        initView();
        setTouchModeAboveNone();
        return customView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Pending alarm info is cleared every time this list becomes visible.
        SelnevikManager.getAlarmManager(getActivity()).clearAlarmInfoList();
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
        // Replaces the text set above, so the title reads ip116_left_record.
        actionCenterTitleName.setText(R.string.ip116_left_record);
        actionBack.setOnClickListener(this);
    }

    public void onEventMainThread(DeviceListEvent event) {
        updateViewPage();
    }

    public void onEventMainThread(ViewUpdatePageEvent event) {
        updateViewPage();
    }
    /**
     * Refetches the accounts, then either installs a first adapter or asks the current one to
     * redraw; the adapter reads accountsList itself, so notifyDataSetChanged picks up the new
     * list.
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
                // position indexes accountsList directly, the same list and index the adapter
                // draws from.
                Account account = accountsList.get(position);
                // Rows whose online value is anything but 1 ignore taps.
                if (account != null && account.getOnline() != 1) {
                    return;
                }
                // Accounts with auth 2 must also pass DateUtils.myChecAuthDate; if it returns
                // false the share-limit tip replaces navigation.
                if (account.getAuth() == 2) {
                    if (!DateUtils.myChecAuthDate(account)) {
                        showShareLimitDialog();
                        return;
                    }
                }
                String deviceId = account.getGid();
                // The gid is cached as the current device and passed straight to onConnect, so the
                // connection starts before the playback screen opens.
                MainApplication.mApp.getCache().setIP116DeviceId(deviceId);
                NativeAgent.getInstance().onConnect(deviceId,0);
                FragmentTransaction transaction = ftm.beginTransaction();
                transaction.replace(R.id.content_frame, new IP116sPlayBackFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Adding to the back stack lets the playback screen return here with popBackStack.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /**
     * One-button tip with the share-limit message; tapping outside or the button dismisses it.
     */
    private void showShareLimitDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        dialog.show();
        Window window = dialog.getWindow();
        // Layout and content view are set after show(), giving a full-width, content-high dialog.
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
        // Restores the full touch mode before popping, the reverse of the setTouchModeAboveNone
        // call made while building this view; returning true marks the back press as handled.
        setTouchModeAboveFull();
        ftm.popBackStack();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the back button acts; the title text is also wired to this listener but falls into
        // default.
        switch (view.getId()) {
            case R.id.ip116s_title_left_imgb:
                onBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusFactory.getInstance().unregister(this);
    }

    /**
     * Keeps no data of its own; every call reads the fragment's current accountsList.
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
            // The row id is just its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; the ViewHolder tag saves
            // repeated findViewById lookups.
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
            // A missing nickname falls back to the ip116_app_name string.
            if (name == null) {
                name = getResources().getString(R.string.ip116_app_name);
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
