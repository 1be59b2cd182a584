/*
 * Supplies the base fragment for the home screen. On attach it keeps its host as a HomeActivity,
 * and on view creation it turns off clipping on the root view. It also offers default hooks for
 * back handling and button handling, which subclasses override.
 */
package net.melronex.ordernow.ui.scenes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (HomeActivity)getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be a ViewGroup; clipping is turned off so children can draw outside
        // its bounds and padding.
        ViewGroup container = (ViewGroup) view;
        container.setClipChildren(false);
        container.setClipToPadding(false);
    }

    public boolean allowsBack() {
        return true;
    }

    public boolean handleButton(Context context, Button button) {
        return false;
    }

    public boolean handleImageButton(Context context, ImageButton button) {
        return false;
    }

    public HomeActivity activity;

    protected String title;

    protected TextInputListener listener;

    /**
     * Callbacks for the title bar's search field: set the field up (true opens the search bar),
     * take a submitted search, and report each change.
     */
    public interface TextInputListener {
        boolean setUpSearchField(EditText searchField);
        void onSearchSubmitted(String text);
        void onTextChanged(String text);
    }
}
