package com.selnevik.custom.rounded;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The head icon of a shared user; drawn as a plain ImageView.
 */
public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
