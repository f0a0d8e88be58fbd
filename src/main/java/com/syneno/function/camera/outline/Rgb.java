/*
 * A plain mutable holder; nothing in it keeps the channels within 0..255.
 */
package com.syneno.function.camera.outline;

/** A colour as 0..255 channels. */
public class Rgb {
    public int r;
    public int g;
    public int b;
}
