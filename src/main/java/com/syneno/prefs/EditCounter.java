package com.syneno.prefs;

/** Another name for {@link com.syneno.data.EditCounter}. */
public final class EditCounter {
    private EditCounter() {
    }

    public static int getCount() {
        return com.syneno.data.EditCounter.getCount();
    }

    public static void setCount(int count) {
        com.syneno.data.EditCounter.setCount(count);
    }
}
