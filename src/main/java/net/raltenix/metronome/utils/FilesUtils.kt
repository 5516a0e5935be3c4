/*
 * Provides small file helpers. One reports a file's size with -1 for a missing or null path, and
 * one copies a raw app resource to a file path.
 */
package net.raltenix.metronome.utils

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FilesUtils {

    /**
     * An empty existing file returns 0, which callers can tell apart from the -1 for a missing
     * file.
     */
    fun getSize(filePath: String?): Long {

        val file = if (filePath != null) File(filePath) else null

        return if (file != null && file.exists())
            file.length()
        else
            -1
    }

    /**
     * IOExceptions from opening or writing propagate to the caller only after both streams are
     * closed.
     */
    @Throws(IOException::class)
    fun copyRawToPath(context: Context?, id: Int, dstPath: String) {

        // A null context yields no stream, so nothing is copied and no exception is raised.
        val inputStream: InputStream? = context?.resources?.openRawResource(id)

        inputStream?.also {

            var outStream: FileOutputStream? = null
            val buff = ByteArray(1024)
            var read: Int
            try {
                // Opened inside the try, so a destination that can't be opened still closes the
                // resource stream.
                outStream = FileOutputStream(dstPath)

                // Copies in chunks of up to 1024 bytes and stops when read returns -1 at end of
                // stream.
                while ((it.read(buff).also { bytesRead -> read = bytesRead }) > 0) {
                    outStream.write(buff, 0, read)
                }

            } finally {
                it.close()
                outStream?.close()
            }

        }

    }
}
