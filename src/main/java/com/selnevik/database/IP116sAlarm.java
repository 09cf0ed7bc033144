/*
 * Holds one alarm record read from a device and turns its UTC time in seconds into local time and
 * date strings. The constructor fixes which date order is used, and the setters load the zone
 * offset, DST flag and record time. updateTime must then be called: getAlarmTime and getAlarmDay
 * only return what the last updateTime (or setAlarmDay) stored, and both are null before that.
 */
package com.selnevik.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IP116sAlarm {
    private int index;
    private int zone_dst;
    private int zone_hour;
    private int zone_minute;
    private int rec_state;//0: idle, 1: finish
    private int rec_offset;//index
    private int rec_time;// utc time

    /**
     * Date-order selector fixed by the constructor: 1 gives month/day/year, 2 gives
     * day/month/year, anything else gives year/month/day. It is separate from index, which
     * setIndex sets.
     */
    private int indexSdf = 0;
    private String alarmTime;
    private String alarmDay;

    /**
     * Each instance owns its formatters, and updateTime resets their zone on every call, so an
     * earlier zone never carries over.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
            Locale.US);
    private SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyy/MM/dd",
            Locale.US);
    private SimpleDateFormat sdf_mdy = new SimpleDateFormat("MM/dd/yyyy",
            Locale.US);
    private SimpleDateFormat sdf_dmy = new SimpleDateFormat("dd/MM/yyyy",
            Locale.US);
    /**
     * Device default zone until updateTime replaces it with the one built from the zone fields.
     */
    TimeZone tzone = TimeZone.getDefault();

    public IP116sAlarm(int index){
        indexSdf = index;
    }

    public void setIndex(int index){
        this.index = index;
    }
    public void setZoneDst(int zone_dst){
        this.zone_dst = zone_dst;
    }
    public void setZoneHour(int zone_hour){
        this.zone_hour = zone_hour;
    }
    public int getIndex(){
        return this.index;
    }
    public int getZoneDst(){
        return this.zone_dst;
    }
    public int getZoneHour(){
        return this.zone_hour;
    }
    public void setZoneMinute(int zone_minute){
        this.zone_minute = zone_minute;
    }
    public int getZoneMinute(){
        return this.zone_minute;
    }
    public void setRecState(int state){
        this.rec_state = state;
    }
    public int getRecState(){
        return this.rec_state;
    }

    public void setRecOffset(int offset){
        this.rec_offset = offset;
    }
    public int getRecOffset(){
        return this.rec_offset;
    }
    public void setRecTime(int time){
        this.rec_time = time;
    }
    public int getRecTime(){
        return this.rec_time;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public String getAlarmDay() {
        return alarmDay;
    }

    public void updateTime() {
        // The zone is GMT plus zone_hour:zone_minute (the minutes take the hour's sign), and one
        // hour more while zone_dst is 1. For example 8, 0 and 1 give "GMT+09:00".
        int offset = zone_hour * 60 + (zone_hour < 0 ? -zone_minute : zone_minute) + zone_dst * 60;
        // A negative zone works the same way: hour -5, minute 30 and DST 1 give -300 - 30 + 60 =
        // -270 minutes, so "GMT-04:30".
        tzone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
        // rec_time is cast to long before multiplying by 1000, because present-day seconds times
        // 1000 would overflow an int.
        Date mDate = new Date((long) (rec_time) * 1000);
        sdf.setTimeZone(tzone);
        alarmTime = sdf.format(mDate);
        switch (indexSdf) {
        case 1:
            sdf_mdy.setTimeZone(tzone);
            alarmDay = sdf_mdy.format(mDate);
            break;
        case 2:
            sdf_dmy.setTimeZone(tzone);
            alarmDay = sdf_dmy.format(mDate);
            break;
        case 0:
        default:
            sdf_ymd.setTimeZone(tzone);
            alarmDay = sdf_ymd.format(mDate);
            break;
        }
    }

    /**
     * The next updateTime call overwrites this value.
     */
    public void setAlarmDay(String alarmDay) {
        this.alarmDay = alarmDay;
    }

}
