package com.selnevik.event;

/** A minute passed (posted on every ACTION_TIME_TICK). */
public class UpdateTimeEvent {
}
