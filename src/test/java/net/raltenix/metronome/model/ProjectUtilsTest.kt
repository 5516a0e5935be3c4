/*
 * Robolectric tests of loading and saving project files in the app's files directory. A save
 * followed by a load is checked by comparing the Gson JSON of both projects, so every serialized
 * field has to match. A truncated or missing file must load as null rather than throw. A version 1
 * file, once loaded and passed through checkVersion, must have sequence ids from 1 and a bar grid
 * sized to its bars.
 */
package net.raltenix.metronome.model

import com.google.gson.Gson
import java.io.File
import net.raltenix.metronome.model.MainActivityViewModelProjectUtils.getProject
import net.raltenix.metronome.model.MainActivityViewModelProjectUtils.saveProject
import net.raltenix.metronome.project.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectUtilsTest {

    private val dir = RuntimeEnvironment.getApplication().filesDir

    @Test
    fun savedProjectLoadsBackTheSame() {
        val project = Project(133f, "Intro", "#ff0000").apply {
            isLooping = true
            addSequence(7, 8, 12, 3, "#00ff00", 2, "Verse")
            // These changes give the sequence, its accents, its mutes and a sound values that
            // differ from their defaults, so the round trip has to carry them.
            sequences[1].setDivisionAccents(5, true)
            sequences[1].setBarSoundMute(Project.SOUND_TYPE_BEAT, 2, true)
            beatSound!!.noteValue = 60
        }
        val file = File(dir, "song.vmt")
        assertTrue(saveProject(project, file))
        assertEquals(Gson().toJson(project), Gson().toJson(getProject(file)))
    }

    @Test
    fun aBadOrMissingFileGivesNull() {
        val json = Gson().toJson(Project(120f, "Intro", "#ff0000"))
        // Half of valid JSON does not parse, and the loader returns null for it.
        assertNull(getProject(File(dir, "cut.vmt").apply { writeText(json.take(json.length / 2)) }))
        assertNull(getProject(File(dir, "missing.vmt")))
    }

    @Test
    fun anOldFileGetsIdsAndBarGridOnCheckVersion() {
        val file = File(dir, "old.vmt").apply {
            writeText("""{"version":1,"bpm":100.0,"sequencer":{"items":[{"sequenceId":0,"numberOfLoop":2}]},
                "sequences":[{"id":0,"timeSignatureNumerator":3,"timeSignatureDenominator":4,"division":4,
                "numberOfBars":3,"divisionAccents":[true,false,false,false]}]}""")
        }
        val project = getProject(file)!!.apply { checkVersion() }
        val sequence = project.sequences[0]
        // The file's sequence id 0 becomes 1, and the sequencer item is rewritten to point at it
        // while keeping its 2 loops.
        assertEquals(1, sequence.id)
        assertEquals(listOf(1 to 2), project.sequencer!!.items.map { it.sequenceId to it.numberOfLoop })
        // The grid has one list per row (4 rows here), each holding one entry per bar (3 here).
        assertEquals(List(4) { 3 }, sequence.getBarsSounds().map { it.size })
    }
}
