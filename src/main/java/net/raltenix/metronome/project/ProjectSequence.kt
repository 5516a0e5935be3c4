/*
 * Describes one sequence: its meter, division, bar count, an accent flag per division and a grid
 * of per-bar mute flags per sound type. The setters reject non-positive values. Growing the
 * division or the bar count pads the backing lists, but shrinking them never trims entries, so
 * values beyond the new size survive a later increase. Position-based accessors bounds-check,
 * except getDivisionAccentMod, which wraps.
 */
package net.raltenix.metronome.project

import java.io.Serializable

class ProjectSequence(id: Int, label: String?, color: String?, timeSignatureNumerator: Int, timeSignatureDenominator: Int, division: Int, numberOfBars: Int) : Serializable {

    var id: Int = id
    var label: String? = label
    var color: String? = color
    var timeSignatureNumerator: Int = timeSignatureNumerator
        set(value) {
            if (value > 0)
                field = value
        }
    var timeSignatureDenominator: Int = timeSignatureDenominator
        set(value) {
            if (value > 0)
                field = value
        }
    var division: Int = division
        set(value) {
            if (value > 0)
                field = value
            while (divisionAccents.size < value){
                divisionAccents.add(false)
            }
        }
    var numberOfBars: Int = numberOfBars
        set(value) {
            if (value > 0){
                field = value
                initBarsSounds()
            }
        }
    /**
     * Holds at least division entries once construction has finished.
     */
    private var divisionAccents: ArrayList<Boolean>

    /**
     * Rows are indexed by the Project SOUND_TYPE constants and columns by bar.
     */
    private var barsSounds: ArrayList<ArrayList<ProjectSequenceBarSound>>
    var barsMuteEnable: Boolean

    init {

        divisionAccents = ArrayList()
        barsSounds = ArrayList()  //lasciare sui standard perché poi chiamo initBarSounds

        barsMuteEnable = true

        //inizializza posizioni divisioni
        while (divisionAccents.size < division){
            divisionAccents.add(false)
        }

        initBarsSounds()
    }

    fun setDivisionAccents(position: Int, accent: Boolean){
        if (position >= 0 && position  < divisionAccents.size)
            divisionAccents[position] = accent
    }

    fun getDivisionAccent(position: Int): Boolean{
        return if (position >= 0 && position  < divisionAccents.size)
                   divisionAccents[position]
               else
                   false
    }

    /**
     * Wraps the position by division; with division 4, position 6 reads entry 2.
     */
    fun getDivisionAccentMod(position: Int): Boolean{
        return if (position >= 0)
            divisionAccents[position % division]
        else
            false
    }

    /**
     * Existing cells are kept. New cells start unmuted and carry the current sequence id.
     */
    fun initBarsSounds(){

        // espande l'arraylist in caso sia deformata
        if (barsSounds == null)
            barsSounds = ArrayList()

        while (barsSounds.size < Project.SOUND_TYPE_MAX+1){
            barsSounds.add(ArrayList())
        }

        for (row in 0..Project.SOUND_TYPE_MAX){
            while (barsSounds[row].size < numberOfBars){
                barsSounds[row].add(ProjectSequenceBarSound(id, false))
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect the sequence.
     */
    fun getBarsSounds(): ArrayList<ArrayList<ProjectSequenceBarSound>> {
        return barsSounds
    }

    fun getBarSound(row: Int, col: Int): ProjectSequenceBarSound? {
        return barsSounds.getOrNull(row)?.getOrNull(col)
    }

    fun setBarSoundMute(row: Int, col: Int, mute: Boolean) {

        //prima battuta bloccata se suono repeat presente
        if (row != Project.SOUND_TYPE_REPEAT || col != 0 || !mute)
            barsSounds.getOrNull(row)?.getOrNull(col)?.apply {
                this.mute = mute
            }

    }

    fun hasBarSoundMuted(): Boolean {

        // Only the bars within numberOfBars count; the columns past it are kept but not played.
        for (row in barsSounds){
            for (sound in row.take(numberOfBars)){
                if (sound.mute) return true
            }
        }
        return false
    }
}
