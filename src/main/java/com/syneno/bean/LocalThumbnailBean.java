/*
 * A plain record with public fields and no behaviour, filled in and read one field at a time.
 */
package com.syneno.bean;

/**
 * The record kept for one item of the secret vault: the vault file's name and path, where the
 * item came from, its media type and date.
 */
public class LocalThumbnailBean {
    public String name;
    public String origin;
    public String vaultPath;
    public int mediaType;
    public long date;
}
