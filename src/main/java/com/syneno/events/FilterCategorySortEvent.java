package com.syneno.events;

/**
 * The filter categories were put in a new order.
 */
public class FilterCategorySortEvent {
}
