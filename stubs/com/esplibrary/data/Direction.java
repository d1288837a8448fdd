// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.data;

/** Arrow of an alert (band/arrow byte bits 5, 6 and 7). */
public enum Direction {
    Front, Side, Rear, Invalid
}
