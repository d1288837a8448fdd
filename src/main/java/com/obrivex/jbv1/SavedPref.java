package com.obrivex.jbv1;

/**
 * One preference value saved when a preset is activated, so that deactivating the preset can
 * restore it. type is the preset value type (0 boolean, 1 float, 2 int, 3 long, 4 string,
 * 5 string set) and value its text form.
 */
public class SavedPref {
    final int preset;
    final int type;
    final String key;
    final String value;

    SavedPref(int preset, int type, String key, String value) {
        this.preset = preset;
        this.type = type;
        this.key = key;
        this.value = value;
    }
}
