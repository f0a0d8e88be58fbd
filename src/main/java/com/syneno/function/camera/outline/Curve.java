/*
 * Only builder is set when a Curve is constructed; tip, base and the three lists stay null until
 * something assigns them.
 */
package com.syneno.function.camera.outline;

import java.util.ArrayList;

/** One ray cast by a {@link ContourBuilder}: its points, the colour sampled at each, and which lie inside the face. */
public class Curve {
    public final ContourBuilder builder;
    public Point2 tip;
    public Point2 base;
    public ArrayList<Point2> points;
    public ArrayList<Rgb> samples;
    public ArrayList<Boolean> inside;

    public Curve(ContourBuilder builder) {
        this.builder = builder;
    }
}
