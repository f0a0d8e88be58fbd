/*
 * A listener for media jobs over several items; T is the item type reported to onItem.
 */
package com.syneno.media;

/**
 * Progress of a media operation over several items: onItem once per item with its outcome, then
 * onDone once.
 */
public interface MediaCallback<T> {
    void onItem(T item, boolean success);

    void onDone(boolean success);
}
