/*
 * Hands a FragmentPagerAdapter the tab pages kept in a list, by position. getItem and getCount
 * read whatever list is current.
 */
package com.syneno.function.gallery.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syneno.app.GalleryBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's tab pages. The pages are told of visibility through setUserVisibleHint.
 */
public class GalleryPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<GalleryBaseActivity> fragments;

    public GalleryPagerAdapter(FragmentManager fm, ArrayList<GalleryBaseActivity> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Only the reference is replaced and no change is announced; getItem and getCount use the new
     * list from their next call.
     */
    public void setFragments(ArrayList<GalleryBaseActivity> fragments) {
        this.fragments = fragments;
    }

    public List<GalleryBaseActivity> getFragments() {
        // Returns the same list the adapter reads, so changes made through it affect the pages.
        return fragments;
    }
}
