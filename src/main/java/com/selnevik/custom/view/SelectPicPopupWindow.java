package com.selnevik.custom.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.era.ip116plus.R;

/**
 * Bottom popup of the account screen: pick a photo, take a photo, or cancel. The two choices go to
 * the listener the caller hands in; cancel only closes the popup.
 */
public class SelectPicPopupWindow {
	private final PopupWindow popup;


	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		popup = new PopupWindow(LayoutInflater.from(context).inflate(R.layout.selnevik_pop_select_pic, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = popup.getContentView();
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
	}

	/** A method of its own, since PopupWindow's two forms make the call with findViewById ambiguous. */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
