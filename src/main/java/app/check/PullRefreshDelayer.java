package app.check;

import android.os.Handler;

import com.cyvizo.pet.vet.pulltorefresh.PullToRefreshLayout;

/**
 * Ends a pull refresh or load-more almost at once, without loading anything.
 */
public final class PullRefreshDelayer implements PullToRefreshLayout.OnPullListener {
    public void onLoadMore(PullToRefreshLayout pullRefresh) {
        Handler handler;
        handler = new Handler();
        // Posting, even with a 1 ms delay, lets the pull gesture return before finishRefresh runs.
        handler.postDelayed(pullRefresh::finishRefresh, 1L);
    }

    public void onRefresh(PullToRefreshLayout pullRefresh) {
        Handler handler;
        handler = new Handler();
        handler.postDelayed(pullRefresh::finishRefresh, 1L);
    }
}
