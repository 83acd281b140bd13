/*
 * Serializable holder of three parallel two-level lists for paths, paint modes and paint widths;
 * the constructor gives each outer list three empty inner lists, so indices 0 to 2 are valid from
 * the start.
 */
package com.elvalia.clonelib;

import java.io.Serializable;
import java.util.ArrayList;

public class PaintData implements Serializable {
    private static final long serialVersionUID = 608239948814515203L;
    /**
     * Java serialization requires CustomPath to be serializable too, or writing an instance fails
     * with NotSerializableException.
     */
    ArrayList<ArrayList<CustomPath>> pathList;
    ArrayList<ArrayList<Integer>> paintModeList;
    ArrayList<ArrayList<Float>> paintWidthList;

    public PaintData() {
        super();
        pathList = new ArrayList<ArrayList<CustomPath>>();
        pathList.add(new ArrayList<CustomPath>());
        pathList.add(new ArrayList<CustomPath>());
        pathList.add(new ArrayList<CustomPath>());

        paintModeList = new ArrayList<ArrayList<Integer>>();
        paintModeList.add(new ArrayList<Integer>());
        paintModeList.add(new ArrayList<Integer>());
        paintModeList.add(new ArrayList<Integer>());

        paintWidthList = new ArrayList<ArrayList<Float>>();
        paintWidthList.add(new ArrayList<Float>());
        paintWidthList.add(new ArrayList<Float>());
        paintWidthList.add(new ArrayList<Float>());
    }
}
