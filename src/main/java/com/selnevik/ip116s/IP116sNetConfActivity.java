package com.selnevik.ip116s;

/**
 * Holds the flag the add-camera wizard sets once the server has taken the new camera onto the
 * account. Nothing starts this as a screen.
 */
public class IP116sNetConfActivity {

	public static boolean is_AP_ADD_OK = false;
}
