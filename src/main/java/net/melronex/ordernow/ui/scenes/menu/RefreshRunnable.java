package net.melronex.ordernow.ui.scenes.menu;

import android.os.Handler;

import net.melronex.ordernow.api.OrderManager;

/**
 * Redraws only if the shop still shows the same area with no table chosen, then schedules the next
 * poll after tableUpdateInterval seconds whether or not the fetch failed.
 */
class RefreshRunnable implements Runnable {
    final MenuLoadCallback callback;
    final String error;

    RefreshRunnable(MenuLoadCallback callback, String error) {
        this.callback = callback;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.error == null && OrderManager.getInstance().currentShop != null && OrderManager.getInstance().currentShop.table == null && OrderManager.getInstance().currentShop.areas.get(this.callback.menuFragment.selectedSegment) == this.callback.area) {
            this.callback.menuFragment.adapter.notifyDataSetChanged();
        }
        if (OrderManager.getInstance().currentShop != null) {
            new Handler().postDelayed(new ReloadRunnable(this), OrderManager.getInstance().currentShop.tableUpdateInterval * 1000);
        }
    }
}
