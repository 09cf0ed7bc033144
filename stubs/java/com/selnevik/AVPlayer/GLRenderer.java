/*
 * Stand-in for the vendor's OpenGL video renderer (com.selnevik.AVPlayer.GLRenderer in the native player
 * library). No GL drawing here: it keeps the zoom ratio.
 */
package com.selnevik.AVPlayer;

public class GLRenderer {

	/** 1 = whole frame. */
	public float ratio = 1f;

	public void zoom(float ratio, float x, float y) {
		this.ratio = ratio;
	}
}
