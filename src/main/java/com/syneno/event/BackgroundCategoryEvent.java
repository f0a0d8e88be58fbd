package com.syneno.event;

/**
 * Posted when the background categories change, so an open background bar can refresh.
 */
public class BackgroundCategoryEvent {
}
