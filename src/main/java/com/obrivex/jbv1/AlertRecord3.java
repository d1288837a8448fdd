package com.obrivex.jbv1;

public class AlertRecord3 {
    String name;
    String value;
    int index;
    boolean enabled;
    // Search results: code is the preference or screen key, name its title.
    String code;
    boolean matched;

    AlertRecord3(String name, String value) {
        this.code = name;
        this.name = value;
        this.value = value;
        // Index stays -1 and enabled stays false until the caller assigns them.
        this.index = -1;
        this.enabled = false;
    }
}
