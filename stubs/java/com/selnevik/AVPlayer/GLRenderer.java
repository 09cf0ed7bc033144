/*
 * Stand-in for the vendor's OpenGL video renderer (com.selnevik.AVPlayer.GLRenderer in the native player
 * library). No GL drawing here: it is bound to the page's GLSurfaceView and keeps the zoom ratio and offsets.
 */
package com.selnevik.AVPlayer;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

	public final GLSurfaceView view;
	public float ratio = 1f, offsetX, offsetY;

	public GLRenderer(GLSurfaceView view) {
		this.view = view;
	}

	/** ratio 1 = whole frame; offsets are the frame's translation, each within +-(ratio-1). */
	public void zoom(float ratio, float x, float y) {
		this.ratio = ratio;
		offsetX = x;
		offsetY = y;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
