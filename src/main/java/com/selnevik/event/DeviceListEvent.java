package com.selnevik.event;

/** The device list was reloaded into the AccountManager. */
public class DeviceListEvent {
}
