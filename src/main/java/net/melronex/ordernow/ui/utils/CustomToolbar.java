/*
 * Sends both setTitle overloads to a child TextView with id title instead of the toolbar's
 * built-in title; the CharSequence overload does nothing when that view is absent.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.melronex.ordernow_taurus.R;

public class CustomToolbar extends Toolbar {
    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(int resId) {
        ((TextView)findViewById(R.id.title)).setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = findViewById(R.id.title);

        if(titleView != null) {
            titleView.setText(title);
        }
    }
}
