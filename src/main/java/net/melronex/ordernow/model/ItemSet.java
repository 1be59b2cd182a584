package net.melronex.ordernow.model;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;

public class ItemSet {
    public Point point;

    public com.google.android.gms.maps.model.Marker marker;

    public LatLng location;

    public ArrayList<Venue> venues;



    public boolean keep;

    public String key;

    /**
     * Equality depends only on the sorted uids of the venues. The key is cached on first
     * comparison and never refreshed, so changing venues afterwards is not seen.
     */
    @Override

    public boolean equals(Object o) {

        // Check for class and equality

        boolean equal = false;

        if (o.getClass() == ItemSet.class) {

            // Initialize objects

            ItemSet other = (ItemSet) o;

            // Sort locations and calculate keys

            for (ItemSet set : new ItemSet[] { this, other }) {
                if (set.key == null) {
                    // Sorting mutates the venue list in place so that the same venues in any
                    // order give the same key.
                    Collections.sort(set.venues, (i1, i2) -> i1.uid.compareTo(i2.uid));
                    StringBuilder builder = new StringBuilder();
                    for (Venue venue : set.venues) {
                        if (builder.length() > 0)
                            builder.append(",");
                        builder.append(venue.uid);
                    }
                    set.key = builder.toString();
                }
            }

            // Compare

            equal = key.compareTo(other.key) == 0;
        }

        return equal;
    }
}
