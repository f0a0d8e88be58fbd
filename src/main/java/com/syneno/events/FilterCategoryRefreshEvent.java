package com.syneno.events;

/**
 * The filter categories were changed.
 */
public class FilterCategoryRefreshEvent {
}
