package com.selnevik.custom.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.era.ip116plus.R;

/**
 * Bottom popup of the account screen: pick a photo, take a photo, or cancel. The two choices go to
 * the listener the caller hands in; cancel only closes the popup.
 */
public class SelectPicPopupWindow extends HeldPopup {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(LayoutInflater.from(context).inflate(R.layout.selnevik_pop_select_pic, null));
		View view = window.getContentView();
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}
}
