package com.selnevik.event;

/** The live video's size (w x h) and its translation on screen (tranW, tranH). */
public class VideoSizeEvent {

	private final int w;
	private final int h;
	private final int tranW;
	private final int tranH;

	public VideoSizeEvent(int w, int h, int tranW, int tranH) {
		this.w = w;
		this.h = h;
		this.tranW = tranW;
		this.tranH = tranH;
	}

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
