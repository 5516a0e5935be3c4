package net.raltenix.midi_clock_service;

import java.util.concurrent.locks.LockSupport;

/**
 * A MIDI clock: a timing thread emits ticks at bpm * resolution / 60 per second, or, in slave
 * mode, an outside clock drives it through slaveClock(). Listener calls come on the thread that
 * emits the ticks.
 */
public class MidiClock {

    /**
     * Listener calls can also come on the caller's thread: setBpm, setResolution and the start,
     * continue and stop methods notify from whichever thread calls them.
     */
    public interface ClockListener {
        void onBpmChanged(float bpm);

        void OnResolutionChanged(int resolution);

        void OnNumeratorChanged(int numerator);

        void OnDenominatorChanged(int denominator);

        void OnNumberOfBarsChanged(int numberOfBars);

        void onLengthChanged(int numerator, int denominator, int resolution, int sequenceNumberOfBars);

        void onStart(boolean slave, float bpm, boolean startTempo);

        void onContinue(boolean slave);

        void onStop(boolean slave);

        void onDivisionChanged(int division);

        void onTick(MidiClockCalculator midiClockCalculator);

        void onClock(MidiClockCalculator midiClockCalculator);
    }

    private final MidiClockCalculator calculator;
    private volatile ClockListener listener;
    private volatile float bpm = 120f;
    private volatile Thread thread;
    private volatile boolean slaveStarted;

    public MidiClock() {
        calculator = new MidiClockCalculator();
    }

    public void setOnClockListener(ClockListener listener) {
        this.listener = listener;
    }

    public MidiClockCalculator getCalculator() {
        return calculator;
    }

    public float getBpm() {
        return bpm;
    }

    public void setBpm(float bpm) {
        // Zero or negative values are ignored, because run() divides by bpm. A zero tempo would
        // make a tick infinitely long.
        if (bpm <= 0) return;
        this.bpm = bpm;
        ClockListener l = listener;
        if (l != null) l.onBpmChanged(bpm);
    }

    public void setResolution(int resolution) {
        calculator.setResolution(resolution);
        ClockListener l = listener;
        if (l != null) {
            l.OnResolutionChanged(calculator.getResolution());
            l.onLengthChanged(calculator.getTimeSignatureNumerator(), calculator.getTimeSignatureDenominator(),
                    calculator.getResolution(), calculator.getSequenceNumberOfBars());
        }
    }

    /** True while the timing thread runs or the clock is slave-started. */
    public boolean isRunning() {
        return thread != null || slaveStarted;
    }

    public boolean isSlaveStarted() {
        return slaveStarted;
    }

    public synchronized boolean start(float bpm, boolean startTempo) {
        if (isRunning()) return false;
        // The tempo is only set when it differs, so onBpmChanged fires only on a real change.
        if (bpm != this.bpm) setBpm(bpm);
        calculator.reset(startTempo);
        // The thread is set as the clock's before onStart, so a listener calling isRunning() sees
        // true. The thread starts only after the listener returns.
        Thread t = newThread();
        ClockListener l = listener;
        if (l != null) l.onStart(false, this.bpm, startTempo);
        t.start();
        return true;
    }

    public synchronized boolean continueClock(float bpm) {
        if (isRunning()) return false;
        if (bpm != this.bpm) setBpm(bpm);
        Thread t = newThread();
        ClockListener l = listener;
        if (l != null) l.onContinue(false);
        t.start();
        return true;
    }

    /** Ends the timing thread and waits for it, unless called from a listener on that thread. */
    public boolean stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            if (t == null) return false;
            // The field is cleared under the lock, so only one concurrent stop() gets the thread.
            // The run loop ends when it sees the field is no longer itself.
            thread = null;
        }
        // This wakes the thread from parkNanos, so it exits now instead of after the rest of its
        // wait.
        LockSupport.unpark(t);
        // A listener calling stop() runs on the timing thread, and joining itself would never
        // return.
        if (t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored. onStop still follows, even if the thread may not
                // have ended yet.
                Thread.currentThread().interrupt();
            }
        }
        ClockListener l = listener;
        if (l != null) l.onStop(false);
        return true;
    }

    public synchronized boolean slaveStart() {
        if (isRunning()) return false;
        // Slave mode always starts at the first tick, with no count-in.
        calculator.reset(false);
        slaveStarted = true;
        ClockListener l = listener;
        if (l != null) l.onStart(true, bpm, false);
        return true;
    }

    public synchronized boolean slaveStop() {
        if (!slaveStarted) return false;
        slaveStarted = false;
        ClockListener l = listener;
        if (l != null) l.onStop(true);
        return true;
    }

    public synchronized boolean slaveContinue() {
        // Unlike slaveStart, the position is kept.
        if (isRunning()) return false;
        slaveStarted = true;
        ClockListener l = listener;
        if (l != null) l.onContinue(true);
        return true;
    }

    /** One clock event of an outside clock: emits ticks up to the next clock event. */
    public void slaveClock() {
        if (!slaveStarted) return;
        // This emits at least one tick, then runs up to the next clock event. At resolution 96 a
        // clock event is every 96/24 = 4 ticks, so one call emits 4 ticks. A slaveStop from a
        // listener ends the loop early.
        do {
            tick();
        } while (slaveStarted && !calculator.isClockEvent());
    }

    /** The timing thread, set as the clock's before it starts, so listeners see the clock running. */
    private Thread newThread() {
        Thread t = new Thread(this::run, "MidiClock");
        t.setDaemon(true);
        thread = t;
        return t;
    }

    /**
     * Emits every tick that is due, the first at once, then parks until the next one. Each
     * tick's length follows the current bpm and resolution.
     */
    private void run() {
        Thread me = Thread.currentThread();
        // Tick times are measured from this start, not from the last tick, so late wake-ups don't
        // add up to drift.
        long startNanos = System.nanoTime();
        double nextTickNanos = 0;
        while (thread == me) {
            // Every tick already due is emitted without parking, so a late wake-up sends a burst
            // rather than dropping ticks.
            while (thread == me && nextTickNanos <= System.nanoTime() - startNanos) {
                tick();
                // bpm and resolution are read on each tick. At 120 bpm and resolution 96, a tick
                // is 60e9 / 11520 ≈ 5,208,333 ns.
                nextTickNanos += 60e9 / (bpm * calculator.getResolution());
            }
            long wait = (long) nextTickNanos - (System.nanoTime() - startNanos);
            if (thread == me && wait > 0) LockSupport.parkNanos(wait);
        }
    }

    private void tick() {
        // This comes first, so on a pass's first tick the listeners already see the new pass's
        // lengths.
        calculator.beginTick();
        boolean clockEvent = calculator.isClockEvent();
        ClockListener l = listener;
        if (l != null) {
            l.onTick(calculator);
            if (clockEvent) l.onClock(calculator);
        }
        // This comes after the listeners, so they see the index of the tick being emitted.
        calculator.advance();
    }
}
