/*
 * Replaces CompoundButton's sizing and drawing with a painted pill. onMeasure asks for 52 by 30
 * dp, and onDraw paints the track and a white knob from isChecked alone. The class has its own
 * listener type and setter, and only the toggle override calls that listener.
 */
package com.selnevik.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn as a track with a knob (green and right when checked). Its
 * OnCheckedChangeListener is told only of a toggle by the user (a click), never of setChecked
 * from code.
 */
public class SwitchButton extends CompoundButton {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}

	private OnCheckedChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * An overload taking this class's own interface. A CompoundButton.OnCheckedChangeListener
	 * given to the inherited setter is kept separately and is still called by setChecked.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void toggle() {
		// super.toggle flips the state first, so isChecked already returns the new value when the
		// listener runs.
		super.toggle();
		if (mListener != null) {
			mListener.onCheckedChanged(this, isChecked());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// resolveSize keeps 52x30 dp unless the parent's spec caps or fixes the size. At density 2
		// that is 104x60 pixels.
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the height, so the track's ends are semicircles and the knob's centre sits r
		// in from the left or right edge.
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob radius is 3 pixels less than r, leaving a thin ring of track colour around it.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 3, mPaint);
	}
}
