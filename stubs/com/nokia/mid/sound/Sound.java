// Stand-in for the Nokia Sound API, which no registry serves: keeps the tune, gain and play state; no sound device is used.
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;

	private int gain = 255;

	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = Math.max(0, Math.min(255, gain));
	}

	public void play(int loop) {
		playing = data != null && data.length > 0 && gain > 0;
	}

	public void stop() {
		playing = false;
	}
}
