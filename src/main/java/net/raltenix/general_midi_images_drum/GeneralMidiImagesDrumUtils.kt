/*
 * Maps every MIDI note number to a drum drawable. A fixed table holds one image per note, starting
 * at FIRST_DRUM_NOTE. getImageResourcesIds expands it into a 128-slot array in which any note
 * without a table entry gets the fallback image.
 */
package net.raltenix.general_midi_images_drum

import android.content.res.Resources
import net.raltenix.metronome.R

/**
 * One image per General MIDI drum note (27..87); the notes outside that range share drum_none.
 */
object GeneralMidiImagesDrumUtils {

    /**
     * The note stored at index 0 of DRUM_IMAGES; a note's table index is the note minus this
     * value.
     */
    private const val FIRST_DRUM_NOTE = 27

    /**
     * Ordered by note with no gaps, so entry i belongs to note FIRST_DRUM_NOTE + i; its 61 entries
     * reach note 87.
     */
    private val DRUM_IMAGES = intArrayOf(
        R.drawable.drum_27, R.drawable.drum_28, R.drawable.drum_29, R.drawable.drum_30, R.drawable.drum_31,
        R.drawable.drum_32, R.drawable.drum_33, R.drawable.drum_34, R.drawable.drum_35, R.drawable.drum_36,
        R.drawable.drum_37, R.drawable.drum_38, R.drawable.drum_39, R.drawable.drum_40, R.drawable.drum_41,
        R.drawable.drum_42, R.drawable.drum_43, R.drawable.drum_44, R.drawable.drum_45, R.drawable.drum_46,
        R.drawable.drum_47, R.drawable.drum_48, R.drawable.drum_49, R.drawable.drum_50, R.drawable.drum_51,
        R.drawable.drum_52, R.drawable.drum_53, R.drawable.drum_54, R.drawable.drum_55, R.drawable.drum_56,
        R.drawable.drum_57, R.drawable.drum_58, R.drawable.drum_59, R.drawable.drum_60, R.drawable.drum_61,
        R.drawable.drum_62, R.drawable.drum_63, R.drawable.drum_64, R.drawable.drum_65, R.drawable.drum_66,
        R.drawable.drum_67, R.drawable.drum_68, R.drawable.drum_69, R.drawable.drum_70, R.drawable.drum_71,
        R.drawable.drum_72, R.drawable.drum_73, R.drawable.drum_74, R.drawable.drum_75, R.drawable.drum_76,
        R.drawable.drum_77, R.drawable.drum_78, R.drawable.drum_79, R.drawable.drum_80, R.drawable.drum_81,
        R.drawable.drum_82, R.drawable.drum_83, R.drawable.drum_84, R.drawable.drum_85, R.drawable.drum_86,
        R.drawable.drum_87
    )

    /**
     * Returns 128 drawable ids indexed by MIDI note number.
     */
    fun getImageResourcesIds(resources: Resources): IntArray {
        return IntArray(128) { note ->
            val i = note - FIRST_DRUM_NOTE
            // Example: note 35 gives i = 8 and so drum_35. Note 20 gives i = -7 and note 100 gives
            // i = 73; both fall outside the table and get drum_none.
            if (i >= 0 && i < DRUM_IMAGES.size) DRUM_IMAGES[i] else R.drawable.drum_none
        }
    }
}
