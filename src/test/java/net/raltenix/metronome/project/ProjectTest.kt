/*
 * Plain JUnit tests of the project model. They cover the step-by-step version migration in
 * checkVersion, setters that ignore non-positive values without notifying the listener, and
 * division accents and bar mutes that survive resizing. They also check that the sequencer keeps
 * at least one item and that a sound's accent velocity is clamped. Every project is built with the
 * three-argument constructor, so the expected values rely on its defaults: one sequence at 4/4,
 * division 16, 2 bars, and one sequencer item for sequence 1 with 4 loops.
 */
package net.raltenix.metronome.project

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectTest {

    private fun values(s: ProjectSound?) = listOf(s!!.channel, s.noteValue, s.velocity, s.velocityAccent)

    private fun items(p: Project) = p.sequencer!!.items.map { it.sequenceId to it.numberOfLoop }

    @Test
    fun checkVersionRunsEachStepFromTheFileVersionUp() {
        // Each pass sets known sounds, an empty sequencer and bar mutes switched off, so only the
        // steps above the starting version change them. For example, v = 3 keeps the repeat and
        // bar sounds, gets an accent sound of (5, 82, 100, 127) and the item (1, 4), and has bar
        // mutes switched on.
        for (v in 1..6) {
            val p = Project(120f, "A", "#ff0000").apply {
                version = v
                barSound = ProjectSound(3, 40, 90, 110)
                divisionSound = ProjectSound(5, 70, 48, 127)
                divisionAccentSound = ProjectSound(1, 1, 1, 1)
                sequencer!!.items.clear()
                sequences[0].barsMuteEnable = false
                checkVersion()
            }
            assertEquals(6, p.version)
            // 2 -> 3: the repeat sound takes over the bar sound, which is silenced
            assertEquals("v$v", if (v <= 2) listOf(3, 40, 90, 110) else listOf(9, 49, 64, 127), values(p.repeatSound))
            assertEquals("v$v", if (v <= 2) listOf(3, 40, 0, 0) else listOf(3, 40, 90, 110), values(p.barSound))
            // 3 -> 4: the division accent sound, on the division's channel
            assertEquals("v$v", if (v <= 3) listOf(5, 82, 100, 127) else listOf(1, 1, 1, 1), values(p.divisionAccentSound))
            // 4 -> 5: an empty sequencer gets the first sequence, 4 loops
            assertEquals("v$v", if (v <= 4) listOf(1 to 4) else emptyList(), items(p))
            // 5 -> 6: bar mutes switched on
            assertEquals("v$v", v <= 5, p.sequences[0].barsMuteEnable)
        }
    }

    @Test
    fun settersRefuseNonPositiveValues() {
        // A bpm of 0 in the constructor falls back to 60.
        val p = Project(0f, "A", "#ff0000")
        assertEquals(60f, p.bpm, 0f)
        val calls = ArrayList<String>()
        // The proxy records the name of every listener method called and returns null for all of
        // them.
        p.listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project.OnUpdateListener::class.java)) { _, m, _ ->
            calls.add(m.name)
            null
        } as Project.OnUpdateListener
        p.bpm = 0f
        p.bpm = -1f
        // Sequence id 0 and a loop count of -1 are both refused, so the item stays (1, 4).
        p.setSequencerItemSequenceId(0, 0)
        p.setSequencerItemNumberOfLoop(0, -1)
        assertEquals(60f, p.bpm, 0f)
        assertEquals(listOf(1 to 4), items(p))
        assertEquals(emptyList<String>(), calls)
        p.bpm = 140f
        assertEquals(140f, p.bpm, 0f)
        // Only the valid bpm notifies the listener, once.
        assertEquals(listOf("onChangeBpm"), calls)

        val s = p.sequences[0]
        val signature = { listOf(s.timeSignatureNumerator, s.timeSignatureDenominator, s.division, s.numberOfBars) }
        // Both 0 and -1 are refused by all four setters, so the defaults 4/4, 16 and 2 remain.
        for (v in listOf(0, -1)) {
            p.setSequenceNumerator(0, v)
            p.setSequenceDenominator(0, v)
            p.setSequenceDivision(0, v)
            p.setSequenceNumberOfBars(0, v)
        }
        assertEquals(listOf(4, 4, 16, 2), signature())
        p.setSequenceNumerator(0, 7)
        p.setSequenceDenominator(0, 8)
        p.setSequenceDivision(0, 12)
        p.setSequenceNumberOfBars(0, 3)
        assertEquals(listOf(7, 8, 12, 3), signature())
    }

    @Test
    fun divisionGrowsTheAccentsAndKeepsThem() {
        val s = Project(120f, "A", "#ff0000").sequences[0]
        s.division = 20
        s.setDivisionAccents(18, true)
        // Index 38 is read modulo the division: 38 mod 20 = 18.
        assertTrue(s.getDivisionAccentMod(38))
        s.division = 4
        // Shrinking to 4 and growing back to 20 keeps accent 18, so the stored accents are not cut
        // when the division shrinks.
        s.division = 20
        assertTrue(s.getDivisionAccent(18))
    }

    @Test
    fun barGridGrowsWithTheBarsAndKeepsMutes() {
        val s = Project(120f, "A", "#ff0000").sequences[0]
        s.setBarSoundMute(Project.SOUND_TYPE_BEAT, 1, true)
        s.numberOfBars = 5
        // Growing from 2 to 5 bars gives each of the 4 rows 5 entries, and the mute on bar 1 is
        // kept.
        assertEquals(List(4) { 5 }, s.getBarsSounds().map { it.size })
        assertTrue(s.getBarSound(Project.SOUND_TYPE_BEAT, 1)!!.mute)
    }

    @Test
    fun repeatRowFirstBarCannotBeMuted() {
        val s = Project(120f, "A", "#ff0000").sequences[0]
        s.setBarSoundMute(Project.SOUND_TYPE_REPEAT, 0, true)
        assertFalse(s.hasBarSoundMuted())
        s.getBarSound(Project.SOUND_TYPE_REPEAT, 0)!!.mute = true
        // Even when the flag is set directly and then cleared through the setter, no muted bar is
        // reported for the repeat row's first bar.
        s.setBarSoundMute(Project.SOUND_TYPE_REPEAT, 0, false)
        assertFalse(s.hasBarSoundMuted())
        s.setBarSoundMute(Project.SOUND_TYPE_BEAT, 0, true)
        assertTrue(s.getBarSound(Project.SOUND_TYPE_BEAT, 0)!!.mute)
        // the repeat row's later bars can be muted
        s.setBarSoundMute(Project.SOUND_TYPE_REPEAT, 1, true)
        assertTrue(s.getBarSound(Project.SOUND_TYPE_REPEAT, 1)!!.mute)
    }

    @Test
    fun sequencerNeverRemovesItsLastItem() {
        val p = Project(120f, "A", "#ff0000")
        // The duplicate gives two items, so the first delete succeeds and the second is refused.
        p.sequencer!!.duplicateItemAt(1, 0)
        p.deleteSequencerItem(0)
        assertEquals(1, p.sequencer!!.items.size)
        p.deleteSequencerItem(0)
        assertEquals(1, p.sequencer!!.items.size)
    }

    @Test
    fun soundAccentIsClamped() {
        val s = ProjectSound(9, 82, 100, 127)
        // Velocities are clamped to the MIDI range 0 to 127.
        s.velocityAccent = 200
        assertEquals(127, s.velocityAccent)
        s.velocityAccent = -5
        assertEquals(0, s.velocityAccent)
        s.velocityAccent = 64
        assertEquals(64, s.velocityAccent)
    }
}
