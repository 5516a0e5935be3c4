/*
 * Robolectric tests that drive the Sequence screen's buttons, its time signature dialog and its
 * bars mute grid, then check both the first sequence in the project and the text shown. Each
 * lookup helper resolves the fragment and its view again on every call, because the screen's view
 * is recreated when the back stack returns to it. Each click is followed by idling the main
 * looper, so that updates posted by the click run before the assertions. The bars mute test also
 * plays through the MIDI clock in slave mode and counts the Note On messages the synth service
 * received.
 */
package net.raltenix.metronome

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import net.raltenix.metronome.fragments.SequenceBarsMuteFragment
import net.raltenix.metronome.project.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SequenceEditTest {

    private val activity = AppStart.launch().get()
    /**
     * This re-reads the project on every access, so it follows a project that has been replaced,
     * as in the last test.
     */
    private val sequence get() = activity.project!!.getSequence(0)!!
    /**
     * Callers must resolve this again after navigating, because the old view is dropped while
     * another screen is shown.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentByTag(SequenceFragment.TAG)!!.requireView()
    private fun text(id: Int, root: View = screen()) = root.findViewById<TextView>(id).text.toString()

    private fun click(id: Int, root: View = screen()) {
        root.findViewById<View>(id).performClick()
        // Runs the work the click posted to the main thread, so the model and views are up to date
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The bar index is the cell's position in the first row, so it counts from 0: cell 1 is the
     * second bar.
     */
    private fun barsMuteCell(bar: Int): Button {
        val grid = activity.supportFragmentManager.findFragmentByTag(SequenceBarsMuteFragment.TAG)!!.requireView()
        // first row: the beat sound
        val row = grid.findViewById<ViewGroup>(R.id.soundsLayout).getChildAt(0)
        return (row.findViewById<ViewGroup>(R.id.cellsLayout).getChildAt(bar) as ViewGroup).findViewById(R.id.cellButton)
    }

    @Test
    fun sequenceEdit() {
        // The sequence starts at 4/4, so plus on the numerator gives 5 and minus on the
        // denominator gives 2.
        click(R.id.numeratorPlusButton)
        click(R.id.denominatorMinusButton)
        assertEquals(5, sequence.timeSignatureNumerator)
        assertEquals(2, sequence.timeSignatureDenominator)
        assertEquals("5/2", text(R.id.tsTextView))
        click(R.id.numeratorMinusButton)
        click(R.id.denominatorPlusButton)
        assertEquals("4/4", text(R.id.tsTextView))

        // Division steps through fixed values here: from 16, plus gives 24, and two minuses give
        // 16 and then 12.
        click(R.id.divisionPlusButton)
        assertEquals(24, sequence.division)
        assertEquals("24", text(R.id.divisionTextView))
        click(R.id.divisionMinusButton)
        click(R.id.divisionMinusButton)
        assertEquals(12, sequence.division)
        // The row holds one accent view per division step, so 12 steps give 12 children.
        val accents = screen().findViewById<LinearLayout>(R.id.divisionAccentsLayout)
        assertEquals(12, accents.childCount)

        // This click is not followed by idling, so the accent is stored and the view is selected
        // synchronously.
        accents.getChildAt(2).performClick()
        assertTrue(sequence.getDivisionAccent(2))
        assertTrue(accents.getChildAt(2).isSelected)

        click(R.id.numberOfBarPlusButton)
        assertEquals(3, sequence.numberOfBars)
        assertEquals("3", text(R.id.numberOfBarTextView))
        click(R.id.numberOfBarMinusButton)
        assertEquals("2", text(R.id.numberOfBarTextView))

        // The repeat count belongs to sequencer item 0, not to the sequence, and starts at 4.
        click(R.id.repeatPlusButton)
        assertEquals(5, activity.project!!.sequencer!!.items[0].numberOfLoop)
        assertEquals("5", text(R.id.repeatTextView))
        click(R.id.repeatMinusButton)
        assertEquals("4", text(R.id.repeatTextView))

        // The division mute is stored on the project's division sound, which every sequence
        // shares.
        click(R.id.divisionMuteButton)
        assertTrue(activity.project!!.divisionSound!!.mute)
        assertTrue(screen().findViewById<View>(R.id.divisionMuteButton).isSelected)
    }

    @Test
    fun timeSignatureDialog() {
        click(R.id.timeSignatureLayout)
        val dialog = (activity.supportFragmentManager.findFragmentByTag(BarTimeSignatureDialogFragment.TAG) as DialogFragment).dialog!!
        // The dialog's buttons live in its own window, so lookups use its decor view rather than
        // the screen.
        val root = dialog.window!!.decorView
        click(R.id.numeratorNextButton, root)
        click(R.id.denominatorPrevButton, root)
        assertEquals(5, sequence.timeSignatureNumerator)
        assertEquals(2, sequence.timeSignatureDenominator)
        assertEquals("5/2", text(R.id.timeSignatureTextView, root))
        // Two steps back from 5 give 3, and one step forward from 2 gives 4. The new value shows
        // both in the dialog and on the screen behind it.
        click(R.id.numeratorPrevButton, root)
        click(R.id.numeratorPrevButton, root)
        click(R.id.denominatorNextButton, root)
        assertEquals("3/4", text(R.id.timeSignatureTextView, root))
        assertEquals("3/4", text(R.id.tsTextView))
    }

    @Test
    fun barsMuteSilencesThatBarsBeats() {
        click(R.id.barsMuteButton)
        barsMuteCell(1).performClick()
        assertTrue(sequence.getBarSound(Project.SOUND_TYPE_BEAT, 1)!!.mute)
        // A muted cell shows an empty label.
        assertEquals("", barsMuteCell(1).text.toString())

        val clock = activity.midiClockService!!
        val received = activity.fluidSynthService!!.receivedMessages
        val beat = activity.project!!.beatSound!!
        // This is a MIDI Note On: status 0x90 plus the beat sound's channel, then its note and
        // velocity. A message counts as a beat only when all three bytes match.
        val beatBytes = byteArrayOf((0x90 + beat.channel).toByte(), beat.noteValue.toByte(), beat.velocity.toByte())
        fun beats() = received.count { it.contentEquals(beatBytes) }
        try {
            assertTrue(clock.slaveStart())
            // Clearing after the start leaves only the notes from the clocks below in the list.
            received.clear()
            // At 24 clocks per quarter note, a 4/4 bar takes 96 clocks. The first bar adds 4
            // beats, and the muted second bar leaves the count at 4.
            repeat(96) { clock.slaveClock() } // bar 1: four quarter notes
            assertEquals(4, beats())
            repeat(96) { clock.slaveClock() } // bar 2: muted
            assertEquals(4, beats())
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the clock running for
            // later tests.
            clock.slaveStop()
        }
    }

    @Test
    fun barsMuteLongPressTogglesTheShownSequence() {
        val p = activity.project!!
        // This adds a second sequence and mutes a beat in its second bar, then shows it on the
        // screen, so the long press acts on sequence 1.
        p.addSequence(4, 4, 16, 2, "#ff0000", 4, "")
        p.getSequence(1)!!.setBarSoundMute(Project.SOUND_TYPE_BEAT, 1, true)
        (activity.supportFragmentManager.findFragmentByTag(SequenceFragment.TAG) as SequenceFragment).setSequencePosition(1)
        assertTrue(screen().findViewById<View>(R.id.barsMuteButton).performLongClick())
        // Only the shown sequence is toggled; sequence 0 keeps its bar mutes switched on.
        assertFalse(p.getSequence(1)!!.barsMuteEnable)
        assertTrue(p.getSequence(0)!!.barsMuteEnable)
        assertEquals(activity.getString(R.string.bars_mute_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editEdgesWrapOrHold() {
        // The numerator wraps at its lower end to 16.
        repeat(4) { click(R.id.numeratorMinusButton) } // 4, 3, 2, 1, then wraps to the last
        assertEquals(16, sequence.timeSignatureNumerator)
        repeat(3) { click(R.id.divisionPlusButton) } // 16, 24, 32, then wraps to the first
        assertEquals(1, sequence.division)
        assertEquals(1, screen().findViewById<LinearLayout>(R.id.divisionAccentsLayout).childCount)
        // The first minus takes the bars from 2 to 1; the second is refused, so the count and the
        // label both stay at 1.
        repeat(2) { click(R.id.numberOfBarMinusButton) } // 0 bars is refused
        assertEquals(1, sequence.numberOfBars)
        assertEquals("1", text(R.id.numberOfBarTextView))

        // a held press repeats, and its release adds no further step
        val plus = screen().findViewById<View>(R.id.numberOfBarPlusButton)
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Advancing the looper's clock by 700 ms lets the repeats scheduled by the held press
        // fire. More than 2 bars means at least one repeat after the first step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val held = sequence.numberOfBars
        assertTrue(held > 2)
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // A further 200 ms after the release must add nothing, so the repeat stops with the
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(held, sequence.numberOfBars)
    }

    @Test
    fun barsGrowGivesMuteGridACellPerBar() {
        // Growing from 2 to 3 bars gives the grid a cell at index 2.
        click(R.id.numberOfBarPlusButton)
        click(R.id.barsMuteButton)
        barsMuteCell(2).performClick()
        assertTrue(sequence.getBarSound(Project.SOUND_TYPE_BEAT, 2)!!.mute)
        assertFalse(sequence.getBarSound(Project.SOUND_TYPE_BEAT, 0)!!.mute)
        // the Sequence screen's bars mute button shows muting in effect once back
        activity.supportFragmentManager.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen().findViewById<View>(R.id.barsMuteButton).isSelected)
        // and follows a new project loaded while another screen shows
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_sound, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The Sequence fragment is still held by the manager but has no view while the sound
        // screen shows. The new project must therefore reach it when its view is rebuilt after the
        // pop.
        assertNull(activity.supportFragmentManager.findFragmentByTag(SequenceFragment.TAG)!!.view)
        activity.navigationView!!.menu.performIdentifierAction(R.id.nav_new_project, 0)
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        // The new project has no muted bars, so the button is not selected.
        assertFalse(screen().findViewById<View>(R.id.barsMuteButton).isSelected)
    }
}
