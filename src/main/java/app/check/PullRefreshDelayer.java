/*
 * Pull listener that ends both a refresh and a load-more almost at once, posting finishRefresh to
 * the current thread's looper after one millisecond.
 */
package app.check;

import android.os.Handler;

import com.cyvizo.pet.vet.pulltorefresh.PullToRefreshLayout;

public final class PullRefreshDelayer implements PullToRefreshLayout.OnPullListener {
    public void onLoadMore(PullToRefreshLayout pullRefresh) {
        new Handler().postDelayed(pullRefresh::finishRefresh, 1L);
    }

    public void onRefresh(PullToRefreshLayout pullRefresh) {
        new Handler().postDelayed(pullRefresh::finishRefresh, 1L);
    }
}
