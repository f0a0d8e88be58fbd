package com.syneno.ui.flow.item;

/**
 * An entry of a mixed list (share targets, ads). T is the data the entry carries.
 */
public interface FlowItem<T> {
}
