package net.raltenix.metronome.model

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Random
import net.raltenix.metronome.R
import net.raltenix.metronome.project.Project

object MainActivityViewModelProjectUtils {

    /**
     * Project generator
     */
    fun getNewProject(context: Context?): Project {
        val arraySequenceColor = context?.resources?.getStringArray(R.array.sequenceColorStringArray)
        val arraySequenceColorSize = arraySequenceColor?.size ?: 0
        // nextInt throws IllegalArgumentException when the bound is 0, so a null context or an
        // empty color array fails here.
        val randomColorIndex = Random().nextInt(arraySequenceColorSize)
        // A new project starts at 90 with one sequence named "Intro" in a random color from the
        // array.
        return Project(90f,
                "Intro",
                arraySequenceColor?.get(randomColorIndex))
    }

    fun getProject(projectJsonFile: File): Project? {
        var project: Project? = null
        if (projectJsonFile.exists()) {
            try {
                val inputStream = FileInputStream(projectJsonFile.path)
                val buffer = CharArray(128)
                val reader = InputStreamReader(inputStream, "UTF-8")
                val stringBuilder = StringBuilder()
                var n = 0
                // read returns -1 at the end of the stream, which ends the loop; n is the count of
                // chars actually filled, so a short last chunk is appended correctly. The stream is
                // closed once read, or when reading fails.
                inputStream.use { _ ->
                    while (reader.read(buffer, 0, buffer.size).also { n = it } >= 0) {
                        stringBuilder.append(buffer, 0, n)
                    }
                }
                val gson = Gson()
                try {
                    // Returns straight away on success.
                    project = gson.fromJson(stringBuilder.toString(), Project::class.java)
                    return project
                } catch (e: Exception) {
                    Log.e("Volcano",
                            "Volcano MainActivity::loadProject error=${Log.getStackTraceString(e)}")
                    e.printStackTrace()
                    inputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            Log.e("Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadProject project '$project'" + "NOT exists")
        }
        // Null when the file is absent, cannot be read, or does not parse.
        return project
    }

    @Throws(IOException::class)
    fun getLastOpenedProject(activity: Context?): Project? {
        var project: Project? = null
        val currentProjectFile = File(activity?.filesDir, "current_project.json")
        // With a null context the File has no parent directory, so the context is checked before
        // the file is read.
        if (activity != null && currentProjectFile.exists()) {
            val inputStream = FileInputStream(currentProjectFile.path)
            val buffer = CharArray(128)
            val reader = InputStreamReader(inputStream, "UTF-8")
            val stringBuilder = StringBuilder()
            var n = 0
            inputStream.use { _ ->
                while (reader.read(buffer, 0, buffer.size).also { n = it } >= 0) {
                    stringBuilder.append(buffer, 0, n)
                }
            }
            val gson = Gson()
            try {
                project = gson.fromJson(stringBuilder.toString(), Project::class.java)
            } catch (e: Exception) {
                Log.e("Volcano",
                        "Volcano MainActivityProjectHelper::loadProject error=" +
                        Log.getStackTraceString(e))
                e.printStackTrace()
                inputStream.close()
                Log.e("Volcano",
                        "Volcano MainActivityProjectHelper::loadLastOpenedProject file: " +
                        "${currentProjectFile.path} not loaded...")
            }
        }
        return project
    }

    @Throws(IOException::class)
    fun getDefaultProject(activity: Context?): Project? {
        val inputStream = activity?.resources?.openRawResource(R.raw.project_default)
        val bufferedReader = inputStream?.bufferedReader()
        val projectDataText = bufferedReader?.use {
            it.readText()
        }
        // Gson returns null for null input, so a missing context gives a null project here instead
        // of an exception.
        return Gson().fromJson(projectDataText, Project::class.java)
    }


    fun saveProject(project: Project?, file: File): Boolean {
        var saved = false
        if (project != null) {
            try {
                val projectString = Gson().toJson(project)
                copyInputStreamToFile(ByteArrayInputStream(projectString.toByteArray(Charsets.UTF_8)),
                        file)
                // The flag is set to true only after the write returns; a failed write throws
                // from copyInputStreamToFile and skips it.
                saved = true
            } catch (e: IOException) {
                Log.d("Volcano",
                        "Volcano MainActivityProjectHelper::saveProject IOException: " +
                        Log.getStackTraceString(e))
                e.printStackTrace()
            }
        }
        // true means the project was written; false means the project was null or the write threw
        // an IOException.
        return saved
    }

    fun saveActiveProject(
            activity: Context?,
            project: Project?,
            midiProjectUserFilePath: String?
                         ): Boolean {
        var result = false
        Log.d("Volcano",
                "Volcano MainActivityViewModelProjectUtils::saveActiveProject midiProjectUserFilePath: $midiProjectUserFilePath")
        if (activity != null && project != null) {
            result = saveProject(project = project,
                    file = File(activity.filesDir,
                            "current_project.json"))
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // The path is stored even when the project save returned false.
            sharedPreferences.edit()
                    .putString(activity.getString(R.string.prefs_current_edit_project_path),
                            midiProjectUserFilePath)
                    .apply()
        }
        return result
    }

    private fun copyInputStreamToFile(inputStream: InputStream, file: File) {
        var outputStream: OutputStream? = null
        try {
            outputStream = file.outputStream()
            val buffer = ByteArray(1024) // buffer size
            var read = inputStream.read(buffer)
            // read returns -1 at the end; a 0 result would also end the loop, which
            // ByteArrayInputStream only gives for an empty buffer.
            while (read > 0) {
                outputStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
        } finally {
            try {
                // If closing outputStream throws, inputStream is left unclosed because both closes
                // share one try.
                outputStream?.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
