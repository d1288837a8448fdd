// Stand-in for androidx.draganddrop.DropHelper (androidx.draganddrop:draganddrop), which no
// registry reachable here serves: makes a view a drop target for clips of the given MIME types
// and hands a dropped clip to the listener.
package androidx.draganddrop;

import android.app.Activity;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

public final class DropHelper {

    private DropHelper() {
    }

    public static void configureView(Activity activity, View dropTarget, String[] mimeTypes,
                                     OnReceiveContentListener onReceiveContentListener) {
        dropTarget.setOnDragListener((view, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false stops further events of a drag this view doesn't take.
                    return accepts(event.getClipDescription(), mimeTypes);
                case DragEvent.ACTION_DROP:
                    if (event.getClipData() == null) return false;
                    ContentInfoCompat payload = new ContentInfoCompat.Builder(event.getClipData(),
                            ContentInfoCompat.SOURCE_DRAG_AND_DROP).build();
                    onReceiveContentListener.onReceiveContent(view, payload);
                    return true;
                default:
                    return true;
            }
        });
    }

    private static boolean accepts(ClipDescription description, String[] mimeTypes) {
        if (description == null) return false;
        for (String type : mimeTypes) {
            if (description.hasMimeType(type)) return true;
        }
        return false;
    }
}
