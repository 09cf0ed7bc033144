package com.selnevik.event;

/** The user's nickname or head image changed. */
public class ViewUpdateHeadIconEvent {
}
