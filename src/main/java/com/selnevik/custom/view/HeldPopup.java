package com.selnevik.custom.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A full-width popup of the content view. Held, not extended: a caller's findViewById result would
 * make PopupWindow's two showAtLocation forms ambiguous.
 */
public class HeldPopup {
	protected final PopupWindow window;

	protected HeldPopup(View content) {
		window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
