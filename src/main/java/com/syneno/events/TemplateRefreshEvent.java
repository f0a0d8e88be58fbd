package com.syneno.events;

/**
 * The collage templates were changed.
 */
public class TemplateRefreshEvent {
}
