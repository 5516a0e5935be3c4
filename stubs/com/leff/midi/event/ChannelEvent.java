// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public abstract class ChannelEvent extends MidiEvent {

    private final int channel;

    protected ChannelEvent(long tick, long delta, int channel) {
        super(tick, delta);
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
