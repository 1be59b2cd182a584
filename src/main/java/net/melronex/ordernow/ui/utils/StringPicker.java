/*
 * Wheel picker over a string list supplied by setData, remembering the index of the last selected
 * item. The wheel reads its values from generateAdapterValues and its default from initDefault.
 * These fall back to an empty list and an empty string while no list is set or the index is out of
 * range.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StringPicker extends com.github.florent37.singledateandtimepicker.widget.WheelPicker<String> {
    private @Nullable ArrayList<String> items;
    private int selectedIndex = 0;

    public StringPicker(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    }

    @Override
    protected List<String> generateAdapterValues(boolean acceptCurrYearMonth) {
        return items != null ? items : new ArrayList<String>();
    }

    @Override
    protected String initDefault() {
        if (items != null && selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return "";
    }

    @Override
    protected void onItemSelected(int index, String value) {
        selectedIndex = index;
        setSelectedItemPosition(selectedIndex);

        super.onItemSelected(index, value);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setData(ArrayList<String> data) {
        items = data;
        notifyDatasetChanged();
    }
}
