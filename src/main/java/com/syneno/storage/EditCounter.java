package com.syneno.storage;

/** Another name for {@link com.syneno.data.EditCounter}. */
public final class EditCounter {
    private EditCounter() {
    }

    public static String getVaultPath() {
        return com.syneno.data.EditCounter.getVaultPath();
    }
}
