/*
 * Robolectric tests of the sequencer: editing items through their popup menu and settings dialog,
 * and the order in which items play. They also check how playback follows deleted items, a
 * replaced project and a deleted sequence. Most tests first switch on the advanced mode and
 * premium preferences, then launch the activity. Playback is driven either by the Play button at a
 * high tempo, with waits until a condition holds, or by stepping the MIDI clock by hand in slave
 * mode.
 */
package net.raltenix.metronome

import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.util.Vector
import net.raltenix.metronome.AppStart.Companion.launch
import net.raltenix.metronome.PlaybackTest.Companion.dialog
import net.raltenix.metronome.PlaybackTest.Companion.frag
import net.raltenix.metronome.PlaybackTest.Companion.idle
import net.raltenix.metronome.PlaybackTest.Companion.key
import net.raltenix.metronome.PlaybackTest.Companion.notes
import net.raltenix.metronome.PlaybackTest.Companion.playButton
import net.raltenix.metronome.PlaybackTest.Companion.prefs
import net.raltenix.metronome.PlaybackTest.Companion.tap
import net.raltenix.metronome.PlaybackTest.Companion.waitFor
import net.raltenix.metronome.model.MainActivityViewModel
import net.raltenix.metronome.utils.FragmentsUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SequencerTest {

    private lateinit var a: MainActivity

    /**
     * The preferences are committed synchronously, so the activity launched next reads them at
     * start.
     */
    private fun start() {
        prefs().putBoolean(key(R.string.prefs_advanced_mode_enable), true)
            .putBoolean(key(R.string.prefs_iab_premium_enable), true).commit()
        a = launch().get()
    }

    @After
    fun stopClock() {
        // Stops any playback a test left running.
        a.midiClockService?.stop()
    }

    /** The row of the item at [position], laid out. */
    private fun row(position: Int): android.view.View {
        val list = a.frag(SequencerFragment.TAG).findViewById<RecyclerView>(R.id.itemsRecyclerView)
        // This runs a measure and layout pass by hand. Without one the list has created no view
        // holders, so the lookup below would find none.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the menu of the item at [position] and picks [title]. */
    private fun itemMenu(position: Int, title: String) {
        row(position).tap(R.id.sequencerItemOptionMenuImageButton)
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The popup is a ListView of menu items matched by title; first() throws if no item has
        // that title.
        val index = (0 until menu.count).first { (menu.adapter.getItem(it) as MenuItem).title == title }
        menu.performItemClick(null, index, 0)
        idle()
    }

    /** In the open item settings dialog: minus [minus] times, then OK. */
    private fun itemSettings(minus: Int) {
        val dialog = a.dialog(SequencerItemSettingsDialogFragment.TAG)
        // Each press lowers the loop count by one before OK stores it.
        repeat(minus) { dialog.findViewById<android.view.View>(R.id.numberOfLoopMinusButton).performClick() }
        dialog.findViewById<android.view.View>(R.id.sequencerItemSettingsOkButton).performClick()
        idle()
    }

    @Test
    fun twoItemsPlayInTurnThenStop() {
        start()
        val items = a.project!!.sequencer!!.items
        itemMenu(0, "Duplicate")
        // Duplicating opens the settings for the new item at index 1: 4 loops minus 3 leaves 1,
        // and item 0 keeps 4.
        itemSettings(3)
        assertEquals(listOf(4, 1), items.map { it.numberOfLoop })
        itemMenu(0, "Item settings")
        // Item 0 goes from 4 to 2, giving loops of [2, 1].
        itemSettings(2)
        assertEquals(listOf(2, 1), items.map { it.numberOfLoop })

        // item index when it changes, with the passes (repeat sounds) played so far
        val seen = Vector<Pair<Int, Int>>()
        a.viewModel!!.setPlaybackListener(object : MainActivityViewModel.PlaybackListener {
            override fun onChangePlayingSequencerItemIndex(itemIndex: Int) {
                // Note 49 is counted as the repeat sound, so the second number is how many passes
                // have played when the index changes.
                seen.add(itemIndex to a.notes(49))
            }
        })
        a.project!!.bpm = 600f
        a.frag("controls_fragment").tap(R.id.playButton)
        waitFor { seen.size >= 2 }
        // Item 0 plays 2 passes, then item 1 plays 1, and the index returns to 0 after 3 passes.
        // The clock has stopped because the project does not loop.
        assertEquals(listOf(1 to 2, 0 to 3), seen.toList())
        assertFalse(a.midiClockService!!.isRunning())
    }

    @Test
    fun loopCounterAdvancesToNextItemAndWrapsWhenLooping() {
        start()
        val p = a.project!!
        // This adds a 3/4 sequence with 1 bar and 1 loop, and item 0 gets 2 loops.
        p.addSequence(3, 4, 16, 1, null, 1, "B")
        p.setSequencerItemNumberOfLoop(0, 2)
        val vm = a.viewModel!!
        val clock = a.midiClockService!!
        val state = { Triple(vm.playingSequencerItemIndex, vm.playingSequenceLoopCounter, clock.getNumerator()) }
        vm.playingSequencerItemIndex = 0
        clock.slaveStart()
        // Item 0 is 4/4 with 2 bars, so one pass is 2 × 96 = 192 clocks, and the counter moves on
        // the 192nd.
        repeat(191) { clock.slaveClock() }
        assertEquals(Triple(0, 0, 4), state())
        clock.slaveClock()
        assertEquals(Triple(0, 1, 4), state())
        // The second pass ends the item's 2 loops, so playback moves to item 1 at 3/4.
        repeat(192) { clock.slaveClock() }
        assertEquals(Triple(1, 0, 3), state())
        // the last item of a project that does not loop: no next item
        repeat(72) { clock.slaveClock() }
        assertEquals(Triple(1, 0, 3), state())
        p.isLooping = true
        repeat(72) { clock.slaveClock() }
        // With looping on, the same 72 clocks wrap playback back to item 0.
        assertEquals(Triple(0, 0, 4), state())
    }

    @Test
    fun simpleModeStopsAfterTheItemsRepeats() {
        // This launches without start(), so advanced mode is off.
        a = launch().get()
        a.project!!.setSequencerItemNumberOfLoop(0, 2)
        a.project!!.bpm = 1200f
        a.frag("controls_fragment").tap(R.id.playButton)
        waitFor { !a.midiClockService!!.isRunning() }
        // Two passes give two repeat notes, and playback then stops by itself.
        assertEquals(2, a.notes(49))
        waitFor { a.playButton() == ("Play" to false) }
    }

    @Test
    fun playFollowsTheItemsAfterRemovalsAndEdits() {
        start()
        val vm = a.viewModel!!
        val clock = a.midiClockService!!
        // the last row plays, then goes: its own menu, or a project with fewer items
        for (remove in listOf({ itemMenu(1, "Delete") }, { vm.createProject(); idle() })) {
            itemMenu(0, "Duplicate")
            itemSettings(0)
            row(1).tap(R.id.playButton)
            assertEquals(1, vm.playingSequencerItemIndex)
            remove()
            assertEquals(0, vm.playingSequencerItemIndex)
            // Play, then Stop
            repeat(2) { a.frag("controls_fragment").tap(R.id.playButton) }
            assertFalse(clock.isRunning())
        }
        // item 1 plays its own sequence after another sequence was opened for editing
        a.project!!.setSequenceNumerator(0, 3)
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_sequence, 0)
        row(1).performClick()
        idle()
        a.supportFragmentManager.popBackStack()
        idle()
        a.frag("controls_fragment").tap(R.id.playButton)
        assertEquals(3, clock.getNumerator())
        a.frag("controls_fragment").tap(R.id.playButton)
        // both items play the first sequence; deleting it on Home leaves one item for the other
        itemMenu(1, "Item settings")
        // Item 1 is pointed at sequence 0, so both items play the first sequence.
        a.dialog(SequencerItemSettingsDialogFragment.TAG).findViewById<Spinner>(R.id.sequenceSpinner).setSelection(0)
        idle()
        itemSettings(0)
        a.navigationView!!.menu.performIdentifierAction(R.id.nav_home, 0)
        idle()
        a.frag(HomeFragment.TAG).findViewById<ViewGroup>(R.id.sequencesLayout).getChildAt(0).tap(R.id.deleteButton)
        // Deleting that sequence on Home leaves one sequencer item, pointing at the one remaining
        // sequence, which plays at 4/4.
        assertEquals(listOf(a.project!!.sequences.single().id), a.project!!.sequencer!!.items.map { it.sequenceId })
        a.frag("controls_fragment").tap(R.id.playButton)
        assertEquals(4, clock.getNumerator())
        a.frag("controls_fragment").tap(R.id.playButton)
        assertFalse(clock.isRunning())
        FragmentsUtils.showActivityStartFragment(a)
        idle()
        // Reopening the start screen shows the sequencer list with that single item.
        assertEquals(1, a.frag(SequencerFragment.TAG).findViewById<RecyclerView>(R.id.itemsRecyclerView).adapter!!.itemCount)
    }
}
