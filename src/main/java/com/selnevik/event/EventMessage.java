package com.selnevik.event;

/** A general notice; fragments declare an empty onEvent for it. */
public class EventMessage {
}
