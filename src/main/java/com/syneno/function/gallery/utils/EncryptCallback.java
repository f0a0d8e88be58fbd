/*
 * Receives the outcome of SecretVaultManager.encrypt: onStart first, then exactly one of onSuccess
 * or onFailure.
 */
package com.syneno.function.gallery.utils;

import com.syneno.bean.FileItemBean;

/**
 * Outcome of moving a file into the secret vault, reported on the main thread.
 */
public interface EncryptCallback {
    void onStart();

    /** encrypted names the file inside the vault. */
    void onSuccess(FileItemBean encrypted);

    void onFailure(String src, FileItemBean fileItemBean);
}
