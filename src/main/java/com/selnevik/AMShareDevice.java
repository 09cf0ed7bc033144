package com.selnevik;

/**
 * One of my devices as shared with (or picked for) one friend. All values are strings as the
 * share server sends them: auth is SystemUtility.AM_AUTH_ADVANCE or AM_AUTH_GENERAL, period
 * "yyyyMMdd-yyyyMMdd", time "HHmm-HHmm", day the weekday digits 1 (Mon) .. 7 (Sun).
 */
public class AMShareDevice {

	private String deviceId;
	private String usetEmail;
	private String modeID;
	private String auth;
	private String period;
	private String time;
	private String day;
	private String shareAlias;
	private String timeZone;
	private String deviceAlias;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUsetEmail(String usetEmail) {
		this.usetEmail = usetEmail;
	}

	public String getModeID() {
		return modeID;
	}

	public void setModeID(String modeID) {
		this.modeID = modeID;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getShareAlias() {
		return shareAlias;
	}

	public void setShareAlias(String shareAlias) {
		this.shareAlias = shareAlias;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getDeviceAlias() {
		return deviceAlias;
	}

	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}
}
