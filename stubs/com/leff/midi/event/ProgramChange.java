// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public class ProgramChange extends ChannelEvent {

    private final int programNumber;

    public ProgramChange(long tick, long delta, int channel, int programNumber) {
        super(tick, delta, channel);
        this.programNumber = programNumber;
    }

    public int getProgramNumber() {
        return programNumber;
    }
}
