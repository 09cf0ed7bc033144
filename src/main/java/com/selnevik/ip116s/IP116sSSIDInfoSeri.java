package com.selnevik.ip116s;

import java.io.Serializable;

/**
 * One network from the camera's Wi-Fi scan: its name, signal (dBm, or a percentage) and the
 * security code the camera reported for it.
 */
public class IP116sSSIDInfoSeri implements Serializable {

	private static final long serialVersionUID = 1L;
	private String wifiSsid;
	private int wifiSingnal;
	private String wifiAuthMode;

	public String getWifiSsid() {
		return wifiSsid;
	}

	public void setWifiSsid(String wifiSsid) {
		this.wifiSsid = wifiSsid;
	}

	public int getWifiSingnal() {
		return wifiSingnal;
	}

	public void setWifiSingnal(int wifiSingnal) {
		this.wifiSingnal = wifiSingnal;
	}

	public String getWifiAuthMode() {
		return wifiAuthMode;
	}

	public void setWifiAuthMode(String wifiAuthMode) {
		this.wifiAuthMode = wifiAuthMode;
	}
}
