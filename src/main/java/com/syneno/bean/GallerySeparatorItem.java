/*
 * Holds a section header's fixed title and a check state that can change and starts unchecked.
 */
package com.syneno.bean;

/**
 * The header of a dated section in the gallery list, with the section's select-all check.
 */
public class GallerySeparatorItem {
    private final String title;
    private boolean checked;

    public GallerySeparatorItem(String title) {
        this.title = title;
    }

    /** key names the section in the label map; the header shows only the title. */
    public GallerySeparatorItem(String title, String key) {
        this(title);
    }

    public String getTitle() {
        return title;
    }

    /** True when every item of the section is selected. */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Nothing here links the check to the section's items; whatever selects the items has to set
     * it to match.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
