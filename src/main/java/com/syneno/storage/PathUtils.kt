package com.syneno.storage

import com.android.absbase.ContextHolder
import java.io.File
import java.util.UUID

/** Paths of temporary files. */
object PathUtils {

    /** A new file path in the app's cache folder, ending with extension (e.g. ".jpg"). */
    fun createFilePath(extension: String = ""): String =
        File(ContextHolder.getContext().cacheDir, UUID.randomUUID().toString() + extension).absolutePath
}
