/*
 * Robolectric tests of playback: the play and full-screen controls, the count-in, the bpm dialog,
 * notification broadcasts, the clock service's lifecycle and bar mutes. Some tests let the clock's
 * own thread run and poll the UI with waitFor, idling the main looper between checks. Others drive
 * the clock in slave mode, so each slaveClock call produces its notes at once and the note counts
 * are exact. Results are read from the synth's received messages, from the project and from the
 * shown texts. stopClock runs after every test so that no timing thread outlives it.
 */
package net.raltenix.metronome

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import net.raltenix.metronome.project.Project
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /** Helpers for the tests of playback; SequencerTest imports them. */
    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        /**
         * Returns an editor, so callers must commit before start() for the launched activity to
         * read the value.
         */
        fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        fun key(id: Int) = RuntimeEnvironment.getApplication().getString(id)
        fun MainActivity.frag(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        /**
         * Fails at once if the tag is missing, is not a DialogFragment, or has no dialog yet.
         */
        fun MainActivity.dialog(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
        /**
         * Idles after the click so UI updates posted by the handler are done before the next
         * check.
         */
        fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        /** A copy of the messages the synth got so far (the clock's thread may be adding). */
        fun MainActivity.sent() = fluidSynthService!!.receivedMessages.toList()
        /** Note-ons on channel 10 (the project's sounds) with this note. */
        fun MainActivity.notes(note: Int) = sent().count { it[0] == 0x99.toByte() && it[1] == note.toByte() }
        /** The controls' play button: its text and whether it is selected. */
        fun MainActivity.playButton() = frag("controls_fragment").findViewById<TextView>(R.id.playButton).let { it.text.toString() to it.isSelected }

        /**
         * Polls cond for up to ten seconds and idles the main looper each round, so updates posted
         * from the clock thread reach the views. It fails with "timed out" once the deadline
         * passes.
         */
        fun waitFor(cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (true) {
                idle()
                if (cond()) return
                assertTrue("timed out", System.currentTimeMillis() < end)
                // Sleeping between polls gives the clock's thread time to run.
                Thread.sleep(20)
            }
        }
    }

    private lateinit var a: MainActivity

    private fun start() = AppStart.launch().also { a = it.get() }

    @After
    fun stopClock() {
        // Stops the timing thread after each test; the ?. call skips the stop when no clock
        // service is bound.
        a.midiClockService?.stop()
    }

    @Test
    fun startLoadsDefaultThenSavedProject() {
        val c = start()
        val seq = a.frag(SequenceFragment.TAG)
        assertEquals(listOf("4/4", "16", "2"), listOf(R.id.tsTextView, R.id.divisionTextView, R.id.numberOfBarTextView).map { seq.text(it) })
        assertEquals("#1E88E5", a.project!!.getSequence(0)!!.color)
        // The bpm is set and the activity destroyed, and the second start must read 123 back, so
        // the project is stored on the way down.
        a.project!!.bpm = 123f
        c.pause().stop().destroy()
        start()
        assertEquals(123f, a.project!!.bpm)
    }

    @Test
    fun playButtonPlaysBeatsAndStops() {
        start()
        // At 300 bpm beats are 0.2 s apart, so the wait for the second beat stays well inside
        // waitFor's limit.
        a.project!!.bpm = 300f
        val controls = a.frag("controls_fragment")
        controls.tap(R.id.playButton)
        // The button turns into a selected Stop as soon as the tap is handled, before any beat has
        // played.
        assertEquals("Stop" to true, a.playButton())
        waitFor { a.frag(PlayFragment.TAG).text(R.id.beatTextView) == "2/4" }
        // Note 75 is the beat note counted in pass(); at least one note-on for it at velocity 100
        // must have reached the synth.
        assertTrue(a.sent().any { it.contentEquals(byteArrayOf(0x99.toByte(), 75, 100)) })
        controls.tap(R.id.playButton)
        // Stopping is synchronous: isRunning is already false right after the tap.
        assertFalse(a.midiClockService!!.isRunning())
        assertEquals("Play" to false, a.playButton())
    }

    @Test
    fun countInShowsFirstBarWithStartTempo() {
        // Start tempo behavior 1 is committed before start, so the launched activity plays the
        // count-in this test checks.
        prefs().putInt(key(R.string.prefs_start_tempo_behavior), 1).commit()
        start()
        a.project!!.bpm = 200f
        a.frag("controls_fragment").tap(R.id.playButton)
        val play = a.frag(PlayFragment.TAG)
        // The count-in text stays empty until the first tick arrives from the clock thread, so the
        // test waits for it to fill.
        waitFor { play.text(R.id.startTempoTextView) != "" }
        assertEquals("4", play.text(R.id.startTempoTextView))
        waitFor { play.text(R.id.beatTextView) == "1/4" }
        // Once the first bar proper shows 1/4, the count-in text has been cleared.
        assertEquals("", play.text(R.id.startTempoTextView))
    }

    @Test
    fun bpmDialogButtonsChangeProjectAndClock() {
        start()
        // The project starts at 90 bpm, so the steps run 90 + 1 = 91, + 5 = 96, − 1 = 95, − 5 =
        // 90.
        a.frag("controls_fragment").tap(R.id.bpmTextView)
        val dialog = a.dialog(BpmDialogFragment.TAG)
        for ((id, bpm) in listOf(R.id.plusButton to 91f, R.id.increaseFiveButton to 96f, R.id.minusButton to 95f, R.id.decreaseFiveButton to 90f)) {
            dialog.findViewById<View>(id).performClick()
            idle()
            assertEquals(bpm, a.project!!.bpm)
            // Each step must reach the clock service at once, not only the project.
            assertEquals(bpm, a.midiClockService!!.getBpm())
        }
        // a step stops at the limits 10..350
        for ((from, id, bpm) in listOf(Triple(349f, R.id.increaseFiveButton, 350f), Triple(11f, R.id.decreaseFiveButton, 10f))) {
            // 349 + 5 would give 354 and 11 − 5 would give 6, so both results must be clamped to
            // the nearest limit.
            a.project!!.bpm = from
            dialog.findViewById<View>(id).performClick()
            assertEquals(bpm, a.project!!.bpm)
        }
    }

    @Test
    fun fullScreenButtonShowsPlayViewAndCloseHidesIt() {
        start()
        val container = a.findViewById<View>(R.id.fragment_play_container)
        assertEquals(View.GONE, container.visibility)
        a.frag("controls_fragment").tap(R.id.fullScreenButton)
        // The full-screen button makes the play container visible, and the play view's close
        // button hides it again.
        assertEquals(View.VISIBLE, container.visibility)
        a.frag(PlayFragment.TAG).tap(R.id.closeButton)
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun notificationBroadcastsStartAndStopTheClock() {
        prefs().putInt(key(R.string.prefs_start_tempo_behavior), 1).commit()
        start()
        for ((action, running) in listOf(1 to true, 0 to false)) {
            // Action id 1 starts the clock and 0 stops it, sent the way the notification's
            // broadcast is.
            a.sendBroadcast(Intent("net_raltenix_metronome_notification_action")
                .putExtra("net_raltenix_metronome_notification_broadcast_action_id", action))
            idle()
            assertEquals(running, a.midiClockService!!.isRunning())
            // the count-in follows the setting, as with the controls' Play
            if (running) waitFor { a.frag(PlayFragment.TAG).text(R.id.startTempoTextView) == "4" }
            // The play button follows the clock through posted updates, so its new state is polled
            // for rather than read at once.
            waitFor { a.playButton() == (if (running) "Stop" to true else "Play" to false) }
        }
    }

    @Test
    fun clockServiceTakesARestartWithoutIntentAndStopsWhenDestroyed() {
        start()
        val clock = a.midiClockService!!
        // the system restarts a killed sticky service with no intent
        clock.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        a.frag("controls_fragment").tap(R.id.playButton)
        assertTrue(clock.isRunning())
        // onDestroy must stop a clock that is running.
        clock.onDestroy()
        assertFalse(clock.isRunning())
    }

    /** One pass of the default sequence (2 bars of 4/4, 16th divisions): counts of repeat, beat, division and accent note-ons. */
    private fun pass(): List<Int> {
        val clock = a.midiClockService!!
        // Ends any pass left from the previous call first; slaveStart refuses while the clock is
        // already running.
        clock.slaveStop()
        // Points playback at the first sequencer item, so every pass plays sequence 0.
        a.viewModel!!.playingSequencerItemIndex = 0
        a.fluidSynthService!!.receivedMessages.clear()
        clock.slaveStart()
        // 192 clock events make one pass: 2 bars of 4/4 is 8 beats, and at 24 clock events per
        // beat 8 × 24 = 192.
        repeat(192) { clock.slaveClock() }
        return listOf(49, 75, 70, 82).map { a.notes(it) }
    }

    @Test
    fun barMutesSilenceBeatDivisionAndAccent() {
        start()
        val p = a.project!!
        val s = p.getSequence(0)!!
        // Accenting division 5 gives the 2 accents expected across the 2 bars, against 32
        // divisions (2 × 16) and 8 beats.
        s.setDivisionAccents(5, true)
        assertEquals(listOf(1, 8, 32, 2), pass())
        for (row in listOf(Project.SOUND_TYPE_BEAT, Project.SOUND_TYPE_DIVISION, Project.SOUND_TYPE_DIVISION_ACCENT)) {
            // Muting bar 1 for beat, division and accent halves those counts (8 to 4, 32 to 16, 2
            // to 1), while the repeat sound stays at 1.
            s.setBarSoundMute(row, 1, true)
        }
        assertEquals(listOf(1, 4, 16, 1), pass())
        // Turning off bar mutes for sequence 0 brings back the full counts, although the mutes
        // themselves stay set.
        p.setSequenceBarsMuteEnable(0, false)
        assertEquals(listOf(1, 8, 32, 2), pass())
        // Muting the division sound silences all 32 divisions, while the 2 accents still play.
        p.divisionSound!!.mute = true
        assertEquals(listOf(1, 8, 0, 2), pass())
    }
}
