package net.melronex.ordernow.model;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;

public class ItemSet {
    public Point point;

    public com.google.android.gms.maps.model.Marker marker;

    public LatLng location;

    public ArrayList<Venue> modifiers;



    public boolean flag;

    public String key;

    /**
     * Equality depends only on the sorted uids of the modifiers. The key is cached on first
     * comparison and never refreshed, so changing modifiers afterwards is not seen.
     */
    @Override

    public boolean equals(Object o) {

        // Check for class and equality

        boolean flag = false;

        if (o.getClass() == ItemSet.class) {

            // Initialize objects

            ItemSet x = (ItemSet) o;

            // Sort locations and calculate keys

            for (ItemSet set : new ItemSet[] { this, x }) {
                if (set.key == null) {
                    // Sorting mutates the modifier list in place so that the same venues in any
                    // order give the same key.
                    Collections.sort(set.modifiers, (i1, i2) -> i1.uid.compareTo(i2.uid));
                    StringBuilder builder = new StringBuilder();
                    for (Venue location : set.modifiers) {
                        if (builder.length() > 0)
                            builder.append(",");
                        builder.append(location.uid);
                    }
                    set.key = builder.toString();
                }
            }

            // Compare

            flag = key.compareTo(x.key) == 0;
        }

        return flag;
    }
}
