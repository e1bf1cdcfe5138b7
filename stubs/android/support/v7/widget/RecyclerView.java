package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Stand-in for the support library's RecyclerView (the real library is not available): a plain
 * vertical scrolling list. It holds one vertical LinearLayout with a row per item; the adapter
 * creates a holder per item and binds it. Rows are not recycled while scrolling.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    /**
     * Supplies the rows: creates a holder for a view type and binds it to an item.
     */
    public static abstract class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebinds every row of the attached list to the adapter's current items.
         */
        public final void notifyDataSetChanged() {
            // This rebinds at once, while the real list rebinds during its next layout pass.
            if (recyclerView != null) {
                recyclerView.rebind();
            }
        }
    }

    /**
     * The view of one row.
     */
    public static abstract class ViewHolder {
        public final View itemView;
        // The type it was created for, so a rebind only reuses it for rows of the same type
        private int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Places the rows; LinearLayoutManager is the only one.
     */
    public static abstract class LayoutManager {
        RecyclerView recyclerView;

        /**
         * Called after each layout pass of the attached list.
         */
        void onLayoutCompleted() {
        }
    }

    // The rows, in item order
    private final LinearLayout rowsLayout;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rowsLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Drops the rows of the previous adapter and builds one row per item of the new one.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rowsLayout.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            rebind();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Only a hint in the real RecyclerView; this list has no layout passes to save.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        requestLayout();
    }

    /**
     * Number of rows shown.
     */
    int getRowCount() {
        return holders.size();
    }

    /**
     * Top of a row within the scrolled content.
     */
    int getRowTop(int position) {
        return rowsLayout.getTop() + holders.get(position).itemView.getTop();
    }

    /**
     * Bottom of a row within the scrolled content.
     */
    int getRowBottom(int position) {
        return rowsLayout.getTop() + holders.get(position).itemView.getBottom();
    }

    /**
     * Reuses the holders of the same view type in order, creates missing ones, drops extras and
     * binds every row in order.
     */
    @SuppressWarnings("unchecked")
    private void rebind() {
        ArrayList<ViewHolder> spare = new ArrayList<>(holders);
        holders.clear();
        rowsLayout.removeAllViews();
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = null;
            for (int i = 0; i < spare.size(); i++) {
                if (spare.get(i).itemViewType == viewType) {
                    holder = spare.remove(i);
                    break;
                }
            }
            if (holder == null) {
                // The real list passes itself as the parent here. This passes the inner
                // LinearLayout, so inflated rows get LinearLayout params.
                holder = adapter.onCreateViewHolder(rowsLayout, viewType);
                holder.itemViewType = viewType;
            }
            holders.add(holder);
            rowsLayout.addView(holder.itemView);
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }
}
