// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public abstract class MidiEvent {

    private final long tick;
    private final long delta;

    protected MidiEvent(long tick, long delta) {
        this.tick = tick;
        this.delta = delta;
    }

    public long getTick() {
        return tick;
    }

    public long getDelta() {
        return delta;
    }
}
