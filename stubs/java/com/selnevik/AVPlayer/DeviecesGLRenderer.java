/*
 * Stand-in for the vendor's device-view renderer (com.selnevik.AVPlayer.DeviecesGLRenderer). No GL drawing:
 * its static zoom acts on the renderer that NativeAgent.initDevicesABView bound last.
 */
package com.selnevik.AVPlayer;

public class DeviecesGLRenderer {

	private static GLRenderer bound;

	public static void bind(GLRenderer renderer) {
		bound = renderer;
	}

	public static void zoom(float ratio, float x, float y) {
		if (bound != null) {
			bound.zoom(ratio, x, y);
		}
	}
}
