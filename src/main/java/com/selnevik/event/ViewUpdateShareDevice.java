package com.selnevik.event;

/** The share lists changed: share screens reload them. */
public class ViewUpdateShareDevice {
}
