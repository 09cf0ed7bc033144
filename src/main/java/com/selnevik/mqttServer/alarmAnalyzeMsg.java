/*
 * Turns IP116 alarm payloads into either an in-app OnAlarmPushMsgEvent or an
 * OnNotificationPushMsgEvent, and builds the system notification for the latter. PushMsgService
 * calls AnalyzeMsg for topic code "101". The notification event goes back through PushMsgService,
 * which calls showNotification here. The one SimpleDateFormat is reused across calls, and its time
 * zone is reset for each alarm. The alarm sound is chosen per device from the app cache.
 */
package com.selnevik.mqttServer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.era.ip116plus.R;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.database.Account;
import com.selnevik.event.OnAlarmPushMsgEvent;
import com.selnevik.event.OnNotificationPushMsgEvent;
import com.selnevik.utils.DateUtils;
import com.selnevik.utils.EventBusFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class alarmAnalyzeMsg {

    private PushMsgService ctx;
    private SimpleDateFormat sdf;

    public alarmAnalyzeMsg(PushMsgService ctx) {
        // Locale.US keeps the formatted digits ASCII whatever the phone's locale.
        this.sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        this.ctx = ctx;
    }

    /**
     * For accounts with auth 2, alarms are dropped once myChecAuthDate fails. Only IP116 devices
     * are parsed, and only when "itemEvent" appears in the raw text. From the inner response
     * object it reads deviceID, itemDef.itemNameCode, timeStamp in seconds, timeZone and dst.
     */
    public void AnalyzeMsg(Account account, String deviceId, String response) {

        if (account != null && account.getAuth() == 2) {
            if (!DateUtils.myChecAuthDate(account)) {
                return;
            }
        }
        JSONObject jsonobj = null;
        try {

            if (SystemUtility.isIP116Device(deviceId)) {

                jsonobj = new JSONObject(response);
                JSONObject messageJson = jsonobj.getJSONObject("message");

                String msg = messageJson.getString("response");

                JSONObject jsonobjmsg = new JSONObject(msg);
                Iterator<String> keys = jsonobjmsg.keys();

                long timeStamp = 0;
                String value = null;
                String name = null;
                String timeZone = "";
                String dst = null;
                // the event carries the device id reported in the payload
                String eventDeviceId = null;
                boolean hasItemEvent = false;
                // This is a substring test on the whole raw payload, not a key lookup.
                if (response.contains("itemEvent")) {
                    hasItemEvent = true;
                }
                if (hasItemEvent) {

                    while (keys.hasNext()) {
                        String keyName = keys.next();
                        value = jsonobjmsg.getString(keyName);

                        if (keyName.equals("deviceID")) {
                            eventDeviceId = value;
                        } else if (keyName.equals("itemDef")) {
                            JSONObject itemDefJson = new JSONObject(value);
                            String itemNameCode = itemDefJson.getString("itemNameCode");
                            if (itemNameCode.equals("IP116"))
                                name = ctx.getString(R.string.ip116_name);
                        } else if (keyName.equals("itemName")) {

                        } else if (keyName.equals("itemEvent")) {
                            String itemEvent = jsonobjmsg.getString(keyName);
                            if (itemEvent.equals("A0")) {
                            } else if (itemEvent.equals("A1")) {
                            }
                        } else if (keyName.equals("alarmType")) {

                        } else if (keyName.equals("itemID")) {

                        } else if (keyName.equals("timeStamp")) {
                            timeStamp = jsonobjmsg.getLong(keyName);
                        } else if (keyName.equals("timeZone")) {
                            timeZone = SystemUtility.timeZoneStr(value);
                        } else if (keyName.equals("dst")) {
                            dst = value;
                        }

                    }
                    // Timestamps under 100000 seconds are treated as invalid and nothing is
                    // posted.
                    if (timeStamp < 100000) {
                        return;
                    }
                    String alarmText = null;
                    // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so
                    // the time is then formatted in GMT.
                    TimeZone timeZoneObj = TimeZone.getTimeZone(timeZone);
                    sdf.setTimeZone(timeZoneObj);
                    if (dst != null && dst.equals("1")) {
                        // DST adds one hour before formatting. For example, timeStamp 3600 in GMT
                        // formats as "01:00:00"; with dst "1" it becomes 7200, giving "02:00:00",
                        // and " DST" is appended.
                        timeStamp += 3600;
                    }
                    // Seconds become milliseconds for Date.
                    Date date = new Date(timeStamp * 1000);
                    String time = sdf.format(date);
                    time = time + " " + timeZone;
                    if (dst != null && dst.equals("1")) {
                        time = time + " DST";
                    }

                    // The display name is the account nickname, otherwise the IP116 name when
                    // itemNameCode matched, otherwise the default ip116_name string.
                    String nickName = account == null ? null : account.getNickName();
                    if (nickName == null || nickName.isEmpty()) {
                        nickName = name;
                    }
                    name = nickName == null ? ctx.getString(R.string.ip116_name) : nickName;

                    Resources res = ctx.getResources();
                    alarmText = res.getString(R.string.detected_by) + " " + name + " " + res.getString(R.string.detected_at);

                    if (time == null || alarmText == null) {
                        return;
                    }
                    // The posted device id comes from the payload, not the topic, and is null when
                    // the payload has no deviceID.
                    if (SystemUtility.isAppOnForeground(ctx)) {
                        EventBusFactory.postEvent(new OnAlarmPushMsgEvent(eventDeviceId, time, alarmText));
                    } else {
                        EventBusFactory.postEvent(new OnNotificationPushMsgEvent(eventDeviceId, time, alarmText));
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    protected void showNotification(Context ctx, String text, String title, String clasname, String deviceId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(this.ctx.getPackageName(), clasname);
        intent.putExtra("notificationGid", deviceId);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = "alarm_id";//随便字符串
            String channel_name = "alarm_name";
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(ctx, channel_id); // 与channelId对应
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setContentIntent(contentIntent);

        builder.setSmallIcon(R.drawable.icon_gcm);
        builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon));
        builder.setWhen(java.lang.System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(text);

        Notification notification;

        String uri = "android.resource://" + ctx.getPackageName() + "/";
        // A cached ringtone "1" to "5" selects sound[ring - 1]; for example, "3" gives R.raw.flow.
        // Null, empty or out-of-range values use the default sound. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String ringTone = MainApplication.getInstance().getCache().getPusMsgAW1Ringtone(deviceId);
        if (ringTone == null || ringTone.isEmpty()) {
            notification = builder.build();
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            int ring = Integer.valueOf(ringTone);
            if (ring > 0 && ring < 6) {
                builder.setSound(Uri.parse(uri + sound[ring - 1]));
                notification = builder.build();
            } else {
                notification = builder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        notificationManager.notify(R.string.app_name, notification);

    }

    /**
     * Array order defines the ringtone numbers 1 to 5 stored in the cache.
     */
    private static Integer[] sound = {
            R.raw.classic, R.raw.bleep, R.raw.flow, R.raw.warningalarm, R.raw.woof};
}
