/*
 * Ties a readout bubble to a map point: updateLabel writes the value as whole-number text and
 * lifts the container's elevation with it, while updatePosition stores the new point and leaves
 * placement within the map to InfoWindows.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Floating altitude readout bubble placed at a map position; its elevation
 * follows the shown value.
 */
public class AltitudeLabel {
    LinearLayout container;
    LatLng position;
    TextView altitudeLabel;

    AltitudeLabel(LinearLayout container, LatLng position) {
        this.container = container;
        // findViewById yields null when the layout lacks this id, so updateLabel checks for null
        // before touching the text.
        this.altitudeLabel = container.findViewById(R.id.altitudeText);
        this.position = position;
    }

    void updateLabel(float altitude) {
        if (this.altitudeLabel != null) {
            this.altitudeLabel.setText(String.format(Locale.getDefault(),
                    "%.0f", altitude));
            // Elevation tracks the value plus 10, e.g. 350 gives 360, so a higher readout draws
            // above a lower sibling.
            this.container.setElevation(altitude + 10);
        }
    }

    void updatePosition(LatLng position, Projection projection) {
        this.position = position;
        InfoWindows.updateBubblePositionClamped(this.container,
                position,
                projection);
    }

    void setVisible(boolean value) {
        if (this.container != null) {
            this.container.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }
}
