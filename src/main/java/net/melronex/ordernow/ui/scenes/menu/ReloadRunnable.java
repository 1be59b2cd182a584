package net.melronex.ordernow.ui.scenes.menu;

/**
 * Runs the next pollTables, keeping the poll cycle going.
 */
class ReloadRunnable implements Runnable {
    final RefreshRunnable refresh;

    ReloadRunnable(RefreshRunnable refresh) {
        this.refresh = refresh;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.refresh.callback.menuFragment.pollTables();
    }
}
