/*
 * Tests MidiClock and its MidiClockCalculator through Counter, a listener that tallies clock
 * events and records where the calculator places each one. Slave tests push clocks one at a time
 * with slaveClock, so their counts are exact. Timed tests let the clock run from start and poll
 * until a condition holds. JUnit builds a fresh instance per test, and setUp gives each new clock
 * resolution 3360 and two bars.
 */
package net.raltenix.midi_clock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class MidiClockTest {

    /** Counts events the way MidiClockService reads the calculator. */
    static class Counter implements MidiClock.ClockListener {
        /**
         * These are volatile because the timed tests read them from the test thread while the
         * clock's own thread increments them.
         */
        volatile int clocks, beats, bars, divisions, changes, starts, stops, continues;
        long firstBeat;
        final List<Boolean> beatStartTempo = new ArrayList<>();
        final List<Integer> beatIndexes = new ArrayList<>();
        final List<Long> changeTimes = new ArrayList<>();

        /**
         * A division starts where its tick index is 0; with the default division of 16 and two
         * bars, that gives 32 per pass.
         */
        public void onTick(MidiClockCalculator c) {
            if (c.getDivisionTickIndex() == 0) divisions++;
        }

        public void onClock(MidiClockCalculator c) {
            clocks++;
            if (c.getBarClockEventsIndex() == 0) bars++;
            if (c.getBeatClockEventsIndex() == 0) {
                if (beats == 0) firstBeat = System.nanoTime();
                beatStartTempo.add(c.getStartTempo());
                beatIndexes.add(c.getSequenceBeatIndex());
                beats++;
            }
            // In these tests this is true once per pass, and slavePass and passSeconds use it to
            // mark where a pass ends.
            if (c.getCanChangeSequence()) {
                changeTimes.add(System.nanoTime());
                changes++;
            }
        }

        public void onStart(boolean slave, float bpm, boolean startTempo) { starts++; }
        public void onContinue(boolean slave) { continues++; }
        public void onStop(boolean slave) { stops++; }
        public void onBpmChanged(float bpm) {}
        public void OnResolutionChanged(int r) {}
        public void OnNumeratorChanged(int n) {}
        public void OnDenominatorChanged(int d) {}
        public void OnNumberOfBarsChanged(int b) {}
        public void onLengthChanged(int n, int d, int r, int b) {}
        public void onDivisionChanged(int d) {}
    }

    private final MidiClock clock = new MidiClock();
    private final MidiClockCalculator calc = clock.getCalculator();
    private Counter counter = new Counter();

    @Before
    public void setUp() {
        clock.setOnClockListener(counter);
        clock.setResolution(3360);
        calc.setSequenceNumberOfBars(2);
    }

    /** Drives the slave clock until a pass ends; returns its clock events. */
    private int slavePass() {
        // Taking the counts before the loop keeps the result to this pass's clocks; the loop stops
        // once the calculator has flagged one sequence change.
        int start = counter.clocks, changes = counter.changes;
        while (counter.changes == changes) clock.slaveClock();
        return counter.clocks - start;
    }

    private void run(float bpm, boolean startTempo, BooleanSupplier until) throws InterruptedException {
        assertTrue(clock.start(bpm, startTempo));
        // Polls every 5 ms for at most 4000 rounds, about 20 seconds, then stops; the assert after
        // it fails if the condition never held.
        for (int i = 0; i < 4000 && !until.getAsBoolean(); i++) Thread.sleep(5);
        clock.stop();
        assertTrue(until.getAsBoolean());
    }

    @Test
    public void passCountsAndLengthChangeAtNextPass() {
        assertTrue(clock.slaveStart());
        // At 24 clocks per quarter note, 4 beats a bar and 2 bars give 192 clocks, 8 beats and 2
        // bars.
        assertEquals(192, slavePass());
        assertEquals(8, counter.beats);
        assertEquals(2, counter.bars);
        assertEquals(32, counter.divisions);
        assertEquals(1, counter.changes);

        for (int i = 0; i < 50; i++) clock.slaveClock();
        // The length is set 50 clocks into a pass, so that pass still runs its remaining 142
        // clocks of two bars, and only the next pass has one bar of 96 clocks.
        calc.setSequenceNumberOfBars(1);
        assertEquals(142, slavePass());
        assertEquals(96, slavePass());
        assertEquals(8 + 8 + 4, counter.beats);
    }

    @Test
    public void countInBarComesFirstAndFirstBeatAtOnce() throws InterruptedException {
        calc.setSequenceNumberOfBars(1);
        long start = System.nanoTime();
        run(600f, true, () -> counter.beats >= 9);
        // At 600 bpm a beat lasts 100 ms, so a first beat within 50 ms means it comes at start
        // rather than a beat later.
        assertTrue(counter.firstBeat - start < 50_000_000L);
        // The four beats of the count-in bar report start tempo; the fifth is the sequence's beat
        // 0.
        assertEquals(Arrays.asList(true, true, true, true, false), counter.beatStartTempo.subList(0, 5));
        assertEquals(0, (int) counter.beatIndexes.get(4));
        assertEquals(1, counter.changes);
    }

    private double passSeconds(float bpm) throws InterruptedException {
        counter = new Counter();
        clock.setOnClockListener(counter);
        run(bpm, false, () -> counter.changes >= 2);
        return (counter.changeTimes.get(1) - counter.changeTimes.get(0)) / 1e9;
    }

    @Test
    public void passTimeFollowsBpm() throws InterruptedException {
        calc.setSequenceNumberOfBars(1);
        double slow = passSeconds(480f);
        double fast = passSeconds(960f);
        // One 4/4 bar at 480 bpm is 4 × 0.125 s = 0.5 s, and doubling the bpm halves it.
        assertEquals(2.0, slow / fast, 0.5);
        assertEquals(1.0, slow / 0.5, 0.3);
    }

    @Test
    public void settersIgnoreValuesNotAboveZero() {
        clock.setBpm(90f);
        clock.setBpm(0f);
        clock.setResolution(-1);
        calc.setTimeSignatureNumerator(0);
        calc.setTimeSignatureDenominator(-4);
        calc.setSequenceNumberOfBars(0);
        calc.setDivision(0);
        assertEquals(90f, clock.getBpm(), 0f);
        // The resolution of 3360 and the two bars come from setUp, and 4/4 with division 16 are
        // the defaults that the zero and negative values left in place.
        assertEquals(Arrays.asList(3360, 4, 4, 2, 16), Arrays.asList(calc.getResolution(),
                calc.getTimeSignatureNumerator(), calc.getTimeSignatureDenominator(),
                calc.getSequenceNumberOfBars(), calc.getArpeggiatorQuantize()));
    }

    @Test
    public void stopAndContinueActOnlyWhenThereIsSomethingToDo() {
        assertTrue(clock.start(120f, false));
        // Starting a running clock, stopping a stopped one or continuing a running one returns
        // false and sends no event, as the counts below show.
        assertFalse(clock.start(120f, false));
        assertTrue(clock.stop());
        assertFalse(clock.stop());
        assertTrue(clock.continueClock(120f));
        assertFalse(clock.continueClock(120f));
        assertTrue(clock.stop());
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(counter.starts, counter.continues, counter.stops));

        counter.clocks = 0;
        assertTrue(clock.slaveStart());
        for (int i = 0; i < 10; i++) clock.slaveClock();
        assertTrue(clock.slaveStop());
        assertFalse(clock.slaveStop());
        // After slaveStop a clock delivers no event, and slaveContinue resumes at index 10 rather
        // than 0.
        clock.slaveClock();
        assertEquals(10, counter.clocks);
        assertTrue(clock.slaveContinue());
        assertEquals(10, calc.getSequenceClockEventsIndex());
    }
}
