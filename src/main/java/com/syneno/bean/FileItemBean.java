/*
 * An immutable record that the constructor fills once; of its four values, only the path can be
 * read back here.
 */
package com.syneno.bean;

/**
 * A file handed to or returned by the secret vault's encryption: its size, time and path.
 */
public class FileItemBean {
    private final long size;
    private final long time;
    private final String path;
    private final String name;

    public FileItemBean(long size, long time, String path, String name) {
        this.size = size;
        this.time = time;
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }
}
