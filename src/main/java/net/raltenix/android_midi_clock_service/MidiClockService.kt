/*
 * A bound Android service that owns one MidiClock and relays its events to a single, weakly held
 * listener. Clients bind, obtain the service through the binder and register an OnClockListener.
 * They then drive the clock with the start, stop and continue calls, in master or slave form, each
 * of which first checks the clock's running state before delegating. The clock is built at 65 BPM
 * during construction, and an adapter turns its tick and clock events into division, sequence, bar
 * and beat callbacks. Getters return fixed defaults when the clock or its calculator is absent.
 */
package net.raltenix.android_midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import java.lang.ref.WeakReference

import net.raltenix.midi_clock_service.MidiClock
import net.raltenix.midi_clock_service.MidiClockCalculator

class MidiClockService : Service() {

    /**
     * These methods are called from inside MidiClock's listener callbacks, so they run on whatever
     * thread MidiClock uses to fire them.
     */
    interface OnClockListener {
        fun onStartPlaying(slave: Boolean, bpm: Float, startTempo: Boolean)
        fun onContinuePlaying(slave: Boolean)
        fun onStopPlaying(slave: Boolean)
        fun onBpmChanged(bpm: Float)
        fun onLengthChanged(resolution: Int, numerator: Int, denominator: Int, arpeggiatorNumberOfBars: Int)
        fun onSequence()
        fun onDivision(
            startTempo: Boolean, 
            barNumberOfQuantize: Int, barQuantizeIndex: Int,
            sequenceNumberOfQuantize: Int, sequenceQuantizeIndex: Int,
            sequenceBarIndex: Int
        )
        fun onClock(midiClockCalculator: MidiClockCalculator?)
        fun onBar(sequenceBarIndex: Int, startTempo: Boolean)
        fun onBeat(
            startTempo: Boolean,
            barBeatCount: Int, barBeatPosition: Int,
            sequenceBeatCount: Int, sequenceBeatPosition: Int,
            sequenceBarIndex: Int
        )
    }

    /**
     * Returned by onBind so that in-process clients can reach the service instance and call its
     * methods directly.
     */
    inner class MidiClockServiceBinder : Binder() {
        val service: MidiClockService
            get() = this@MidiClockService
    }

    /**
     * One binder instance is created per service and handed to every bind.
     */
    private val binder: IBinder = MidiClockServiceBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onRebind(intent: Intent?) {
        Log.d("Volcano", "Volcano MidiClockService::onRebind()")
        super.onRebind(intent)
    }

    override fun onCreate() {
    }

    override fun onDestroy() {
        // A running clock's timing thread would outlive the service.
        stop()
    }

    /**
     * Only logs; the return value keeps the default restart behaviour of Service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("Volcano", "Volcano MidiClockService::onStartCommand() flags: $flags")
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The field is assigned only in setupClock and is never set back to null here, so the null
     * checks below only supply fallbacks.
     */
    private var midiClock: MidiClock? = null
    /**
     * Because the reference is weak, the service does not keep the listener alive. If the caller
     * drops it, get() returns null and events are silently discarded.
     */
    private var onClockListenerRef: WeakReference<OnClockListener>? = null
    /**
     * Only one listener is held at a time: a new call replaces the old one, and passing null
     * clears it.
     */
    fun setOnClockListener(onClockListener: OnClockListener?) {
        onClockListenerRef =
            if (onClockListener != null) WeakReference(onClockListener) else null
    }

    /**
     * This runs at construction, before onCreate, so the clock exists before any client binds. Its
     * tempo stays at 65 BPM until start or setBpm changes it.
     */
    init {
        setupClock(65F)
    }

