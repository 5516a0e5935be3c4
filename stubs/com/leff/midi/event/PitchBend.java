// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public class PitchBend extends ChannelEvent {

    private final int leastSignificantBits;
    private final int mostSignificantBits;

    public PitchBend(long tick, int channel, int leastSignificantBits, int mostSignificantBits) {
        super(tick, 0, channel);
        this.leastSignificantBits = leastSignificantBits;
        this.mostSignificantBits = mostSignificantBits;
    }

    public int getLeastSignificantBits() {
        return leastSignificantBits;
    }

    public int getMostSignificantBits() {
        return mostSignificantBits;
    }
}
