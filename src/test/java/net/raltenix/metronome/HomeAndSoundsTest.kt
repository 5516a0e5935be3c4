/*
 * Robolectric tests of the home list of sequences, the sounds screen and New Project, each run
 * against a MainActivity started by AppStart.launch. The tests act through the drawer, the toolbar
 * menu and view clicks, then idle the main looper so posted fragment work finishes before they
 * check the project, the views and the synth's received messages. The sound test also runs the
 * clock service in slave mode, so one slaveClock call plays a clock event's notes on the test
 * thread without waiting on a timing thread.
 */
package net.raltenix.metronome

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeAndSoundsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own launch, and
     * launch first clears the singletons that earlier tests left behind.
     */
    private val controller = AppStart.launch()
    private val activity = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun view(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    /**
     * Runs a drawer item as if tapped and idles so the fragment transaction it posts completes; it
     * returns whether the menu handled the id.
     */
    private fun drawer(id: Int) = activity.navigationView!!.menu.performIdentifierAction(id, 0).also { idle() }
    /**
     * Same as drawer but for the toolbar menu; the Boolean result is what assertTrue checks below.
     */
    private fun toolbar(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0).also { idle() }
    private fun tsText() = view(SequenceFragment.TAG).findViewById<TextView>(R.id.tsTextView).text.toString()

    @Test
    fun soundsChangeTheNextBeat() {
        val p = activity.project!!
        // Gathers four sound velocities plus the division sound's accent velocity, so one equality
        // check covers five values.
        fun velocities() = listOf(p.repeatSound, p.beatSound, p.divisionSound, p.divisionAccentSound).map { it!!.velocity } + p.divisionSound!!.velocityAccent
        // showing the sounds changes none of them
        val before = velocities()
        // Opening and popping the sounds screen three times checks that building its views writes
        // nothing back into the sounds.
        repeat(3) {
            assertTrue(toolbar(R.id.action_sound))
            activity.supportFragmentManager.popBackStack()
            idle()
        }
        assertEquals(before, velocities())
        assertTrue(toolbar(R.id.action_sound))
        // leaving the app and coming back keeps one row a sound
        controller.pause().stop().restart().resume()
        idle()
        // Four rows match the four sounds read by velocities(); a larger count would mean rows
        // were added again when the fragment was rebuilt.
        assertEquals(4, view(SoundsFragment.TAG).findViewById<ViewGroup>(R.id.soundsLayout).childCount)
        // the second row is the beat sound; a user's step on the slider (78 to 77) sets its velocity
        val row = view(SoundsFragment.TAG).findViewById<ViewGroup>(R.id.soundsLayout).getChildAt(1)
        // Spinner position 10 is stored as NOTES_TO_DROP + 10, as asserted below, so the offset is
        // applied by the fragment and not by the test.
        row.findViewById<Spinner>(R.id.noteValueSpinner).setSelection(10)
        // The key event goes through the seekbar's own key handling, so the change reaches the
        // fragment the same way a user's step would.
        row.findViewById<SeekBar>(R.id.velocitySeekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        idle()
        val beat = activity.project!!.beatSound!!
        assertEquals(SoundsFragment.NOTES_TO_DROP + 10, beat.noteValue)
        assertEquals(97, beat.velocity)

        val clock = activity.midiClockService!!
        val received = activity.fluidSynthService!!.receivedMessages
        try {
            clock.slaveStart()
            // The list is cleared after slaveStart, so only messages from the single clock event
            // below are searched.
            received.clear()
            clock.slaveClock()
            // A note-on is the status byte 0x90 plus the channel, followed by the note and then
            // the velocity 97 set above.
            val expected = byteArrayOf((0x90 + beat.channel).toByte(), (SoundsFragment.NOTES_TO_DROP + 10).toByte(), 97)
            assertTrue(received.any { it.contentEquals(expected) })
        } finally {
            // Because slaveStop is in finally, the service leaves slave mode even when the
            // assertion fails.
            clock.slaveStop()
        }
    }

    @Test
    fun homeAddsDeletesAndOpensSequences() {
        // Makes the first sequence 5/4, so it can be told apart from the sequence added below,
        // which stays 4/4.
        view(SequenceFragment.TAG).findViewById<View>(R.id.numeratorPlusButton).performClick()
        drawer(R.id.nav_home)
        val rows = view(HomeFragment.TAG).findViewById<ViewGroup>(R.id.sequencesLayout)
        assertEquals(1, rows.childCount)

        // rows is the same view group read before, so the count of 2 shows the shown list updates
        // in place.
        toolbar(R.id.action_add_sequence)
        assertEquals(2, activity.project!!.sequencesCount)
        assertEquals(2, rows.childCount)

        // Deleting the first row removes sequence 1 from both the project's sequences and the
        // sequencer's items, leaving only id 2.
        rows.getChildAt(0).findViewById<View>(R.id.deleteButton).performClick()
        idle()
        assertEquals(listOf(2), activity.project!!.sequences.map { it.id })
        assertEquals(listOf(2), activity.project!!.sequencer!!.items.map { it.sequenceId })
        assertEquals(1, rows.childCount)
        assertTrue(AppStart.texts(rows).single().endsWith("id: 2"))

        // Opening the remaining row pushes one back-stack entry, and 4/4 shows it is the added
        // sequence, not the deleted 5/4 one.
        rows.getChildAt(0).performClick()
        idle()
        assertEquals("4/4", tsText())
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // the next start shows and plays the remaining sequence
        controller.pause().stop().destroy()
        val again = AppStart.launch().get()
        val start = again.supportFragmentManager.findFragmentByTag(SequenceFragment.TAG)!!.requireView()
        assertEquals(listOf("4/4", "16", "2"), listOf(R.id.tsTextView, R.id.divisionTextView, R.id.numberOfBarTextView).map { start.findViewById<TextView>(it).text.toString() })
        val play = again.supportFragmentManager.findFragmentByTag("controls_fragment")!!.requireView().findViewById<View>(R.id.playButton)
        // The first tap starts the clock and the second stops it, so no timing thread keeps
        // running after the test.
        play.performClick()
        assertTrue(again.midiClockService!!.isRunning())
        play.performClick()
    }

    @Test
    fun newProjectReplacesTheProject() {
        // One step up from the default 4/4 gives 5/4, so the replacement is seen to bring back
        // 4/4.
        view(SequenceFragment.TAG).findViewById<View>(R.id.numeratorPlusButton).performClick()
        idle()
        val old = activity.project
        assertEquals("5/4", tsText())
        drawer(R.id.nav_new_project)
        // New Project must install a different project object, and the sequence fragment must
        // refresh its text to match it.
        assertNotSame(old, activity.project)
        assertEquals(4, activity.project!!.getSequence(0)!!.timeSignatureNumerator)
        assertEquals("4/4", tsText())
    }
}
