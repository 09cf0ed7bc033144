/*
 * Holds one event log entry and derives its display text. getAlarmName picks the label by type.
 * Type 10 uses the stored text, with the nickname appended when present. Every other type ignores
 * text and builds an accessory label from pid and a_type through Aw1AlarmType. getAlarmDstTimezone
 * adds a DST marker to the stored zone name when dst is positive, and the other members only store
 * and return values.
 */
package com.selnevik.database;

public class RecordsInfo {

    public RecordsInfo(){
    }

    private int dst;
    private int trig_type;
    private String text;
    private int text_change;
    private int type;
    private int pid;
    private int a_type;
    private String nickName;
    /**
     * Boxed, so getTime returns null until setTime has been called.
     */
    private Long Time;
    private String timeZone;
    private String mAlarmName;
    private Integer mType;
    private Long mAlarmTime;
    private String mAlarmTimeZone;
    private String mAlarmTimeDay;
    private String mAlarmTimeYear;
    private String mAlarmType;
    private String day;
    private String year;

    public void setTimeZone(String timeZone){
        this.timeZone = timeZone;
    }

    public String getTimeZone(){
        return timeZone;
    }

    public void setDst(int dst){
        this.dst = dst;
    }
    public int getDst(){
        return this.dst;
    }

    public void setTime(Long Time){
        this.Time = Time;
    }

    public Long getTime(){
        return Time;
    }

    public void setTrigType(int trig_type){
        this.trig_type = trig_type;
    }

    /**
     * Returns the stored trigger type whatever index is passed; getTextChange does the same with
     * its argument.
     */
    public int getTrigType(int index){
        return trig_type;
    }

    public void setTextChange(int text_change){
        this.text_change = text_change;
    }

    public int getTextChange(int index){
        return text_change;
    }

    public void setText(String text){
        this.text = text;
    }

    public String getText(){
        return text;
    }

    /**
     * Stores into type, the field getAlarmName compares with 10.
     */
    public void setTyp(int typ){
        this.type = typ;
    }

    public int getTyp(){
        return type;
    }

    public void setTimeDay(String timeDay){
        day = timeDay;
    }

    public String getTimeDay(){
        return day;
    }

    public void setTimeYear(String timeYear){
        year = timeYear;
    }

    public String getTimeYear(){
        return year;
    }

    public String getNickName(){
        return nickName;
    }

    public void setNickName(String nickName){
        this.nickName = nickName;
    }

    /**
     * For example, type 10 with text "Door" and nickname "Hall" gives "Door by Hall", and a null
     * or empty nickname gives just "Door". Type 3 with pid 2 and a_type 9 gives "Offline Alarm by
     * Accessories 2".
     */
    public String getAlarmName(){

        String alarmName= text;
        if (type==10){
            if (nickName!=null&&nickName.length()!=0) {
                alarmName= text +" by " +nickName;
            } else {
                alarmName=text;
            }
        }else{
           // Non-10 types return here, so text and nickName have no effect on them.
           return Aw1AlarmType(pid,a_type);
        }

        return alarmName;
    }

    public void setPid(int pid){
        this.pid = pid;
    }

    public int getPid(){
        return pid;
    }

    public void setAType(int atype){
        this.a_type = atype;
    }

    public int getAType(){
        return a_type;
    }

    /**
     * aType is the accessory alarm code (a_type), not the type field. For example, (7, 3)
     * gives "SOS Alarm by Accessories 7". Codes not listed fall back to "Alarm by Accessories".
     */
    public String Aw1AlarmType (int aw1Id,int aType){
        String text;
        if (aType == 1) {
            text="Alarm by Accessories " + aw1Id;
        } else if (aType == 2) {
            text="Tampering Alarm by Accessories " + aw1Id;
        } else if (aType == 3) {
            text="SOS Alarm by Accessories " + aw1Id;
        } else if (aType == 4) {
            text="Low power Alarm by Accessories " + aw1Id;
        } else if (aType == 8) {
            text="power Low Alarm by Accessories " + aw1Id;
        } else if (aType == 9) {
            text="Offline Alarm by Accessories " + aw1Id;
        } else if (aType == 10) {
            text="Power Connected Alarm by Accessories " + aw1Id;
        } else {
            text="Alarm by Accessories " + aw1Id;
        }
        return text;
    }



    /**
     * Builds the result by string concatenation, so a null timeZone gives "null DST" when dst is
     * positive and null otherwise; "GMT+8" with dst 1 gives "GMT+8 DST".
     */
    public String getAlarmDstTimezone () {
        if (dst > 0) {
            return (timeZone + " DST");
        } else {
            return (timeZone );
        }
    }

}
