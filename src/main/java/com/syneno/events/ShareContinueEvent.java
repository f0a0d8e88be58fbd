/*
 * Holds only the tag; the constructor takes any string, null included, without a check.
 */
package com.syneno.events;

/**
 * Posted by the share screen when the user goes on; the editor whose share carries the same tag
 * closes.
 */
public class ShareContinueEvent {
    private final String tag;

    public ShareContinueEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
