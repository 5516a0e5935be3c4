/*
 * Keeps the play order as a list of items, each naming a sequence by id with a loop count. Lookups
 * and removals bounds-check positions, and removal refuses to drop the last item.
 */
package net.raltenix.metronome.project

import java.io.Serializable

class ProjectSequencer : Serializable {

    var items : ArrayList<ProjectSequencerItem> = ArrayList()

    fun getItem(itemPosition: Int): ProjectSequencerItem? {
        return if (itemPosition >= 0 && itemPosition < items.size) items[itemPosition] else null
    }

    fun addItem(sequenceId: Int, numberOfLoop: Int){
        items.add(ProjectSequencerItem(sequenceId, numberOfLoop))
    }

    fun addItemAt(index: Int, sequenceId: Int, numberOfLoop: Int){
        items.add(index, ProjectSequencerItem(sequenceId, numberOfLoop))
    }

    fun removeItemAt(itemPosition: Int){
        if (items.size > 1 && itemPosition >= 0 && itemPosition < items.size)
            items.removeAt(itemPosition)
    }

    /**
     * The copy is appended at the end, not placed next to its source.
     */
    fun duplicateItem(itemPosition: Int) {
        if (itemPosition >= 0 && itemPosition < items.size) {
            val currentItem = items[itemPosition]
            addItem(currentItem.sequenceId, currentItem.numberOfLoop)
        }
    }

    /**
     * The source is read before insertion, so srcItemPosition refers to the list as it was; index
     * must lie between 0 and size, or the list add throws.
     */
    fun duplicateItemAt(index: Int, srcItemPosition: Int) {
        if (srcItemPosition >= 0 && srcItemPosition < items.size) {
            val currentItem = items[srcItemPosition]
            addItemAt(index, currentItem.sequenceId, currentItem.numberOfLoop)
        }
    }

}
