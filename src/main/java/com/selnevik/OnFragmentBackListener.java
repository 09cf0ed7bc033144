package com.selnevik;

/** A fragment that MainActivity asks first when back is pressed. */
public interface OnFragmentBackListener {

	/** @return true if the fragment handled back, false to let the activity go to the background */
	boolean onBack();
}
