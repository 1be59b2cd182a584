/*
 * Shows the current shop's user reviews in an endless list that loads pages as the user nears the
 * bottom. loadReviews asks OrderManager for the reviews after the last loaded review's uid and
 * appends them, and an empty page marks the end of the list. The loading flag is shared by the
 * scroll listener, the loader and the adapter: while it is set, the adapter adds one spinner row
 * and the loader refuses to start again. The adapter also toggles the empty-list view each time it
 * counts its rows.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Review;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_taurus.R;

public class ReviewsActivity extends BaseActivity {

    //UI
    private CustomRecyclerView recyclerView;
    private ReviewsAdapter adapter;
    //Data
    private ArrayList<Review> reviews = new ArrayList<>();
    /**
     * True from the start of a request until its result has been handled; it adds the spinner row
     * and blocks new requests.
     */
    private boolean loading;
    /**
     * Set once a page comes back empty, and never cleared afterwards, so no further requests are
     * made.
     */
    private boolean endReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_reviews);
        setupToolbar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar!=null && toolbar.getNavigationIcon()!=null) {
            toolbar.getNavigationIcon().setColorFilter(OrderManager.getInstance().currentShop.themeColor, PorterDuff.Mode.SRC_ATOP);
        }
        //Config recycler view
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ReviewsAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Starts loading once the last visible position is within 20 rows of the loaded
                // count.
                if (!loading && layoutManager != null && layoutManager.findLastVisibleItemPosition() > reviews.size() - 20) {
                    loadReviews();
                }
            }
        });
        loadReviews();
    }

    public void loadReviews() {
        synchronized (this) {
            // The guard and the state changes run on the UI thread, so the scroll listener and the
            // chained call below cannot start two requests at once.
            runOnUiThread(() -> {
                if (endReached || loading) {
                    return;
                }
                loading = true;
                // Called after loading is set, so the spinner row is counted and drawn while the
                // request runs.
                adapter.notifyDataSetChanged();
                // Pages by cursor: the first call sends null, and each later call sends the uid of
                // the last review held.
                OrderManager.getInstance().loadUserReviews(ReviewsActivity.this, OrderManager.getInstance().currentShop, reviews.size()>0 ? reviews.get(reviews.size()-1).uid : null, false, (error, result) -> runOnUiThread(() -> {
                    if (error==null) {
                        reviews.addAll(result);
                        // A failed request leaves endReached unchanged, so scrolling can try again
                        // after the alert.
                        endReached = endReached || result.isEmpty();
                    } else {
                        showAlert(error);
                    }
                    synchronized (this) {
                        loading = false;
                    }
                    boolean refresh = true;
                    // If the new rows still leave the viewport within 20 rows of the end, the next
                    // page is requested at once; that call refreshes the list itself, so the
                    // refresh here is skipped.
                    if (error == null && !endReached) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                        if (!loading && layoutManager!=null && layoutManager.findLastVisibleItemPosition()>reviews.size()-20) {
                            loadReviews();
                            refresh = false;
                        }
                    }
                    if (refresh) {
                        adapter.notifyDataSetChanged();
                    }
                }));
            });
        }
    }

    /**
     * Reviews fill positions 0 to size-1, and the spinner row, type 333, follows them while
     * loading; header and footer rows come from the base adapter.
     */
    public class ReviewsAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

        private LayoutInflater inflater;
        private DateFormat dateFormat;

        public ReviewsAdapter() {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            inflater = LayoutInflater.from(ReviewsActivity.this);
        }

        @Override
        public void onBindViewHolder(final CustomRecyclerView.SimpleViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            if (viewType==0) {
                Review review = reviews.get(position);
                String name = String.format("%s - %s", review.consumerName, dateFormat.format(review.createdTime));
                ((TextView) holder.itemView.findViewById(R.id.menu_review_title)).setText(review.title);
                ((TextView) holder.itemView.findViewById(R.id.menu_review_name)).setText(name);
                ((ValutationView)holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(review.rating/10f);
                ((TextView) holder.itemView.findViewById(R.id.menu_review_text)).setText(review.text);
            } else if (viewType==333) {
                //Loading cell
                ((LoadingView)holder.itemView.findViewById(R.id.menu_review_loading)).setColor(OrderManager.getInstance().currentShop.themeColor);
                ((LoadingView)holder.itemView.findViewById(R.id.menu_review_loading)).show();
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Types other than 0 and 333 keep the holder that the base adapter creates.
            CustomRecyclerView.SimpleViewHolder vh = super.onCreateViewHolder(parent, viewType);
            if (viewType==0) {
                vh = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review,parent,false));
            } else if (viewType == 333) {
                vh = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_loading, parent, false));
            }
            return vh;
        }

        @Override
        public int getItemCount() {
            int count = super.getItemCount();
            count += reviews.size();
            count += loading ? 1 : 0;
            // The empty message is shown only when no reviews are held and no request is running,
            // so it does not flash during the first load.
            findViewById(R.id.reviews_empty).setVisibility(reviews.isEmpty() && !loading ? View.VISIBLE:View.GONE);
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            // Only positions the base class reports as ordinary rows are checked; any at or past
            // the review count is the spinner row.
            if (type==0) {
                if (position>=reviews.size()) {
                    return 333;
                }
            }
            return type;
        }
    }
}
