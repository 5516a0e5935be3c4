/*
 * Holds one metronome project: the tempo, a loop flag, a list of sequences, a sequencer whose
 * items refer to sequences by id, and five lazily defaulted sounds. The project setters address
 * sequences by list position and sequencer items by item position. Each one changes the model
 * through the nested objects and then tells the optional listener. The listener is transient, so
 * after Java deserialization it is null until it is set again. A loaded project should go through
 * checkVersion, which repairs missing data and then upgrades the stored version step by step to 6.
 */
package net.raltenix.metronome.project

import android.util.Log
import java.io.Serializable

class Project(bpm : Float, firstSequenceTitle : String?, firstSequenceColor : String?) : Serializable {

    interface OnUpdateListener{
        fun onChangeBpm(bpm: Float)
        fun onChangeIsLooping(isLooping: Boolean)
        fun onChangeSequenceTimeSignature(sequenceIndex: Int, numerator: Int, denominator: Int)
        fun onChangeSequenceDivision(sequenceIndex: Int, division: Int)
        fun onChangeSequenceNumberOfBars(sequenceIndex: Int, numberOfBars: Int)
        fun onChangeSequenceLabel(sequenceIndex: Int, label: String)
        fun onChangeSequenceBarsMuteEnable(sequenceIndex: Int, enable: Boolean)
        fun onDeleteSequence()
        fun onDeleteSequencerItem()
        fun onChangeSequencerItemSequenceId(itemIndex: Int, sequenceId: Int)
        fun onChangeSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int)
        fun onChangeChannelMute(channelIndex: Int, mute: Boolean)
        fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, bankNum: Int, num: Int)
        fun onChangeChannelCc(channelIndex: Int, type: Int, value: Int)
    }

    /**
     * Defaults to 6, so new projects skip every migration in checkVersion; a deserialized project
     * keeps the value it was saved with.
     */
    var version: Int = 6     //used to keep its simple to convert old loops files and fills empty new values

    var bpm: Float = 0f
        set(value) {
            if (value > 0f) {
                field = value
                listener?.onChangeBpm(value)
            }
        }

    var isLooping: Boolean = false
        set(value) {
            field = value
            listener?.onChangeIsLooping(value)
        }

    var sequencer: ProjectSequencer? = null

    val sequences : ArrayList<ProjectSequence> = ArrayList()

    /**
     * Incremented before use, so the first id is 1; it only grows, so ids of deleted sequences are
     * not handed out again.
     */
    private var lastSequenceId: Int = 0
    val sequencesCount: Int
        get() = sequences.size

    var repeatSound: ProjectSound? = null
        get() {
            if (field == null)
                field = ProjectSound(9, 49, 64, 127)
            return field
        }

    /**
     * A null here makes initSounds replace all five sounds, not only this one; the beat and
     * division getters behave the same way.
     */
    var barSound: ProjectSound? = null
        get() {
            if (field == null)
                initSounds()
            return field
        }

    var beatSound: ProjectSound? = null
        get() {
            if (field == null)
                initSounds()
            return field
        }

    var divisionSound: ProjectSound? = null
        get() {
            if (field == null)
                initSounds()
            return field
        }

    var divisionAccentSound: ProjectSound? = null
        get() {
            if (field == null)
                field = ProjectSound(9, 82, 100, 127)
            return field
        }

    @Transient var listener: OnUpdateListener?  = null

    init {
        // The bpm setter would ignore a non-positive value and leave 0f, so the fallback to 60 is
        // applied here.
        this.bpm = if (bpm > 0f) bpm else 60f
        // Must run before addSequence, otherwise the safe call on a null sequencer would skip
        // creating the first item.
        this.sequencer = ProjectSequencer()
        addSequence(4, 4, 16, 2, firstSequenceColor, 4, firstSequenceTitle)
        initSounds()
    }

    /**
     * Appends the sequence and a matching sequencer item in one step; no listener is called.
     */
    fun addSequence(timeSignatureNumerator: Int, timeSignatureDenominator: Int, division: Int, numberOfBars: Int, color: String?, numberOfLoop: Int, title: String?){
        lastSequenceId++
        val projectSequence = ProjectSequence(lastSequenceId, title, color, timeSignatureNumerator, timeSignatureDenominator, division, numberOfBars)
        sequences.add(projectSequence)
        sequencer?.addItem(projectSequence.id, numberOfLoop)
    }

    /**
     * Sequencer items that point at the removed id are removed with it; a sequencer left without
     * items gets one for the first sequence, as in checkVersion.
     */
    fun deleteSequence(sequencePosition: Int){
        val sequenceId = sequences.removeAt(sequencePosition).id
        sequencer?.items?.removeAll { it.sequenceId == sequenceId }
        if (sequencer?.items?.size == 0 && sequences.size > 0) sequencer?.addItem(sequences[0].id, 4)
        // removeAt throws for a position outside the list, so an invalid position never reaches
        // this line.
        listener?.onDeleteSequence()
    }

    fun getSequence(sequenceIndex: Int): ProjectSequence?{
        // An out-of-range index yields null, which makes the setters below leave the model
        // unchanged while still notifying the listener.
        return if (sequenceIndex >= 0 && sequenceIndex < sequences.size) sequences[sequenceIndex] else null
    }

    fun getSequenceById(sequenceId: Int): ProjectSequence?{
        for (sequence in sequences){
            if (sequence.id == sequenceId){
                return sequence
            }
        }
        return null
    }

    fun getSequenceIndexById(sequenceId: Int): Int{
        for ((i, sequence) in sequences.withIndex()){
            if (sequence.id == sequenceId){
                return i
            }
        }
        return -1
    }

    fun setSequenceNumerator(sequenceIndex: Int, numerator: Int){

        val sequence = getSequence(sequenceIndex)
        sequence?.timeSignatureNumerator = numerator

        // The denominator is read back from the sequence, falling back to 4 when the index is out
        // of range.
        listener?.onChangeSequenceTimeSignature(sequenceIndex, numerator, getSequence(sequenceIndex)?.timeSignatureDenominator ?: 4)
    }

    fun setSequenceDenominator(sequenceIndex: Int, denominator: Int){

        val sequence = getSequence(sequenceIndex)
        sequence?.timeSignatureDenominator = denominator

        listener?.onChangeSequenceTimeSignature(sequenceIndex, getSequence(sequenceIndex)?.timeSignatureNumerator ?: 4, denominator)
    }

    fun setSequenceDivision(sequenceIndex: Int, division: Int){

        val sequence = getSequence(sequenceIndex)
        sequence?.division = division

        listener?.onChangeSequenceDivision(sequenceIndex, division)
    }

    fun setSequenceNumberOfBars(sequenceIndex: Int, numberOfBars: Int){

        val sequence = getSequence(sequenceIndex)
        sequence?.numberOfBars = numberOfBars

        listener?.onChangeSequenceNumberOfBars(sequenceIndex, numberOfBars)
    }

    fun setSequenceLabel(sequenceIndex: Int, label: String){

        val sequence = getSequence(sequenceIndex)
        sequence?.label = label

        listener?.onChangeSequenceLabel(sequenceIndex, label)
    }

    fun setSequenceBarsMuteEnable(sequenceIndex: Int, enable: Boolean){

        val sequence = getSequence(sequenceIndex)
        sequence?.barsMuteEnable = enable

        // Reports the value stored in the sequence, and true when the index is out of range.
        listener?.onChangeSequenceBarsMuteEnable(sequenceIndex, getSequence(sequenceIndex)?.barsMuteEnable ?: true)
    }

    fun deleteSequencerItem(itemPosition: Int){
        // removeItemAt keeps at least one item, yet the listener is notified either way.
        sequencer?.removeItemAt(itemPosition)
        listener?.onDeleteSequencerItem()
    }

    fun setSequencerItemSequenceId(itemIndex: Int, sequenceId: Int){

        // Only positivity is checked, not whether a sequence with this id exists.
        if (sequenceId > 0){
            val item = sequencer?.getItem(itemIndex)
            item?.sequenceId = sequenceId
            listener?.onChangeSequencerItemSequenceId(itemIndex, sequenceId)
        }
    }

    fun setSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int){

        if (numberOfLoop > 0){
            val item = sequencer?.getItem(itemIndex)
            item?.numberOfLoop = numberOfLoop
            listener?.onChangeSequencerItemNumberOfLoop(itemIndex, numberOfLoop)
        }
    }

    /**
     * Called from init and from the lazy getters; it always overwrites all five sounds.
     */
    private fun initSounds() {

        repeatSound = ProjectSound(9, 49, 64, 127)
        barSound = ProjectSound(9, 51, 100, 127)
        beatSound = ProjectSound(9, 75, 100, 127)
        divisionSound = ProjectSound(9, 70, 48, 127)
        divisionAccentSound = ProjectSound(9, 82, 100, 127)
    }

    /**
     * The repairs run first because the item fix below reads sequences[0]. The version blocks are
     * not else-branches, so one call walks a version 2 project through 3, 4, 5 and 6.
     */
    fun checkVersion(){
        //check sequences list for empty
        if (sequencesCount <= 0){
            Log.d("Volcano", "Volcano ProjectSequence::checkVersion no sequence found >> Sequence added")
            addSequence(4, 4, 16, 2, "#ff0000", 1, "Intro")
        }
        //fix missing sequences id
        for ((i, sequence) in sequences.withIndex()){
            // A missing id takes the next counter value; for example, with a counter of 3, two
            // id-less sequences get 4 and 5.
            if (sequence.id <= 0) {
                Log.d("Volcano", "Volcano ProjectSequence::checkVersion Sequence $i has no ID >> Sequence id set")
                lastSequenceId++
                sequence.id = lastSequenceId
            }
            // Pads the bar-sound grid of sequences loaded from older files up to the current row
            // and bar count.
            sequence.initBarsSounds()
        }

        if (sequencer == null){
            sequencer = ProjectSequencer()
        }
        sequencer?.items?.let { sequencerItems ->
            //fix missing sequencer items id
            for ((i, item) in sequencerItems.withIndex()){
                // Items without a valid sequence id are pointed at the first sequence.
                if (item.sequenceId <= 0) {
                    Log.d("Volcano", "Volcano ProjectSequence::checkVersion Sequence Item $i has no sequence ID >> Sequence id set")
                    item.sequenceId = sequences[0].id
                }
            }
        }

        if (version == 0){
            version = 1
        }

        if (version == 1){
            version = 2
        }

        if (version == 2){
            //version 3 introduce repeat sound
            repeatSound = ProjectSound(barSound?.channel ?: 9, barSound?.noteValue ?: 51, barSound?.velocity ?: 64, barSound?.velocityAccent ?: 127)
            barSound?.velocity = 0
            barSound?.velocityAccent = 0
            version = 3
        }

        if (version == 3){
            //version 4 introduce divisionAccent sound
            divisionAccentSound = ProjectSound(divisionSound?.channel ?: 9, 82, 100, 127)
            version = 4
        }

        if (version == 4){
            //fix version 4 with no sequencer item created
            if (sequencer != null && sequencer?.items?.size == 0 && sequences.size > 0){
                sequencer?.addItem(sequences[0].id, 4)
            }
            version = 5
        }

        if (version == 5){
            //version 6 sequences beats can be disabled
            for (sequence in sequences){
                // All sequences are switched on regardless of their saved flag.
                sequence.barsMuteEnable = true
            }
            version = 6
        }
    }

    /**
     * These are the row indices of each sequence's bar-sound grid; SOUND_TYPE_MAX is the last
     * index, so the grid has four rows.
     */
    companion object {
        var SOUND_TYPE_REPEAT = 0
        var SOUND_TYPE_BEAT = 1
        var SOUND_TYPE_DIVISION = 2
        var SOUND_TYPE_DIVISION_ACCENT = 3
        var SOUND_TYPE_MAX = SOUND_TYPE_DIVISION_ACCENT
    }
}
