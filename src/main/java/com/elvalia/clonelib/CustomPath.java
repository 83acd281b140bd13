/*
 * Records a stroke as x,y pairs and, on each toPath call, builds a new Path of straight segments
 * from them.
 */
package com.elvalia.clonelib;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A stroke kept as the points it went through, so that PaintData can serialize it; toPath
 * rebuilds it for drawing.
 */
public class CustomPath implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each entry is {x, y}. Lists of float arrays serialize by default, which a Path does not.
     */
    private final ArrayList<float[]> points = new ArrayList<float[]>();

    public void addPoint(float x, float y) {
        points.add(new float[]{x, y});
    }

    public Path toPath() {
        Path path = new Path();
        // The first point is a moveTo and the rest are lineTo, so three points give two segments;
        // an empty list gives an empty Path.
        for (int i = 0; i < points.size(); i++) {
            float[] point = points.get(i);
            if (i == 0) {
                path.moveTo(point[0], point[1]);
            } else {
                path.lineTo(point[0], point[1]);
            }
        }
        if (points.size() == 1) {
            // A tap leaves a dot, drawn by the round cap of a zero-length line.
            path.lineTo(points.get(0)[0], points.get(0)[1]);
        }
        return path;
    }
}
