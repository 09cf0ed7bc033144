package com.selnevik.ip116s.fragment;

import com.selnevik.fragment.SelnevikBaseFragment;

/**
 * Base of the camera settings, history and About screens: everything comes from
 * SelnevikBaseFragment (fields, title bar, back, the send*_H camera commands).
 */
public class IP116sSettingBaseFragment extends SelnevikBaseFragment {
}
