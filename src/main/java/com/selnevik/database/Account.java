/*
 * Holds one saved camera login as a plain bean. String constants name the columns of the table
 * ppcam_table. The private fields carry the row's values plus connection state that has no column
 * here: auth, client id, product id, command domain and IP, online flag, MQTT status, P2P flag and
 * alarm record strings. Every field is reached only through its own getter and setter, and no
 * method reads one field to set another, so callers may fill them in any order.
 */
package com.selnevik.database;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns adds the inherited _ID and _COUNT column names to the ones declared
 * here.
 */
public class Account implements BaseColumns {
    
    /**
     * All the column-name constants below belong to this table.
     */
    public static final String ACCOUNT_TABLE_NAME = "ppcam_table";

    public static final String GID = "_gid";

    public static final String USERNAME = "_username";

    public static final String PASSWD = "_passwd";

    /**
     * Whether the login is selected or not (0 or 1)
     */
    public static final String SELECTED = "_selected";
    
    public static final String ATTRIBUTE = "_attribute";
    
    public static final String POSITION = "_position";

    public static final String MODEL = "_model";

    public static final String NICKNAME = "_nickname";
    
    private int mAuth;

    private String mGid;

    private String mUsername;

    private String mPasswd;

    private String mClientId;

    private String mModel;

    private String mNickName;

    private String mProductID;

    private String mCmdDomain;

    private String mCmdIP;

    private int mOnline;

    private int mSelected;

    private String mAttribute;

    // Alarm Record
    private String mArm;
    
    /**
     * Period, time and day strings kept beside the alarm record; they are stored and returned as
     * given, with no parsing.
     */
    private String mPeriod;
    private String mTime;
    private String mDay;

    /**
     * Login the location in the database
     */
    private int mPosition;

    public void setP2PConnect(boolean status){
        mP2PConnect=status;
    }

    public boolean isP2PConnect(){
        return mP2PConnect;
    }

    /**
     * Declared after its accessors but initialised here, so isP2PConnect returns false until
     * setP2PConnect is called.
     */
    private boolean mP2PConnect = false;

    public  void setMqttStatus(int status){
        this.mMqttStatus = status;
    }

    public  int getMqttStatus(){
        return mMqttStatus;
    }

    /**
     * Stays at the int default 0 until setMqttStatus is called.
     */
    private int mMqttStatus;


    /**
     * Leaves every string field null, every int at 0 and the P2P flag false.
     */
    public Account(){
    }
    
    /**
     * Sets only the username and password; gid, model and the other strings read as null until
     * their setters run.
     */
    public Account(String mUsername, String mPasswd) {
        super();
        this.mUsername = mUsername;
        this.mPasswd = mPasswd;
    }
  
    public String getGid() {
        return mGid;
    }

    public void setGid(String mGid) {
        this.mGid = mGid;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getPasswd() {
        return mPasswd;
    }

    public void setPasswd(String mPasswd) {
        this.mPasswd = mPasswd;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        this.mSelected = selected;
    }

    
    public void setAttribute(String mAttribute) {
        this.mAttribute = mAttribute;
    }

    public String getAttribute() {
        return mAttribute;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getModel() {
        return mModel;
    }
 
    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getNickName() {
        return mNickName;
    }

    @Override
    public String toString() {
        // Lists exactly the eight fields that have a column constant above; auth, client id,
        // online, MQTT, P2P and alarm fields are left out.
        return "Account [mGid=" + mGid + ", mUsername=" + mUsername
                + ", mPasswd=" + mPasswd + ", mSelected=" + mSelected
                + ", mAttribute=" + mAttribute + ", mPosition=" + mPosition
                + ", mModel=" + mModel + ", mNickName=" + mNickName + "]";
    }

    public void setAuth(int auth) {
        this.mAuth = auth;
    }

    public int getAuth() {
        return mAuth;
    }

    public void setProductID(String productID) {
        this.mProductID = productID;
    }

    public String getProductID() {
        return mProductID;
    }

    public void setCmdDomain(String cmdDomain) {
        this.mCmdDomain = cmdDomain;
    }

    public String getCmdDomain() {
        return mCmdDomain;
    }

    public void setCmdIP(String cmdIP) {
        this.mCmdIP = cmdIP;
    }

    public String getCmdIP() {
        return mCmdIP;
    }

    public void setOnline(int online) {
        this.mOnline = online;
    }

    public int getOnline() {
        return mOnline;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setArmRecord(String arm) {
        this.mArm = arm;
    }

    public String getArmRecord() {
        return mArm;
    }

    public String getmPeriod() {
        return mPeriod;
    }

    public void setmPeriod(String mPeriod) {
        this.mPeriod = mPeriod;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }

    public String getmDay() {
        return mDay;
    }

    public void setmDay(String mDay) {
        this.mDay = mDay;
    }
}
