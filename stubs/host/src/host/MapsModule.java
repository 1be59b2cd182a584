// Stands in for the Maps module of Google Play services, which can't be had here: a map's view is a plain, empty
// area, and the map is ready at once; it follows the camera updates that it is given, and answers every other call
// with a blank.
package host;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.function.UnaryOperator;

public class MapsModule {
    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        private GoogleMap map;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is an empty FrameLayout, unlike the real fragment, whose view draws the
            // map.
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            callback.onMapReady(map = map == null ? newMap() : map);
        }
    }

    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        private GoogleMap map;

        /** The view stays the empty area that it is. */
        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            callback.onMapReady(map = map == null ? newMap() : map);
        }
    }

    /** A camera update is the change that it makes to the map's camera. */
    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng place, float zoom) throws Exception {
            return update(camera -> new CameraPosition(place, zoom, camera.tilt, camera.bearing));
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) throws Exception {
            // The padding is ignored and the zoom kept, so only the center moves, unlike the real
            // update, which also zooms so that the bounds fit.
            return update(camera -> new CameraPosition(bounds.getCenter(), camera.zoom, camera.tilt, camera.bearing));
        }

        private static CameraUpdate update(UnaryOperator<CameraPosition> change) throws Exception {
            Constructor<CameraUpdate> update = CameraUpdate.class.getDeclaredConstructor(IObjectWrapper.class);
            update.setAccessible(true);
            return update.newInstance(ObjectWrapper.wrap(change));
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            return new BitmapDescriptor(ObjectWrapper.wrap(image));
        }
    }

    @SuppressWarnings("unchecked")
    private static GoogleMap newMap() {
        CameraPosition[] camera = {CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0)};
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    // Move and animate calls both apply the update at once, and a callback passed
                    // to animateCamera is never called. Every other call does nothing and answers
                    // zero, false, null or a do-nothing proxy, unlike a real map, which draws.
                    if (method.getName().startsWith("moveCamera") || method.getName().startsWith("animateCamera"))
                        camera[0] = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(camera[0]);
                    return method.getName().equals("getCameraPosition") ? camera[0] : blank(method.getReturnType());
                }));
    }

    /** An object that does nothing and answers with blanks. */
    private static Object blank(Class<?> type) {
        if (type.isInterface())
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> blank(method.getReturnType()));
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
