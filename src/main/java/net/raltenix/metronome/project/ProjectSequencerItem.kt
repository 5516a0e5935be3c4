package net.raltenix.metronome.project

import java.io.Serializable

class ProjectSequencerItem(var sequenceId: Int, numberOfLoop: Int) : Serializable {

    /**
     * Stays 0 when the constructor gets a count below 1; later assignments below 1 are ignored
     * too.
     */
    var numberOfLoop = 0
        set(value) {
            if (value > 0) {
                field = value
            }
        }

    init {
        this.numberOfLoop = numberOfLoop // Goes through the setter so non-positive values are ignored.
    }
}
