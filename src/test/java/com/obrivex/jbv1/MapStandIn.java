package com.obrivex.jbv1;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map a screen gets from the maps library, which draws it through Google Play services and so
 * never hands one over on this host. A test gives it to the screen's onMapReady as the library
 * would. Its renderer draws nothing: each call is answered empty, except that a marker keeps its
 * options and tag and the listeners the screen sets are kept, so that a test can tap a marker.
 */
final class MapStandIn implements InvocationHandler {
    private static final LatLng CENTER = new LatLng(40.0, -75.0);
    final GoogleMap map;
    /** The delegates of the markers the screen added, each with its options and tag. */
    final List<MarkerDelegate> markers = new ArrayList<>();
    private final Map<String, Object> listeners = new HashMap<>();

    MapStandIn() throws Exception {
        // the library's factories, which its renderer sets up, get an answering delegate too
        for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method m : factory.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                    m.invoke(null, proxy(m.getParameterTypes()[0], this));
                }
            }
        }
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this));
    }

    /** Taps the marker as the map does: the click listener the screen set gets it. */
    void tap(MarkerDelegate marker) throws Exception {
        Object listener = listeners.get("setOnMarkerClickListener");
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(marker.proxy) && m.getReturnType() == boolean.class) {
                m.setAccessible(true);
                m.invoke(listener, marker.proxy);
                return;
            }
        }
        throw new AssertionError("no marker click listener");
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        if (method.getName().startsWith("setOn") && args != null) listeners.put(method.getName(), args[0]);
        if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
            MarkerDelegate marker = new MarkerDelegate((MarkerOptions) args[0]);
            marker.proxy = proxy(method.getReturnType(), marker);
            markers.add(marker);
            return marker.proxy;
        }
        return empty(self, method, args);
    }

    /** What a delegate that draws nothing answers. */
    private Object empty(Object self, Method method, Object[] args) {
        Class<?> type = method.getReturnType();
        boolean one = args != null && args.length == 1;
        if (method.getName().equals("equals") && one || type == boolean.class && one && args[0] != null && Proxy.isProxyClass(args[0].getClass())) {
            return self == args[0];   // the same marker (or other object) as another
        }
        if (method.getName().equals("hashCode") || type == int.class) return System.identityHashCode(self);
        if (type == boolean.class) return false;
        if (type == float.class) return 0f;
        if (type == double.class) return 0.0;
        if (type == long.class) return 0L;
        if (type == IObjectWrapper.class) return ObjectWrapper.wrap(null);
        if (type == CameraPosition.class) return CameraPosition.fromLatLngZoom(CENTER, 14f);
        if (type == VisibleRegion.class) {
            return new VisibleRegion(CENTER, CENTER, CENTER, CENTER, new LatLngBounds(CENTER, CENTER));
        }
        if (type.isInterface() && type.getName().startsWith("com.google.android.gms")) return proxy(type, this);
        return null;
    }

    /** A marker's delegate: its options, and the tag the screen gave it. */
    final class MarkerDelegate implements InvocationHandler {
        final MarkerOptions options;
        Object tag;
        Object proxy;

        MarkerDelegate(MarkerOptions options) {
            this.options = options;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            Class<?> type = method.getReturnType();
            if (args != null && args.length == 1 && args[0] instanceof IObjectWrapper) {   // the tag (or an icon, which unwraps to null here)
                Object value = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                if (value != null) tag = value;
                return null;
            }
            if (args == null && type == IObjectWrapper.class) return ObjectWrapper.wrap(tag);
            if (args == null && type == LatLng.class) return options.getPosition();
            if (args == null && type == String.class) return options.getTitle();
            return empty(self, method, args);
        }
    }
}
