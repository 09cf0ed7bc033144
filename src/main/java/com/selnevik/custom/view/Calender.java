package com.selnevik.custom.view;

import android.widget.PopupWindow;

/**
 * Calendar popup kept by AcessSettingFragment as a field; the date wheels of
 * PlaybackWheelPopupWindow do the picking.
 */
public class Calender extends PopupWindow {
}
