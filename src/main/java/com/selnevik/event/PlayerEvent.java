package com.selnevik.event;

/** Player state: 0 frames flowing, 1 buffering, 2 no such clip, 10 motion guide skipped. */
public class PlayerEvent {

	private final int buffering;

	public PlayerEvent(int buffering) {
		this.buffering = buffering;
	}

	public int getBuffering() {
		return buffering;
	}
}
