package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    private OnItemClickListener    onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int pos);
    }

    /**
     * A plain ViewHolder that only wraps the given item view.
     */
    public static class SimpleViewHolder extends ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Adapter with an optional header and footer view holder. If header and/or footer get set explicitly, they are
     * used for the first and/or last element within the list.
     *
     * @param <T> ViewHolder class used.
     */
    public static abstract class HeaderFooterAdapter<T extends ViewHolder> extends RecyclerView.Adapter<T> {

        /** If set, this is used as last row. */
        private T footerView;

        /** If set, this is used as row 0. */
        private T headerView;

        @Override
        public int getItemCount() {
            // Only the header and footer rows are counted here; a subclass with data rows has to
            // add its own count to this sum.
            return (headerView != null ? 1 : 0) + (footerView != null ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the stable id, so ids move with rows when items are inserted
            // or removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The header takes priority: with one row and both header and footer set, that row is
            // the header.
            if (position == 0 && headerView != null) {
                return 1;
            }
            // The footer is the last row as given by getItemCount(), so an override that adds data
            // rows keeps it at the end.
            if (position == getItemCount() - 1 && footerView != null) {
                return 2;
            }
            // Type 0 is left for ordinary rows; types 1 and 2 are reserved for header and footer.
            return 0;
        }

        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            // The stored header holder is handed back as is, so the header row uses that one
            // instance and no new holder is built for it.
            if (viewType == 1) {
                return headerView;
            }
            if (viewType == 2) {
                return footerView;
            }
            // Ordinary rows (type 0) get null here, so a subclass with data rows has to override
            // this and fall back to super only for types 1 and 2.
            return null;
        }

    }

    /**
     * Forwards single taps and long presses on a child view to the registered listeners.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        View childView;
        int  childPosition;
        int  adapterItemCount;

        @Override
        public void onLongPress(MotionEvent e) {
            // Warning: If adapter has changed since tap happened, we may not have correct layout position here.
            if (adapterItemCount == getAdapter().getItemCount() && null != onItemLongClickListener) {
                onItemLongClickListener.onItemLongClick(childView, childPosition);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Warning: If adapter has changed since tap happened, we may not have correct layout position here.
            if (adapterItemCount == getAdapter().getItemCount() && null != onItemClickListener) {
                onItemClickListener.onItemClick(childView, childPosition);
                return true;
            }
            return false;
        }

    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance gets the item touch listener at construction; calling
        // setupTouchListener() again adds a second listener, and clicks are then reported twice.
        setupTouchListener();
    }

    /**
     * Registers a touch listener which records the touched child, its adapter position and the adapter size, and
     * passes the event on to a gesture detector.
     */
    public void setupTouchListener() {
        addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // One gesture listener and detector per item touch listener, so long-press timing
            // carries over across the events of one gesture.
            private TouchGestureListener gestureListener = new TouchGestureListener();
            private GestureDetector      gestureDetector = new GestureDetector(getContext(), gestureListener);

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // Touches that miss every child leave childView null and are not passed to the
                // detector.
                gestureListener.childView = recyclerView.findChildViewUnder(event.getX(), event.getY());

                if (null != gestureListener.childView) {
                    // Save dataset size and child position for use within onLongPress() and onSingleTapUp(). If dataset size
                    // has changed in between, no callback gets called.
                    gestureListener.adapterItemCount = recyclerView.getAdapter().getItemCount();
                    gestureListener.childPosition = recyclerView.getChildAdapterPosition(gestureListener.childView);
                    // Only events over a child reach the detector, so a gesture that starts or
                    // ends between rows may not be recognised.
                    gestureDetector.onTouchEvent(event);
                }

                // Always false: the list keeps handling scrolling and child clicks, and this
                // listener only watches events.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean isDisallowIntercept) {
            }

        });
    }

    /**
     * If both header and footer are set; header is first element. Only applies to a HeaderFooterAdapter.
     */
    public void setFooterView(ViewHolder footerView) {
        // The adapter must be set before calling this; with no adapter or another adapter type the
        // call does nothing.
        Adapter adapter = getAdapter();

        // The list is told of the change, since it adds or drops a row.
        if (adapter instanceof HeaderFooterAdapter) {
            ((HeaderFooterAdapter) adapter).footerView = footerView;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If both header and footer are set; header is first element. Only applies to a HeaderFooterAdapter.
     */
    public void setHeaderView(ViewHolder headerView) {
        // Same rule as setFooterView(): the adapter must already be a HeaderFooterAdapter.
        Adapter adapter = getAdapter();

        if (adapter instanceof HeaderFooterAdapter) {
            ((HeaderFooterAdapter) adapter).headerView = headerView;
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

}
