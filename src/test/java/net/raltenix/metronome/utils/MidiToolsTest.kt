/*
 * Checks that MidiTools.getChannelEventBytesBuffer writes each kind of channel event as a status
 * byte (the kind's base value plus the channel) and then its data bytes. A zero-velocity note-on
 * is written as a note-off.
 */
package net.raltenix.metronome.utils

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange
import org.junit.Assert.assertEquals
import org.junit.Test

class MidiToolsTest {

    /**
     * Keeps only the first size bytes of the returned buffer and masks each to 0..255, so a status
     * byte like 0x92 compares as 146 rather than as a negative byte.
     */
    private fun bytes(event: ChannelEvent) =
        MidiTools.getChannelEventBytesBuffer(event)!!.let { b -> b.buffer.copyOf(b.size).map { it.toInt() and 0xFF } }

    @Test
    fun eachEventIsStatusPlusChannelThenItsData() {
        assertEquals(listOf(0x92, 60, 100), bytes(NoteOn(0, 2, 60, 100)))
        // the release velocity is not sent
        assertEquals(listOf(0x83, 61, 0), bytes(NoteOff(0, 0, 3, 61, 77)))
        assertEquals(listOf(0xB5, 7, 100), bytes(Controller(0, 5, 7, 100)))
        assertEquals(listOf(0xC4, 10), bytes(ProgramChange(0, 0, 4, 10)))
        // low 7 bits first
        assertEquals(listOf(0xE6, 0x11, 0x40), bytes(PitchBend(0, 6, 0x11, 0x40)))
    }

    @Test
    fun zeroVelocityNoteOnIsSentAsNoteOff() {
        assertEquals(listOf(0x89, 49, 0), bytes(NoteOn(0, 9, 49, 0)))
    }
}
