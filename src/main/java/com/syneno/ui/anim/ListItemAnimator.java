/*
 * Adds no behaviour of its own; all fades, moves and durations come from DefaultItemAnimator.
 */
package com.syneno.ui.anim;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item animator of a list: rows fade in and out and slide into place, with the durations the list
 * sets.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator(RecyclerView recyclerView) {
    }
}
