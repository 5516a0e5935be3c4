package net.raltenix.midi_clock_service;

/**
 * Position of the clock within a looping sequence, counted in ticks. The lengths of a pass are
 * taken from the settings on the pass's first tick, so a setting changed during a pass applies
 * from the next pass.
 */
public class MidiClockCalculator {

    /**
     * Settings may be written from any thread. The clock's thread reads them only when a pass or
     * the count-in begins.
     */
    private volatile int resolution = 96;
    private volatile int timeSignatureNumerator = 4;
    private volatile int timeSignatureDenominator = 4;
    private volatile int sequenceNumberOfBars = 4;
    private volatile int arpeggiatorQuantize = 16;

    // lengths of the current pass, in ticks
    private int numberOfBars;
    private int numerator;
    private int beatTicks;
    private int barTicks;
    private int divisionTicks;
    private int clockTicks;

    /**
     * Within the count-in this stays below barTicks, and within a pass below barTicks *
     * numberOfBars.
     */
    private volatile int tickIndex;
    private volatile boolean startTempo;

    public MidiClockCalculator() {
        reset(false);
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        // Non-positive values are ignored, since the derived lengths divide by these settings.
        if (resolution > 0) this.resolution = resolution;
    }

    public int getTimeSignatureNumerator() {
        return timeSignatureNumerator;
    }

    public void setTimeSignatureNumerator(int timeSignatureNumerator) {
        if (timeSignatureNumerator > 0) this.timeSignatureNumerator = timeSignatureNumerator;
    }

    public int getTimeSignatureDenominator() {
        return timeSignatureDenominator;
    }

    public void setTimeSignatureDenominator(int timeSignatureDenominator) {
        if (timeSignatureDenominator > 0) this.timeSignatureDenominator = timeSignatureDenominator;
    }

    public int getSequenceNumberOfBars() {
        return sequenceNumberOfBars;
    }

    public void setSequenceNumberOfBars(int sequenceNumberOfBars) {
        if (sequenceNumberOfBars > 0) this.sequenceNumberOfBars = sequenceNumberOfBars;
    }

    public int getArpeggiatorQuantize() {
        return arpeggiatorQuantize;
    }

    public void setArpeggiatorQuantize(int arpeggiatorQuantize) {
        if (arpeggiatorQuantize > 0) this.arpeggiatorQuantize = arpeggiatorQuantize;
    }

    public void setDivision(int division) {
        setArpeggiatorQuantize(division);
    }

    public boolean getStartTempo() {
        return startTempo;
    }

    /** True on the last clock event of a pass of the sequence, never during the count-in. */
    public boolean getCanChangeSequence() {
        // Example: 4/4 at resolution 96 over 2 bars gives 768 ticks with a clock event every 4.
        // The last clock event index is 767 / 4 = 191.
        return !startTempo && getSequenceClockEventsIndex() == (barTicks * numberOfBars - 1) / clockTicks;
    }

    public int getSequenceBarIndex() {
        return tickIndex / barTicks;
    }

    public int getBarBeatIndex() {
        return (tickIndex % barTicks) / beatTicks;
    }

    public int getSequenceBeatIndex() {
        return tickIndex / beatTicks;
    }

    public int getBarDivisionIndex() {
        return (tickIndex % barTicks) / divisionTicks;
    }

    public int getSequenceDivisionIndex() {
        // Example: at 16 divisions per bar, division 3 of bar 1 is 1 * 16 + 3 = 19.
        return getSequenceBarIndex() * getBarNumberOfDivisions() + getBarDivisionIndex();
    }

    public int getDivisionTickIndex() {
        return (tickIndex % barTicks) % divisionTicks;
    }

    public int getBarNumberOfBeats() {
        return numerator;
    }

    public int getSequenceNumberOfBeats() {
        return numerator * numberOfBars;
    }

    public int getBarNumberOfDivisions() {
        return barTicks / divisionTicks;
    }

    public int getSequenceNumberOfDivision() {
        return getBarNumberOfDivisions() * numberOfBars;
    }

    public int getSequenceClockEventsIndex() {
        return tickIndex / clockTicks;
    }

    public int getBarClockEventsIndex() {
        return (tickIndex % barTicks) / clockTicks;
    }

    public int getBeatClockEventsIndex() {
        return (tickIndex % beatTicks) / clockTicks;
    }

    /** Back to the first tick, with a one-bar count-in first when startTempo is true. */
    void reset(boolean startTempo) {
        this.startTempo = startTempo;
        tickIndex = 0;
        applySettings();
    }

    /** Called before a tick's listeners: takes the settings on a pass's first tick. */
    void beginTick() {
        // The count-in's end and a pass's end both set the index back to zero, so each new pass
        // takes the settings current at its start.
        if (tickIndex == 0) applySettings();
    }

    boolean isClockEvent() {
        return tickIndex % clockTicks == 0;
    }

    /** Moves to the next tick; the count-in ends after one bar, a pass after the sequence. */
    void advance() {
        int next = tickIndex + 1;
        // The count-in lasts one bar and leads straight into index 0 of the first pass.
        if (next >= (startTempo ? barTicks : barTicks * numberOfBars)) {
            next = 0;
            startTempo = false;
        }
        tickIndex = next;
    }

    private void applySettings() {
        numerator = timeSignatureNumerator;
        numberOfBars = sequenceNumberOfBars;
        // Example: resolution 96 with denominator 8 gives a beat of 96 * 4 / 8 = 48 ticks. The
        // minimum of 1 keeps the later divisions from dividing by zero.
        beatTicks = Math.max(1, resolution * 4 / timeSignatureDenominator);
        barTicks = beatTicks * numerator;
        // Example: quantize 16 at resolution 96 gives 96 * 4 / 16 = 24 ticks.
        divisionTicks = Math.max(1, resolution * 4 / arpeggiatorQuantize);
        // MIDI clock has 24 clock events per quarter note, so at resolution 96 there is one every
        // 4 ticks. The minimum of 1 covers resolutions below 24.
        clockTicks = Math.max(1, resolution / 24);
    }
}
