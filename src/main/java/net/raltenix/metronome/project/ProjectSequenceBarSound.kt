/*
 * Serializable mute flag for one bar of one sound row, tagged with its owning sequence id.
 */
package net.raltenix.metronome.project

import java.io.Serializable

class ProjectSequenceBarSound(sequenceId: Int, mute: Boolean) : Serializable {

    var sequenceId: Int = 0
    var mute: Boolean = false
    init {
        this.sequenceId = sequenceId
        this.mute = mute
    }
}
