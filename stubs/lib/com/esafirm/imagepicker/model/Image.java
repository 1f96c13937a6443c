// Stands in for the esafirm ImagePicker library's Image model, which no registry here serves.
// A replacement written for this project: a picked image as a file on the device.
package com.esafirm.imagepicker.model;

import java.io.File;

public class Image {
    private final String path;

    public Image(String path) { this.path = path; }

    public String getPath() { return path; }

    public String getName() { return new File(path).getName(); }

    @Override public String toString() { return path; }
}
