/*
 * An immutable event; path is stored without a check whatever success is, so read success before
 * using path.
 */
package com.syneno.events;

/**
 * Posted when a collage video or GIF has been composed: whether the file was written, and where.
 */
public class SaveVideoFinishEvent {
    public final boolean success;
    public final String path;

    public SaveVideoFinishEvent(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
