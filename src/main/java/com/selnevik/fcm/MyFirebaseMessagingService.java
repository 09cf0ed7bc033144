/*
 * Receives Firebase Cloud Messaging data messages and turns each into a system notification that
 * opens LoginActivity. onMessageReceived passes a non-empty data map on only while the
 * application's isSendGCMNotifiaction field is null. sendNotification then either posts a plain
 * title-only notice for a message carrying cmsg, or reads device alarm fields, resolves a siren
 * tone and a local time string, and hands them to showNotification. Both paths post under the same
 * notification id and the same PendingIntent request code, so each new notice replaces the last
 * one.
 */
package com.selnevik.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.era.ip116plus.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevik.MainApplication;
import com.selnevik.SystemUtility;
import com.selnevik.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final Log LOG = Log.getLog();
    private MainApplication mApp;
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private SimpleDateFormat sDateFormat=new SimpleDateFormat("HH:mm:ss",Locale.US);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        Log.e("aaaa","firebaseMessagingService--->> "+data.toString());
        mApp = MainApplication.getInstance();
        // Notifications go out only while isSendGCMNotifiaction is null and the data map has at
        // least one entry; otherwise the message is dropped.
        if (mApp.isSendGCMNotifiaction == null&& data != null) {
            if (data.size() > 0) {
                sendNotification(data);
            }
        }

    }



    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

    }

    /**
     * The cmsg key decides the path: a non-empty value takes the topic branch, and anything else
     * is treated as a device alarm.
     */
    private void sendNotification(Map<String, String> messageBody) {
        // Topic message: show its text as the title
        String topic = messageBody.get("cmsg");
        if (topic != null && topic.length() != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName(this.getPackageName(), "com.selnevik.activity.LoginActivity");

            // Request code 100 with FLAG_UPDATE_CURRENT is shared with showNotification, and both
            // intents target the same component, so they map to one PendingIntent and the newer
            // intent's extras replace the older ones.
            PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = null;
            // From Android 8.0 a notification must name a channel, so the channel id "channel_1"
            // is passed there; older releases use the builder without one.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                builder = new Notification.Builder(this,"channel_1");
            }else{
                builder = new Notification.Builder(this);
            }

            builder.setContentIntent(contentIntent);

            builder.setSmallIcon(R.drawable.icon_gcm);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.icon));
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setContentTitle(topic);
            Notification notification = builder.build();
            // DEFAULT_SOUND is added to the built notification's defaults rather than set on the
            // builder, so the usual sound plays.
            notification.defaults |= Notification.DEFAULT_SOUND;
            // Both paths notify under the id R.string.app_name, so a new notice replaces any
            // earlier one from this service instead of stacking.
            notificationManager.notify(R.string.app_name, notification);
        } else {

            // Device alarm message
            String deviceAlias = messageBody.get("deviceAlias");
            String itemEvent = messageBody.get("itemEvent");
            String gcmGid = messageBody.get("deviceID");
            String timezone =  messageBody.get("timeZone");
            String timeStamp = messageBody.get("timeStamp");
            String dst = messageBody.get("dst");
            String siren = messageBody.get("tone");
            String itemName = messageBody.get("itemName");
            String alarmType = messageBody.get("alarmType");
            String itemDef = messageBody.get("itemDef");

            // An absent alias falls back to the ip116_name string before it goes into the title.
            if (deviceAlias == null || deviceAlias.length() == 0) {
                deviceAlias = getString(R.string.ip116_name);
            }

            // Malformed itemDef JSON, or a code that is not a number, is printed and then ignored.
            if (itemDef != null && itemDef.length() > 0) {
                try {
                    JSONObject itemDefJson =  new JSONObject(itemDef);
                    if (itemDef.contains("itemNameCode")) {
                        Integer.valueOf(itemDefJson.getString("itemNameCode"));
                    }
                    if (itemDef.contains("num")) {
                        Integer.valueOf(itemDefJson.getString("num"));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

           String sirenTone  = null;
            if (siren != null && siren.length() != 0) {
               // Tone names map to their array position as a string; for example, "Flow" gives
               // "3". "Default" and any unknown name give "0", which later means the default
               // sound.
               String[] toneNames ={"Default","Classic","Bleep","Flow","Warning Alarm","Woof"};
                if (siren.equals(toneNames[1])) {
                    sirenTone = "1";
                } else if (siren.equals(toneNames[2])) {
                    sirenTone = "2";
                } else if (siren.equals(toneNames[3])) {
                    sirenTone = "3";
                } else if (siren.equals(toneNames[4])) {
                    sirenTone = "4";
                } else if (siren.equals(toneNames[5])) {
                    sirenTone = "5";
                } else {
                    sirenTone = "0";
                }
            }
            // When the message names no tone, the ringtone cached for this device ID is used
            // instead.
            if (sirenTone == null || sirenTone.length() == 0) {
                sirenTone = MainApplication.getInstance().getCache().getPusMsgAW1Ringtone(
                        gcmGid);
            }



            String timezoneStr=null;
            String gmtTimeZone = timezone;
            // Without a timeStamp nothing is posted for an alarm message.
            if (timeStamp == null) {
                return;
            }

            // timezoneStr is the display label. gmtTimeZone gets a "GMT" prefix when it lacks one,
            // so "+08:00" becomes "GMT+08:00", and TimeZone.getTimeZone falls back to GMT for an
            // ID it cannot parse.
            timezoneStr = SystemUtility.timeZoneStr(timezone);
            if (!timezone.contains("GMT")){
                gmtTimeZone ="GMT" + timezone;
            }

            // timeStamp holds whole seconds, which is why it is multiplied by 1000 when a Date is
            // built.
            long timeSecond = Long.valueOf(timeStamp);
            SimpleDateFormat sdateFormat = new SimpleDateFormat("HH:mm:ss");
            sdateFormat.setTimeZone(TimeZone.getTimeZone(gmtTimeZone));

            long dstTime = timeSecond;
            // DST "1" moves the shown time on by 3600 seconds, so 12:00:00 in GMT+01:00 is shown
            // as 13:00:00 and the label gains " DST".
            if (dst != null && dst.equals("1")){
                dstTime = timeSecond + 60 * 60;
            }
            timeStamp =  sdateFormat.format(new Date(dstTime*1000)) + " " + timezoneStr;
            if (dst != null && dst.equals("1")){
                timeStamp =  sdateFormat.format(new Date(dstTime*1000)) + " " + timezoneStr + " DST";
            }
            boolean isAlarming = false;


            String notificationText = "";
            if ((deviceAlias == null || deviceAlias.equals(""))) {
                if (SystemUtility.isIP116Device(gcmGid)) {
                    deviceAlias = getString(R.string.ip116_name);
                }
            }

            // Only events A0 and A1 get a title and count as alarms; other events post with an
            // empty title and the default sound.
            if (itemEvent != null && (itemEvent.equals("A0") || itemEvent.equals("A1"))) {
                    notificationText = getResources().getString(
                            R.string.detected_by) + " " + deviceAlias + " " + getResources().getString(R.string.detected_at);
                    isAlarming = true;
            }
            // Note the argument order: the formatted time becomes the notification's body text,
            // and notificationText becomes its title.
            showNotification(this, timeStamp,notificationText,
                    gcmGid, isAlarming,sirenTone);
        }

    }

    /**
     * Only an alarm (isAlarm) may play sirentone instead of the default sound.
     */
    protected void showNotification(Context context, String contentText,String contentTitle,
            String gid, boolean isAlarm,String sirentone) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setClassName(this.getPackageName(),"com.selnevik.activity.LoginActivity");
        // The device ID rides along as the notificationGid extra of the launch intent.
        notificationIntent.putExtra("notificationGid", gid);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = null;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            builder = new Notification.Builder(this, "channel_1");
        }else{
            builder = new Notification.Builder(this);
        }
        builder.setContentIntent(contentIntent);
        Notification notification;

        builder.setSmallIcon(R.drawable.icon_gcm);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

   String packageStr = "android.resource://" + this.getPackageName() + "/";
        // A custom sound needs a non-empty tone and isAlarm true. Tones 1 to 5 pick srcId[tone -
        // 1], so "3" selects R.raw.flow, while 0 or any other number falls back to the default
        // sound.
        if (null != sirentone && (!sirentone.isEmpty()) && isAlarm) {
            int toneIndex = Integer.valueOf(sirentone);
            if (toneIndex > 0 && toneIndex < 6) {
                Integer[] srcId = new Integer[]{R.raw.classic, R.raw.bleep, R.raw.flow, R.raw.warningalarm, R.raw.woof};


                // Builds an android.resource URI from the package name and the raw resource id.
                Uri srcUri = Uri.parse(packageStr + srcId[toneIndex - 1]);
                builder.setSound(srcUri);
                // This path does not add DEFAULT_SOUND, so the default sound does not override the
                // chosen tone.
                notification = builder.build();
            } else {
                notification = builder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;

            }

        } else {
            notification = builder.build();
            notification.defaults |= Notification.DEFAULT_SOUND;

        }

        notificationManager.notify(R.string.app_name, notification);
    }

}
