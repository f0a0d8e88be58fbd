package com.syneno.config;

/** Another name for {@link com.syneno.data.EditCounter}. */
public final class EditCounter {
    private EditCounter() {
    }

    public static String getPathPrefix() {
        return com.syneno.data.EditCounter.getVaultPath();
    }
}
