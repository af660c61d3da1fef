/*
 * Stand-in for the Nokia Sound API class com.nokia.mid.sound.Sound (not served by any registry):
 * the phone's sound device. It keeps the data and whether it plays, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int format;
    private boolean playing;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void play(int loops) {
        playing = data != null && data.length > 0 && loops >= 0;
    }

    public void stop() {
        playing = false;
    }
}
