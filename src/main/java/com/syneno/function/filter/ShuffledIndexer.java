package com.syneno.function.filter;

import com.android.absbase.helper.log.Logger;

import java.util.ArrayList;
import java.util.Random;

public class ShuffledIndexer {
    private static final String TAG = "ShuffledIndexer";

    private int position;
    private ArrayList<Integer> indexList;

    public ShuffledIndexer() {
    }

    /**
     * Returns each index in 0..listLen-1 once, in random order, before any repeats; a listLen of 1
     * or less always gives 0. Synchronized because position and indexList are shared between
     * calls.
     */
    public synchronized int nextIndex(int listLen) {
        if (listLen <= 1) {
            return 0;
        }
        // start a new permutation when the current one is used up or the length changed
        if (indexList == null || position >= indexList.size() || indexList.size() != listLen) {
            indexList = shuffledList(listLen);
            position = 0;
        }
        int index = indexList.get(position++);
        Logger.debug(TAG, "random next: " + index);
        return index;
    }

    private static ArrayList<Integer> shuffledList(int len) {
        ArrayList<Integer> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            list.add(i);
        }
        // moves a random element of the not yet shuffled front part to the end
        while (len > 0) {
            // Each pass removes one of the first len elements and appends it, so shuffled values
            // pile up at the end. With len 3, three picks are drawn from 3, then 2, then 1
            // elements.
            list.add(list.remove(new Random().nextInt(len)));
            len--;
        }
        Logger.debug(TAG, "random list: " + list.toString());
        return list;
    }
}
