/*
 * Turns MIDI events into raw bytes and hands them to an optional FluidSynth service. Every path
 * ends in the byte-level send, which does nothing when the service is null.
 */
package net.raltenix.metronome.synth

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.ProgramChange

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.metronome.utils.MidiTools

object MainActivityViewModelMidiSendUtils {

    /**
     * The call is dropped silently when data is null, the service is null, or the range runs past
     * the end. For example, offset 1 and count 3 need at least 4 bytes.
     */
    fun send(fluidSynthService: FluidSynthService?, data: ByteArray?, offset: Int, count: Int) {

        if (data != null && data.size >= offset + count)
            if (fluidSynthService != null)
                fluidSynthService.send(data, offset, count)

    }

    /**
     * Only channel events are converted to bytes. Any other event type leaves the buffer null, so
     * nothing is sent.
     */
    fun send(fluidSynthService: FluidSynthService?, midiEvent: MidiEvent?) {

        var midiBytes: MidiTools.Buffer? = null

        if (midiEvent is ChannelEvent)
            midiBytes = MidiTools.getChannelEventBytesBuffer(midiEvent)

        midiBytes?.apply {
            send(fluidSynthService, buffer, 0, size)
        }

    }

    /**
     * Callers must pass a non-null event, because the cast to ChannelEvent fails on null.
     */
    fun sendProgramChange(
        fluidSynthService: FluidSynthService?,
        sfont_id: Int,
        banknum: Int,
        midiEvent: ProgramChange?
    ) {

        // A soundfont id of zero or less means no sound is selected, so the raw program change
        // goes straight to FluidSynth.
        if (sfont_id <= 0) {

            // No selected sound, need send the program change to FluidSynth

            val midiBytes = MidiTools.getChannelEventBytesBuffer(midiEvent as ChannelEvent)

            midiBytes?.apply {
                send(fluidSynthService, buffer, 0, size)
            }

        } else {

            // Selected sound, select and send program change

            val midiBytes = MidiTools.getChannelEventBytesBuffer(midiEvent as ChannelEvent)

            midiBytes?.apply {
                send(null, buffer, 0, size)
            }

            // With a positive soundfont id, the program is chosen on the event's channel from the
            // given soundfont and bank.
            fluidSynthService?.apply {
                programSelect(midiEvent.channel, sfont_id, banknum, midiEvent.programNumber)
            }

        }

    }
}
