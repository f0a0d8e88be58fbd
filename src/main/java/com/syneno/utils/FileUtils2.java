package com.syneno.utils;

import com.syneno.bean.ThumbnailBean;

import java.util.ArrayList;

public final class FileUtils2 {
    private FileUtils2() {
    }

    /** The file paths of the items, in their order. */
    public static String[] toPaths(ArrayList<ThumbnailBean> items) {
        String[] paths = new String[items.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = items.get(i).getPath();
        }
        return paths;
    }
}
