/*
 * An immutable value holding a sticker's set package, asset path and paid flag, all fixed at
 * construction with no setters; EditEmojiBean keeps one to know which sticker it shows.
 */
package com.syneno.bean;

/**
 * One sticker picked from a sticker set: its set's package, its image's asset path and whether
 * it is paid.
 */
public class EmojiBean {
    private final String packageName;
    private final String path;
    private final boolean paid;

    public EmojiBean(String packageName, String path, boolean paid) {
        this.packageName = packageName;
        this.path = path;
        this.paid = paid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    public boolean isPaid() {
        return paid;
    }
}
