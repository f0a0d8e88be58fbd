/*
 * An entry of the filter list whose fields are filled through setters after construction; checked
 * holds the entry's selection state in the list.
 */
package com.syneno.db.bean;

/**
 * One entry of the filter list. type: 1 lookup filter, 4 the original picture, 7 toon; unLock 0
 * means locked behind a purchase, 1 free.
 */
public class FilterBean {
    private String name;
    private int type;
    private String packageName;
    private boolean checked;
    /**
     * Defaults to 0, so every new entry counts as locked until setUnLock(1) is called.
     */
    private int unLock = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getUnLock() {
        return unLock;
    }

    public void setUnLock(int unLock) {
        this.unLock = unLock;
    }
}
