// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {

    private final int noteValue;
    private final int velocity;

    public NoteOn(long tick, int channel, int noteValue, int velocity) {
        super(tick, 0, channel);
        this.noteValue = noteValue;
        this.velocity = velocity;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getVelocity() {
        return velocity;
    }
}
