/*
 * Declares EditEvent, an empty nested interface with no methods to implement.
 */
package com.syneno.function.edit.ui;

public class EditCallbacks {
    public interface EditEvent {
    }
}
