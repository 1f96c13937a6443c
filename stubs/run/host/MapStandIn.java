package host;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Play services stand-in (runs only): a GoogleMap over a delegate that draws nothing and keeps what
 * the app gives it (markers, camera moves, listeners); the camera and bitmap factories are set up as
 * the Maps SDK's initializer does, over delegates that wrap their arguments.
 */
public final class MapStandIn {
    /** The map last handed out. */
    public static MapStandIn last;
    public final GoogleMap map;
    /** Camera positions the app moved to, in order. */
    public final List<CameraPosition> cameraMoves = new ArrayList<>();
    /** Listeners by setter name (e.g. "setOnMarkerClickListener"). */
    public final Map<String, Object> listeners = new HashMap<>();
    private final Map<Object, MarkerOptions> markers = new LinkedHashMap<>();
    private static final Class<?> MARKER = Marker.class.getConstructors()[0].getParameterTypes()[0];

    MapStandIn() {
        for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method init : factory.getMethods()) {
                if (init.getReturnType() == void.class && init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                    try {
                        init.invoke(null, proxy(init.getParameterTypes()[0], (p, m, a) ->
                                m.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(camera(a)) : null));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addMarker":
                    Object marker = proxy(MARKER, (mp, mm, ma) -> marker(mp, mm, ma));
                    markers.put(marker, (MarkerOptions) a[0]);
                    return marker;
                case "clear":
                    markers.clear();
                    return null;
                case "getCameraPosition":
                    return cameraMoves.isEmpty() ? new CameraPosition(new LatLng(0, 0), 15, 0, 0) : cameraMoves.get(cameraMoves.size() - 1);
            }
            if (a != null && a[0] instanceof IObjectWrapper) {
                cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
            } else if (m.getName().startsWith("setOn")) {
                listeners.put(m.getName(), a[0]);
            }
            return zero(m.getReturnType());
        }));
        last = this;
    }

    /** The markers on the map, as the app added them. */
    public List<MarkerOptions> markers() {
        return new ArrayList<>(markers.values());
    }

    /** Taps the marker with this title, as the map would: the app's marker-click listener hears it. */
    public boolean click(String title) throws Exception {
        Object listener = listeners.get("setOnMarkerClickListener");
        for (Map.Entry<Object, MarkerOptions> e : markers.entrySet()) {
            if (!title.equals(e.getValue().getTitle()) || listener == null) continue;
            for (Method m : listener.getClass().getMethods()) {
                if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == MARKER) {
                    m.setAccessible(true);
                    return (Boolean) m.invoke(listener, e.getKey());
                }
            }
        }
        return false;
    }

    /** A camera update as the position it leads to; a bitmap descriptor's argument as is. */
    private static Object camera(Object[] a) {
        if (a == null) return null;
        if (a[0] instanceof LatLng) return new CameraPosition((LatLng) a[0], a.length > 1 ? (Float) a[1] : 15, 0, 0);
        if (a[0] instanceof LatLngBounds) return new CameraPosition(((LatLngBounds) a[0]).getCenter(), 15, 0, 0);
        return a[0];
    }

    /** A marker's delegate: reads and writes go to the options it was added with. */
    private Object marker(Object self, Method m, Object[] a) throws Exception {
        if (a == null && m.getReturnType() == int.class) return System.identityHashCode(self); // before the lookup, which hashes self
        MarkerOptions o = markers.get(self);
        String n = m.getName().replaceFirst("^set(.)", "$1");
        if (n.equals("remove")) markers.remove(self);
        else if (a != null && a.length == 1 && a[0] == self) return true;
        else if (o != null) {
            for (Method x : MarkerOptions.class.getMethods()) {
                if (x.getName().equalsIgnoreCase(n) && x.getParameterCount() == m.getParameterCount()) {
                    Object r = x.invoke(o, a);
                    return r == o ? null : r;
                }
            }
        }
        return zero(m.getReturnType());
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return (T) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(), new Class<?>[] {type}, h);
    }
}
