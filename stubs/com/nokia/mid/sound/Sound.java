/*
 * Stand-in for the Nokia sound API of the phone (com.nokia.mid.sound.Sound), which no
 * registry serves. There is no speaker here: a tone plays silently, for a time that
 * grows with the length of its data and the number of loops.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    private static final int MILLIS_PER_BYTE = 100;

    private byte[] data;
    private long playingUntil = 0;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        // no speaker: nothing to make louder or softer
    }

    public void play(int loops) {
        playingUntil = System.currentTimeMillis() + (long) Math.max(loops, 1) * data.length * MILLIS_PER_BYTE;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
