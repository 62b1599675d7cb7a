// Stand-in for libpd's IoUtils, which no registry here serves.
package org.puredata.core.utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object IoUtils {
    /** Unzips the stream into dir, keeping files already there unless overwrite is set. */
    @Throws(IOException::class)
    fun extractZipResource(input: InputStream, dir: File, overwrite: Boolean): List<File> =
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.map { entry ->
                File(dir, entry.name).also { file ->
                    if (overwrite || !file.exists()) {
                        file.parentFile.mkdirs()
                        file.outputStream().use { zip.copyTo(it) }
                    }
                }
            }.toList()
        }
}
