/*
 * Carries the fragment and area of one table fetch started by pollTables. On completion it hands
 * the error to a RefreshRunnable on the UI thread, which redraws and schedules the next poll.
 */
package net.melronex.ordernow.ui.scenes.menu;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Area;

class MenuLoadCallback implements OrderManager.ResultCallback<Boolean> {
    final Area area;
    final MenuFragment menuFragment;

    MenuLoadCallback(MenuFragment menuFragment, Area area) {
        this.menuFragment = menuFragment;
        this.area = area;
    }

    @Override // net.melronex.ordernow.api.OrderManager.ResultCallback
    public void onResult(String error, Boolean data) {
        this.menuFragment.activity.runOnUiThread(new RefreshRunnable(this, error));
    }
}
