/*
 * Moves files into an encrypted vault and reads them back. encrypt needs a VaultRecordHelper
 * record whose origin is the file's path and whose vaultPath names the target; toLocalThumbnail
 * can build that record. It encrypts in the background and only then removes the original.
 * loadItems decrypts each record's vault file into plainDir once and lists the copies, and delete
 * removes the vault file, its copy and its record together. transform handles both directions with
 * AES in counter mode.
 */
package com.syneno.function.gallery.utils

import android.net.Uri
import android.provider.MediaStore
import com.android.absbase.ContextHolder
import com.android.absbase.utils.TaskRunnable
import com.syneno.bean.FileItemBean
import com.syneno.bean.LocalThumbnailBean
import com.syneno.bean.ThumbnailBean
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The secret vault: files moved in are stored AES-encrypted in the app's private vault folder and
 * taken out of the device's media store, so the gallery no longer lists them. Each vault file has
 * a record (VaultRecordHelper) under its name. Readable copies for showing and editing are
 * decrypted into the cache (plainDir), which GalleryUtils.release() clears.
 */
object SecretVaultManager {
    private val context get() = ContextHolder.getContext()

    val vaultDir: File
        get() = File(context.filesDir, "secret_vault").apply { mkdirs() }

    val plainDir: File
        get() = File(context.cacheDir, "secret_vault_plain")

    fun toLocalThumbnail(item: ThumbnailBean): LocalThumbnailBean = LocalThumbnailBean().apply {
        // The record key is the vault file's name, which is the same key delete later removes.
        name = File(item.vaultPath).name
        origin = item.path
        vaultPath = item.vaultPath
        mediaType = item.mediaType
        date = item.time
    }

    /**
     * Encrypts the recorded file at item's path into its vault file, then removes the original
     * from the media store and the disk. A failure drops the record.
     */
    fun encrypt(item: FileItemBean, callback: EncryptCallback) {
        callback.onStart()
        object : TaskRunnable(0) {
            override fun run() {
                // Without a record for this path, dest is null and the move fails before any file
                // is touched.
                val record = VaultRecordHelper.getAll(context).firstOrNull { it.origin == item.path }
                val src = File(item.path)
                val dest = record?.let { File(it.vaultPath) }
                // Short-circuits: the original is removed from the media store only after the
                // vault file is fully written.
                val done = dest != null && transform(src, dest, Cipher.ENCRYPT_MODE) && removeFromMediaStore(src)
                if (!done && record != null) VaultRecordHelper.delete(context, record.name)
                object : TaskRunnable(1) {
                    override fun run() {
                        if (done) callback.onSuccess(FileItemBean(dest!!.length(), System.currentTimeMillis(), dest.path, dest.name))
                        else callback.onFailure(item.path, item)
                    }
                }.execute()
            }
        }.execute()
    }

    /** The vault's items, newest first, each with a readable copy (decrypted on first use). */
    fun loadItems(): ArrayList<ThumbnailBean> {
        val items = ArrayList<ThumbnailBean>()
        for (record in VaultRecordHelper.getAll(context).sortedByDescending { it.date }) {
            val vaultFile = File(record.vaultPath)
            // Copies are named record name, underscore, original file name; e.g. record abc for
            // /sdcard/a.jpg gives abc_a.jpg. An existing copy is reused without decrypting.
            val plain = File(plainDir, record.name + "_" + File(record.origin).name)
            // A record whose vault file can't be decrypted is left out of the list rather than
            // failing the whole load.
            if (!plain.exists() && !transform(vaultFile, plain, Cipher.DECRYPT_MODE)) continue
            items.add(ThumbnailBean().apply {
                storageType = 1
                vaultPath = record.vaultPath
                origin = plain.path
                path = plain.path
                uri = Uri.fromFile(plain)
                name = File(record.origin).name
                mediaType = record.mediaType
                setDate(record.date)
            })
        }
        return items
    }

    /** Deletes a vault item for good: its vault file, readable copy and record. */
    fun delete(item: ThumbnailBean): Boolean {
        val vaultFile = File(item.vaultPath)
        // item.path is the readable copy set by loadItems; the result reflects only whether the
        // vault file was deleted.
        File(item.path).delete()
        VaultRecordHelper.delete(context, vaultFile.name)
        return vaultFile.delete()
    }

    private fun removeFromMediaStore(file: File): Boolean {
        context.contentResolver.delete(MediaStore.Files.getContentUri("external"), "_data = ?", arrayOf(file.path))
        // The media store delete may already remove the file, in which case a missing file counts
        // as success.
        return !file.exists() || file.delete()
    }

    /** Encrypts or decrypts src into dest; the vault file's name seeds the counter. */
    private fun transform(src: File, dest: File, mode: Int): Boolean = try {
        // Both directions take the name from the vault file, so encrypting and decrypting derive
        // the same counter start; a renamed vault file can no longer be read.
        val vaultName = (if (mode == Cipher.ENCRYPT_MODE) dest else src).name
        // The key is the first 16 bytes of the SHA-256 digest of the package name.
        val key = MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray()).copyOf(16)
        // An MD5 digest is 16 bytes, one AES block, which is the IV length; counter mode keeps the
        // output the same length as the input.
        val iv = MessageDigest.getInstance("MD5").digest(vaultName.toByteArray())
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        dest.parentFile?.mkdirs()
        FileInputStream(src).use { input -> CipherOutputStream(FileOutputStream(dest), cipher).use { input.copyTo(it) } }
        true
    } catch (e: Exception) {
        // Removes a partial output, so no half-written vault file or copy is left behind.
        dest.delete()
        false
    }
}
