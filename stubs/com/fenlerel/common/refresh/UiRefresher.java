// Stand-in for the maker's UI refresher: keeps the runnable that refreshes the screen.
package com.fenlerel.common.refresh;

public class UiRefresher {
    final Runnable task;

    public UiRefresher(Runnable task) {
        this.task = task;
    }
}
