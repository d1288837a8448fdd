/*
 * Creates an AudioFocusRequest.Builder for the given focus gain, leaving every other request
 * option at the builder's defaults.
 */
package com.obrivex.jbv1;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {

    public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
