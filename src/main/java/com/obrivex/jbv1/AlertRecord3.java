package com.obrivex.jbv1;

public class AlertRecord3 {
    String name;
    String value;
    int index;
    boolean enabled;

    AlertRecord3(String name, String value) {
        this.name = name;
        this.value = value;
        // Index stays -1 and enabled stays false until the caller assigns them.
        this.index = -1;
        this.enabled = false;
    }
}
