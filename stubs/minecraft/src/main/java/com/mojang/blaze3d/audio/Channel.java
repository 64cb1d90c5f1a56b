// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel: one playing sound's source id; no OpenAL source behind it.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;

    public Channel(int source) {
        this.source = source;
    }

    public void play() {
    }

    /** Called every sound tick while the sound plays; streamed data needs no refill without a sound device. */
    public void updateStream() {
    }
}