    /**
     * Creates a new MidiClock and attaches an adapter that reads calculator state back through the
     * midiClock field.
     */
    private fun setupClock(bpm: Float) {
        midiClock = MidiClock()
        if (midiClock != null) midiClock!!.setBpm(bpm)
        if (midiClock != null) midiClock!!.setOnClockListener(object : MidiClock.ClockListener {
            override fun onBpmChanged(bpm: Float) {
                onClockListenerRef?.get()?.onBpmChanged(bpm)
            }

            // Individual changes to resolution, numerator, denominator, bar count and division are
            // dropped. Only onLengthChanged carries these values to the listener.
            override fun OnResolutionChanged(resolution: Int) {
            }

            override fun OnNumeratorChanged(numerator: Int) {
            }

            override fun OnDenominatorChanged(denominator: Int) {
            }

            override fun OnNumberOfBarsChanged(numberOfBars: Int) {
            }

            override fun onLengthChanged(
                numerator: Int,
                denominator: Int,
                resolution: Int,
                sequenceNumberOfBars: Int
            ) {
                // Reorders the arguments. The clock reports (numerator, denominator, resolution,
                // bars), while the listener expects resolution first, so (4, 4, 96, 2) arrives as
                // (96, 4, 4, 2).
                onClockListenerRef?.get()?.onLengthChanged(
                    resolution,
                    numerator,
                    denominator,
                    sequenceNumberOfBars
                )
            }

            override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
                onClockListenerRef?.get()?.onStartPlaying(slave, bpm, startTempo)
            }

            override fun onContinue(slave: Boolean) {
                onClockListenerRef?.get()?.onContinuePlaying(slave)
            }

            override fun onStop(slave: Boolean) {
                onClockListenerRef?.get()?.onStopPlaying(slave)
            }

            override fun onDivisionChanged(division: Int) {
            }

            override fun onTick(midiClockCalculator: MidiClockCalculator?) {
                if (midiClockCalculator == null) return
                // Ticks in the middle of a division are ignored, so onDivision fires once per
                // division, on its first tick.
                if (midiClockCalculator.divisionTickIndex != 0) return

                onClockListenerRef?.get()?.onDivision(
                    midiClockCalculator.startTempo,
                    midiClockCalculator.barNumberOfDivisions,
                    midiClockCalculator.barDivisionIndex,
                    midiClockCalculator.sequenceNumberOfDivision,
                    midiClockCalculator.sequenceDivisionIndex,
                    midiClockCalculator.sequenceBarIndex,
                )
            }

            // Each notification below is checked independently of the others.
            override fun onClock(midiClockCalculator: MidiClockCalculator?) {
                // Reads the calculator through midiClock rather than the parameter passed in. The
                // listener's onClock is suppressed while startTempo is true.
                if (!(midiClock?.calculator?.startTempo ?: false)) {
                    onClockListenerRef?.get()?.onClock(midiClock?.calculator)
                }

                // When one clock event starts a new sequence, it also starts a bar and a beat, so
                // the listener receives onSequence, then onBar, then onBeat, in that order.
                if (midiClock?.calculator?.sequenceClockEventsIndex == 0) {
                    onClockListenerRef?.get()?.onSequence()
                }

                if (midiClock?.calculator?.barClockEventsIndex == 0) {
                    // Falls back to bar index -1 when the calculator is absent, whereas onBeat
                    // below uses 0 for the same index.
                    onClockListenerRef?.get()?.onBar(
                        midiClock?.calculator?.sequenceBarIndex ?: -1,
                        midiClock?.calculator?.startTempo ?: false
                    )
                }

                if (midiClock?.calculator?.beatClockEventsIndex == 0) {
                    onClockListenerRef?.get()?.onBeat(
                        midiClock?.calculator?.startTempo ?: false,
                        midiClock?.calculator?.barNumberOfBeats ?: 1,
                        midiClock?.calculator?.barBeatIndex ?: 0,
                        midiClock?.calculator?.sequenceNumberOfBeats ?: 1,
                        midiClock?.calculator?.sequenceBeatIndex ?: 0,
                        midiClock?.calculator?.sequenceBarIndex ?: 0,
                    )
                }
            }
        })
    }

    /**
     * Refuses to start while the clock is running. The tempo, time signature, bar count and
     * quantize are all written before MidiClock.start, so playback begins with the new values. The
     * BPM is applied twice, once via setBpm and once as the argument to start.
     */
    fun start(
        bpm: Float,
        numeratorTimeSignature: Int,
        denominatorTimeSignature: Int,
        numberOfBarSequence: Int,
        quantize: Int,
        startTempo: Boolean,
    ): Boolean {
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == true) {
                return false
            }
        }
        midiClock?.setBpm(bpm)
        midiClock?.calculator?.setTimeSignatureNumerator(numeratorTimeSignature)
        midiClock?.calculator?.setTimeSignatureDenominator(denominatorTimeSignature)
        midiClock?.calculator?.setSequenceNumberOfBars(numberOfBarSequence)
        midiClock?.calculator?.setArpeggiatorQuantize(quantize)
        return midiClock?.start(bpm, startTempo) ?: false
    }

    /**
     * Starts in slave mode, following incoming clock pulses delivered through slaveClock. Like
     * start, it is rejected while the clock is running.
     */
    fun slaveStart(): Boolean {
        Log.d("Volcano", "Volcano MidiClockService::slaveStart()")
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == true) {
                return false
            }
        }
        return midiClock?.slaveStart() ?: false
    }

    /**
     * Returns false when the clock is idle, so the call from onDestroy does nothing if playback
     * has already stopped.
     */
    fun stop(): Boolean {
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == false) {
                return false
            }
        }
        return midiClock?.stop() ?: false
    }

    /**
     * Uses the same idle guard as stop, but ends slave-mode playback.
     */
    fun slaveStop(): Boolean {
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == false) {
                return false
            }
        }
        return midiClock?.slaveStop() ?: false
    }

    fun continuePlaying(): Boolean {
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == true) {
                return false
            }
        }
        // Resumes at the clock's current BPM. The result is a nullable Boolean, so a null result
        // is reported as false.
        val res = midiClock?.continueClock(midiClock?.bpm ?: 60F)
        if (res == true) return true
        return false
    }

    fun slaveContinue(): Boolean {
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        if (midiClock == null) {
            return false
        }
        if (midiClock != null) {
            if (midiClock!!.isRunning == true) {
                return false
            }
        }
        return (midiClock?.slaveContinue() ?: false) == true
    }

    /**
     * No running-state guard here. Every external pulse is forwarded, and MidiClock decides
     * whether to act on it.
     */
    fun slaveClock() {
        Log.d("Volcano", "Volcano MidiClockService::slaveClock() midiClock.isSlaveStarted: ${midiClock?.isSlaveStarted}")

        midiClock?.slaveClock()
    }

    fun getResolution(): Int {
        // Each getter falls back to a fixed value when the calculator is missing, for example 96
        // for resolution and 4 for the numerator.
        return midiClock?.calculator?.resolution ?: 96
    }

    fun setResolution(resolution: Int) {
        midiClock?.setResolution(resolution)
    }

    fun getBpm(): Float {
        return midiClock?.bpm ?: 60F
    }

    fun setBpm(bpm: Float) {
        midiClock?.setBpm(bpm)
    }

    fun getNumerator(): Int {
        return midiClock?.calculator?.timeSignatureNumerator ?: 4
    }

    fun setNumerator(numerator: Int) {
        // Assigns the calculator property directly, whereas start goes through
        // setTimeSignatureNumerator.
        midiClock?.calculator?.timeSignatureNumerator = numerator
    }

    fun getDenominator(): Int {
        return midiClock?.calculator?.timeSignatureDenominator ?: 4
    }

    fun setDenominator(denominator: Int) {
        midiClock?.calculator?.timeSignatureDenominator = denominator
    }

    fun getNumberOfBars(): Int {
        return midiClock?.calculator?.sequenceNumberOfBars ?: 4
    }

    fun setNumberOfBars(numberOfBars: Int) {
        midiClock?.calculator?.sequenceNumberOfBars = numberOfBars
    }

    /**
     * Reads arpeggiatorQuantize, the same value start sets through setArpeggiatorQuantize, while
     * setDivision below calls the calculator's setDivision.
     */
    fun getDivision(): Int {
        return midiClock?.calculator?.arpeggiatorQuantize ?: 16
    }

    fun setDivision(division: Int) {
        midiClock?.calculator?.setDivision(division)
    }

    fun isRunning(): Boolean {
        return midiClock?.isRunning ?: false
    }

    fun getCalculatorSequenceBarIndex(): Int {
        // Returns -1 when the calculator is absent, matching the fallback used for onBar.
        return midiClock?.calculator?.sequenceBarIndex ?: -1
    }
}
