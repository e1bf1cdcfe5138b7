package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager (the real library is not available).
 * The stand-in RecyclerView always stacks its rows vertically; this manager scrolls it to a row
 * and tells which row is first fully visible.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    // Row to scroll to at the next layout pass, NO_POSITION when none
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls so that the row is at the top (as far as the list can scroll). If the list is not
     * laid out yet, or its rows changed since, it is done after the next layout pass.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        // The real manager instead always requests a new layout and scrolls during that pass.
        if (recyclerView != null && recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
            applyPendingScroll();
        }
    }

    /**
     * The first row whose whole height is inside the visible area, NO_POSITION if none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || !recyclerView.isLaidOut()) {
            return RecyclerView.NO_POSITION;
        }
        int visibleTop = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int visibleBottom = recyclerView.getScrollY() + recyclerView.getHeight()
                - recyclerView.getPaddingBottom();
        for (int position = 0; position < recyclerView.getRowCount(); position++) {
            if (recyclerView.getRowTop(position) >= visibleTop
                    && recyclerView.getRowBottom(position) <= visibleBottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutCompleted() {
        applyPendingScroll();
    }

    /**
     * A position outside the rows is dropped, as the real manager does.
     */
    private void applyPendingScroll() {
        int position = pendingScrollPosition;
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
        if (position >= 0 && position < recyclerView.getRowCount()) {
            recyclerView.scrollTo(0, recyclerView.getRowTop(position) - recyclerView.getPaddingTop());
        }
    }
}
