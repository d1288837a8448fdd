// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.data;

/** Band of an alert (band/arrow byte bits 0 to 4). */
public enum AlertBand {
    Laser, Ka, K, X, Ku, Invalid
}
