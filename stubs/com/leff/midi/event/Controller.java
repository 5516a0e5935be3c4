// Small replacement for the outside MIDI library's event classes (com.leff.midi): it holds values only.
package com.leff.midi.event;

public class Controller extends ChannelEvent {

    private final int controllerType;
    private final int value;

    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0, channel);
        this.controllerType = controllerType;
        this.value = value;
    }

    public int getControllerType() {
        return controllerType;
    }

    public int getValue() {
        return value;
    }
}
