/*
 * Converts a midi library ChannelEvent into the raw bytes of a MIDI channel message, for code that
 * sends bytes rather than event objects. The public entry point picks a private overload by the
 * event's runtime type. Each overload fills a fresh Buffer with a status byte (message type plus
 * channel) and its data bytes, then records how many bytes are valid. A zero-velocity note-on is
 * routed through the note-off overload.
 */
package net.raltenix.metronome.utils

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange

object MidiTools {
        /**
         * Returns null for any ChannelEvent type other than the five handled here, so callers must
         * check before sending.
         */
        fun getChannelEventBytesBuffer(channelEvent: ChannelEvent): Buffer? {
            if (channelEvent is NoteOn) return getMidiEventBytesBuffer(channelEvent)
            if (channelEvent is NoteOff) return getMidiEventBytesBuffer(channelEvent)
            if (channelEvent is ProgramChange) return getMidiEventBytesBuffer(channelEvent)
            if (channelEvent is Controller) return getMidiEventBytesBuffer(channelEvent)
            return if (channelEvent is PitchBend) getMidiEventBytesBuffer(channelEvent) else null
        }

        private fun getMidiEventBytesBuffer(noteOn: NoteOn): Buffer {
            val midiEventBytesBuffer: Buffer
            // A note-on with zero velocity is sent as a note-off
            if (noteOn.velocity == 0) {
                midiEventBytesBuffer = getMidiEventBytesBuffer(
                    NoteOff(
                        noteOn.tick,
                        noteOn.delta,
                        noteOn.channel,
                        noteOn.noteValue,
                        0
                    )
                )
            } else {
                midiEventBytesBuffer = Buffer()
                // 144 is the note-on status 0x90, and adding the channel (0 to 15) gives the
                // status byte: channel 9 yields 153 (0x99), which toByte stores as a negative
                // signed byte with the same bits.
                midiEventBytesBuffer.buffer[0] = (noteOn.channel + 144).toByte()
                midiEventBytesBuffer.buffer[1] = noteOn.noteValue.toByte()
                midiEventBytesBuffer.buffer[2] = noteOn.velocity.toByte()
                midiEventBytesBuffer.size = 3
            }
            return midiEventBytesBuffer
        }

        private fun getMidiEventBytesBuffer(noteOff: NoteOff): Buffer {
            val bytesBuffer = Buffer()
            // 128 is the note-off status 0x80.
            bytesBuffer.buffer[0] = (noteOff.channel + 128).toByte()
            bytesBuffer.buffer[1] = noteOff.noteValue.toByte()
            bytesBuffer.buffer[2] = 0.toByte()
            bytesBuffer.size = 3
            return bytesBuffer
        }

        private fun getMidiEventBytesBuffer(programChange: ProgramChange): Buffer {
            val bytesBuffer = Buffer()
            // 192 is the program-change status 0xC0, and this message has one data byte, hence
            // size 2.
            bytesBuffer.buffer[0] = (programChange.channel + 192).toByte()
            bytesBuffer.buffer[1] = programChange.programNumber.toByte()
            bytesBuffer.size = 2
            return bytesBuffer
        }

        private fun getMidiEventBytesBuffer(controllerEvent: Controller): Buffer {
            val bytesBuffer = Buffer()
            // 176 is the control-change status 0xB0, followed by the controller number and its
            // value.
            bytesBuffer.buffer[0] = (controllerEvent.channel + 176).toByte()
            bytesBuffer.buffer[1] = controllerEvent.controllerType.toByte()
            bytesBuffer.buffer[2] = controllerEvent.value.toByte()
            bytesBuffer.size = 3
            return bytesBuffer
        }

        private fun getMidiEventBytesBuffer(pitchBend: PitchBend): Buffer {
            val bytesBuffer = Buffer()
            // 224 is the pitch-bend status 0xE0, and MIDI sends the low 7 bits before the high 7
            // bits.
            bytesBuffer.buffer[0] = (pitchBend.channel + 224).toByte()
            bytesBuffer.buffer[1] = pitchBend.leastSignificantBits.toByte()
            bytesBuffer.buffer[2] = pitchBend.mostSignificantBits.toByte()
            bytesBuffer.size = 3
            return bytesBuffer
        }

        /**
         * Fixed 32-byte scratch array, and only the first size bytes hold the message, so readers
         * must use size rather than the array length.
         */
        class Buffer {
            val buffer = ByteArray(32)
            var size: Int = 0
        }

}
