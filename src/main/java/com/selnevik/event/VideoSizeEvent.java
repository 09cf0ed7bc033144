package com.selnevik.event;

/** The live video's size (w x h) and its translation on screen (tranW, tranH). */
public class VideoSizeEvent {

	private int w;
	private int h;
	private int tranW;
	private int tranH;

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public int getTranW() {
		return tranW;
	}

	public int getTranH() {
		return tranH;
	}
}
