// Stands in for the esafirm ImagePicker library's ReturnMode, which no registry here serves.
// A replacement written for this project; the replacement picker always returns at once.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE, ALL, CAMERA_ONLY, GALLERY_ONLY
}
