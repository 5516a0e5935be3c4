/*
 * Holds the MIDI settings of one project sound and is serializable with the project. The channel,
 * note and velocity setters ignore out-of-range values, while the accent setter clamps.
 */
package net.raltenix.metronome.project

import java.io.Serializable

class ProjectSound(channel: Int, noteValue: Int, velocity: Int, velocityAccent: Int) : Serializable {

    var mute = false
    /**
     * The constructor arguments initialize the fields directly, so the range checks in these
     * setters apply only to later assignments.
     */
    var channel = channel
        set(value) {
            if (value > 0) {
                field = value
            }
        }
    var noteValue = noteValue
        set(value) {
            if (value in 0..127) {
                field = value
            }
        }
    var velocity = velocity
        set(value) {
            if (value in 0..127) {
                field = value
            }
        }
    /**
     * This setter clamps instead of ignoring: 200 stores 127 and -5 stores 0.
     */
    var velocityAccent = velocityAccent
        set(value) {
            var v = 0
            if (value < 0) {
                v = 0
            } else if (value > 127) {
                v = 127
            } else {
                v = value
            }

            field = v
        }
}
