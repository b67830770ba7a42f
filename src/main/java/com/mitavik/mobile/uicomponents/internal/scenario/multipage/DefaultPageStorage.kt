/*
 * Keeps each captured page as a directory named by a random UUID inside a fixed subfolder. That
 * subfolder sits either in the app's internal files directory or under a caller-given existing
 * directory. Each stored key becomes one file of raw bytes inside its page directory, and storing
 * null removes that file. Pages are listed by scanning the subfolder for directories. clear
 * removes the whole subfolder, and later create or store calls rebuild it through mkdirs.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.content.Context
import androidx.annotation.WorkerThread
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario
import java.io.File
import java.util.UUID

/**
 * Default implementation of [MultiPageImageCaptureScenario.PageStorage].
 */
class DefaultPageStorage : MultiPageImageCaptureScenario.PageStorage {
    /**
     * Root that holds one subdirectory per page; set once by whichever constructor runs.
     */
    private val captureDir: File

    constructor(context: Context) {
        captureDir = getDefaultCaptureDir(context)
    }

    /**
     * Throws IllegalArgumentException unless path names an existing directory.
     */
    constructor(path: String) {
        captureDir = getCaptureDir(path)
    }

    @WorkerThread
    override fun create(): String {
        val pageId = UUID.randomUUID().toString()
        // If the fresh id's directory already exists or mkdirs fails, this throws rather than
        // reusing a directory.
        if (createPageDir(pageId)) {
            return pageId
        } else {
            throw IllegalStateException("Cannot create directory $pageId")
        }
    }

    private fun createPageDir(pageId: String): Boolean {
        val pageDir = getPageDir(pageId, false)
        if (pageDir.exists()) {
            return false
        }
        return pageDir.mkdirs()
    }

    /**
     * Reads pass false so that querying a missing page does not create it.
     */
    private fun getPageDir(pageId: String, createIfNotExist: Boolean): File {
        val pageDir = File(captureDir, pageId)
        if (createIfNotExist) {
            pageDir.mkdirs()
        }
        return pageDir
    }

    @WorkerThread
    override fun store(pageId: String, key: String, data: ByteArray?) {
        // Creating the page directory here lets a store succeed even for an id not made by create,
        // or after clear.
        val pageDir = getPageDir(pageId, true)
        writeMetadata(pageDir, key, data)
    }

    private fun writeMetadata(pageDir: File, key: String, data: ByteArray?) {
        val file = File(pageDir, key)
        if (data == null) {
            file.delete()
        } else {
            file.writeBytes(data)
        }
    }

    @WorkerThread
    override fun load(pageId: String, key: String): ByteArray? {
        val pageDir = getPageDir(pageId, false)
        return readMetadata(pageDir, key)
    }

    private fun readMetadata(file: File, key: String): ByteArray? {
        val f = File(file, key)
        // A missing page directory and a missing key both end up here as null.
        return if (f.exists()) f.readBytes() else null
    }

    @WorkerThread
    override fun delete(pageId: String) {
        getPageDir(pageId, false).deleteRecursively()
    }

    @WorkerThread
    override fun getPages(): List<String> {
        return getPageDirs().map { it.name }
    }

    private fun getPageDirs(): List<File> {
        val files = captureDir.listFiles()
        // listFiles gives null when the root is missing, for example after clear, so this yields
        // an empty list; plain files are skipped.
        return files?.filter { it.isDirectory } ?: emptyList()
    }

    @WorkerThread
    override fun clear() {
        captureDir.deleteRecursively()
    }

    private fun getDefaultCaptureDir(context: Context): File {
        return File(context.filesDir, CAPTURE_DIR_NAME).apply { mkdir() }
    }

    private fun getCaptureDir(path: String): File {
        val folder = File(path)
        if (!folder.exists()) {
            throw IllegalArgumentException("Path $path doesn't exist")
        } else if (!folder.isDirectory) {
            throw IllegalArgumentException("Path $path is not a directory")
        }
        return File(path, CAPTURE_DIR_NAME).apply { mkdir() }
    }

    companion object {
        private const val CAPTURE_DIR_NAME = "multipage_image_capture"
    }
}
