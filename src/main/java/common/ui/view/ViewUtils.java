package common.ui.view;

import android.view.View;

import strings.runtime.store.PhraseStore;

/**
 * View helpers used after the venue's phrases change.
 */
public class ViewUtils {

    /**
     * Shows the current phrases again in every view of the tree that took its text from a string
     * resource.
     */
    public static void resetView(View view) {
        // This changes view texts, so call it on the UI thread.
        PhraseStore.reword(view);
    }
}
