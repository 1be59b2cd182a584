/*
 * Shows a venue's home screen as one grid list under a fixed header, filling every row from the
 * shared OrderManager singleton and the selected segment. Signed-out users get three segments:
 * menu entries, reviews or contact forms, and venue info with map, hours and documents. Signed-in
 * users get one segment per area listing its tables; once a table is chosen, the list shows the
 * menu entries not excluded for that table's zone. MenuAdapter derives the row count, the row
 * kinds and the bound content from the same state, so getItemCount, getItemViewType and
 * onBindViewHolder must agree on the section layout. Each change to that state is followed by
 * notifyDataSetChanged, and table state is kept fresh by a repeating pollTables cycle.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;

import app.net.WebsiteConnector;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.widget.WheelPicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import common.ui.view.ViewUtils;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Area;
import net.melronex.ordernow.model.CatalogItem;
import net.melronex.ordernow.model.FormField;
import net.melronex.ordernow.model.MenuCategory;
import net.melronex.ordernow.model.NamedUrl;
import net.melronex.ordernow.model.Order;
import net.melronex.ordernow.model.Review;
import net.melronex.ordernow.model.Table;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.account.AccountLoginFragment;
import net.melronex.ordernow.ui.scenes.notification.NotificationActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.StringPicker;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONObject;

public class MenuFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener {
    /**
     * Returned as-is by allowsBack once the back press has been handled.
     */
    private boolean finishing = false;
    MenuAdapter adapter;
    private GridLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private LoadingView loadingView;
    private LinearLayout segmentedControl;
    /**
     * Buttons of the header's segment bar: three fixed ones when signed out, or one per area when
     * signed in. Their array order defines the segment indexes.
     */
    private Button[] segmentButtons;
    /**
     * Index of the active segment button, -1 until the first selectSegment call. With areas loaded
     * and no table chosen it is the index into currentShop.areas; otherwise 0 is the menu, 1
     * reviews or contact forms, and 2 info.
     */
    int selectedSegment = -1;
    private FrameLayout tableHolder;
    /**
     * True while a loadUserReviews request started by selectSegment is pending; getItemCount and
     * getItemViewType then add a loading row of type 105.
     */
    private boolean reviewsLoading;
    /**
     * Reviews shown in the reviews segment, with a freshly composed review inserted at index 0 by
     * onActivityResult. selectSegment only requests them while this list is empty, so they are
     * fetched once per fragment.
     */
    private ArrayList<Review> reviews = new ArrayList<>();

    /**
     * Recomputes the row layout from OrderManager state on every call instead of storing it. The
     * codes 101 to 123 name the row kinds: onCreateViewHolder maps each to a layout and
     * onBindViewHolder fills it.
     */
    public class MenuAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {
        private LayoutInflater inflater;
        /**
         * Set the first time the map row is bound, so that a single SupportMapFragment is added to
         * the child fragment manager per adapter.
         */
        private boolean mapShown;
        /**
         * Medium date format used for review dates and plain date form fields; date_time fields
         * use dateTimeFormat, which adds a short time.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        public MenuAdapter() {
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Adds the rows of the current mode to the base adapter's count. As a side effect it
         * toggles the header's segment bar and table bar, so the header matches the mode whenever
         * the list counts its rows.
         */
        public int getItemCount() {
            int count = super.getItemCount();
            // Area mode applies when areas are loaded and no table is chosen: the body is the
            // tables of the selected area, and a segment index past the area list yields no rows.
            if(OrderManager.getInstance().currentShop.areas != null && OrderManager.getInstance().currentShop.table == null) {
                segmentedControl.setVisibility(View.VISIBLE);
                tableHolder.setVisibility(View.GONE);
                count += OrderManager.getInstance().currentShop.areas.size() > selectedSegment ? OrderManager.getInstance().currentShop.areas.get(selectedSegment).items.size() : 0;
            } else if(OrderManager.getInstance().currentShop.areas != null) {
                segmentedControl.setVisibility(View.GONE);
                tableHolder.setVisibility(View.VISIBLE);
                count += OrderManager.getInstance().menuEntries.size();
                for(CatalogItem item : OrderManager.getInstance().menuEntries) {
                    if(item instanceof MenuCategory && ((MenuCategory) item).zoneExclusions.indexOf(OrderManager.getInstance().currentShop.table.zoneId) != -1)
                        count--;
                }
            } else if(selectedSegment == 0) {
                count += OrderManager.getInstance().menuEntries.size();
            } else if(selectedSegment == 1 && OrderManager.getInstance().contactForms.size() > 0) {
                if(OrderManager.getInstance().selectedContactForm == -1)
                    count += OrderManager.getInstance().contactForms.size();
                else
                    count += 1 + OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.size();
            } else if(selectedSegment == 1) {
                // Reviews segment rows are a summary row, a compose row if a review may be
                // written, one row per review, and a loading row while a fetch is pending. Before
                // any review arrives, only the summary and loading rows exist. Example:
                // canWriteReview, 3 reviews and no fetch pending give 1 + 1 + 3 = 5 rows.
                if(reviewsLoading) {
                    if(reviews.isEmpty())
                        count += 2;
                    else
                        count += 1 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0) + reviews.size() + 1;
                } else {
                    count += 1 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0) + reviews.size();
                }
            } else {
                // Info segment rows are map and text; a reviews block (title, summary, optional
                // compose) only when contact forms exist; a title plus one row per opening-hours
                // entry; a title plus one row per document; and one trailing spacer. With forms,
                // canWriteReview, 7 hours entries and 2 documents that is 2 + 3 + 8 + 3 + 1 = 17
                // rows.
                count += 2;
                if(OrderManager.getInstance().contactForms.size() > 0)
                    count += 2 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0);
                if(OrderManager.getInstance().currentShop.openingHours.length > 0)
                    count += 1 + OrderManager.getInstance().currentShop.openingHours.length;
                if(OrderManager.getInstance().documents.size() > 0)
                    count += 1 + OrderManager.getInstance().documents.size();
                count += 1;
            }
            return count;
        }

        /**
         * Resolves each row's kind from the same state and section order that getItemCount uses.
         * Rows the base adapter types as anything but 0 keep that type.
         */
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if(type == 0) {
                // Shifts past the leading row so index 0 is the first body row; onBindViewHolder
                // makes the same shift through listPosition.
                position--;
                if (OrderManager.getInstance().currentShop.areas != null && OrderManager.getInstance().currentShop.table == null) {
                    return 121;
                } else if ((OrderManager.getInstance().currentShop.areas != null && OrderManager.getInstance().currentShop.table != null) || selectedSegment == 0) {
                    return 101;
                } else if (selectedSegment == 1 && OrderManager.getInstance().contactForms.size() > 0) {
                    if(OrderManager.getInstance().selectedContactForm == -1)
                        return 123;
                    else {
                        // A row past the last field gets a null fieldType and so becomes the
                        // submit row (120). Type text maps to the display row 117, text_small to
                        // 118, and any other type to the input row 119.
                        String fieldType = position < OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.size() ? OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.get(position).type : null;
                        return fieldType != null ? (fieldType.compareTo("text") == 0 ? 117 : (fieldType.compareTo("text_small") == 0 ? 118 : 119)) : 120;
                    }
                } else if(selectedSegment == 1) {
                    // Row 0 of the reviews segment is the summary (102) when more than 5 ratings
                    // exist, otherwise the no-rating row (103).
                    if (position == 0) {
                        return OrderManager.getInstance().currentShop.ratingCount > 5 ? 102 : 103;
                    } else if (position == 1 && OrderManager.getInstance().currentShop.canWriteReview && (reviews.size() > 0 || !reviewsLoading)) {
                        return 104;
                    } else if (((OrderManager.getInstance().currentShop.canWriteReview && position > 1) || (!OrderManager.getInstance().currentShop.canWriteReview && position >= 1)) && position < 1 + reviews.size() + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0)) {
                        return 106;
                    } else {
                        return 105;
                    }
                } else {
                    // Walks the info segment section by section. After each optional section the
                    // index is reduced by that section's size, so the next section again starts at
                    // 2, right after map (0) and text (1).
                    if(position == 0)
                        return 107;
                    else if(position == 1)
                        return 108;
                    else {
                        if(OrderManager.getInstance().contactForms.size() > 0) {
                            if(position == 2) {
                                return 111;
                            } else if(position == 3) {
                                return OrderManager.getInstance().currentShop.ratingCount > 5 ? 112 : 113;
                            } else if(position == 4 && OrderManager.getInstance().currentShop.canWriteReview) {
                                return 114;
                            }
                            // Removes the reviews block so the index is relative to the next
                            // section. With canWriteReview, row 5 becomes 2, the opening-hours
                            // title.
                            position -= 2 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0);
                        }
                        if(position > 1 && OrderManager.getInstance().currentShop.openingHours.length > 0) {
                            if(position == 2) {
                                return 110;
                            } else if (position - 3 < OrderManager.getInstance().currentShop.openingHours.length) {
                                return 109;
                            } else {
                                position -= 1 + OrderManager.getInstance().currentShop.openingHours.length;
                            }
                        }
                        if(position > 1 && OrderManager.getInstance().documents.size() > 0) {
                            if(position == 2) {
                                return 115;
                            } else if (position - 3 < OrderManager.getInstance().documents.size()) {
                                return 116;
                            } else {
                                position -= 1 + OrderManager.getInstance().documents.size();
                            }
                        }
                        // Whatever remains after every section is the trailing spacer row (122).
                        if(position > 1)
                            return 122;
                    }
                }
            }
            return type;
        }

        /**
         * Fills a holder according to its kind. listPosition drops the leading row for every type
         * except 1, and each branch resolves it against OrderManager data.
         */
        public void onBindViewHolder(final CustomRecyclerView.SimpleViewHolder holder, final int position) {
            final int type = getItemViewType(position);
            final int listPosition = type != 1 ? position - 1 : position;
            if(type == 121) {
                Table table = OrderManager.getInstance().currentShop.areas.get(selectedSegment).items.get(listPosition);
                TextView button = holder.itemView.findViewById(R.id.menu_table);
                // The background follows the table's order status: paid for Concluded with the
                // concluded flag; new for New, Seen or Preparing; done for Done or an unflagged
                // Concluded; none for anything else.
                button.setBackground(ContextCompat.getDrawable(activity, table.status == Order.OrderStatus.Concluded && table.concluded ? R.drawable.menu_table_paid :
                        table.status == Order.OrderStatus.New || table.status == Order.OrderStatus.Seen || table.status == Order.OrderStatus.Preparing ? R.drawable.menu_table_new :
                                (table.status == Order.OrderStatus.Done || table.status == Order.OrderStatus.Concluded ? R.drawable.menu_table_done : R.drawable.menu_table_none)));
                button.setText(table.name);
                // Stores the area-relative index on the view, because onItemClick reads the tag,
                // not the adapter position, to find the chosen table.
                holder.itemView.setTag(listPosition);
            } else if(type == 101) {
                int entryPosition = listPosition;
                // Maps the visible row index to a menuEntries index by counting down only entries
                // the zone does not exclude; the entry where the count reaches -1 is the one
                // shown. Example: with entries [excluded category, B, C] and listPosition 1, the
                // count goes 1, 0, -1, so index 2 (C) is used.
                if (OrderManager.getInstance().currentShop.table != null) {
                    // skip categories excluded for the current table's zone
                    int remaining = listPosition;
                    for (int i = 0; i < OrderManager.getInstance().menuEntries.size(); i++) {
                        CatalogItem item = OrderManager.getInstance().menuEntries.get(i);
                        if (!(item instanceof MenuCategory) || ((MenuCategory) item).zoneExclusions.indexOf(OrderManager.getInstance().currentShop.table.zoneId) == -1)
                            remaining--;
                        if (remaining == -1) {
                            entryPosition = i;
                            break;
                        }
                    }
                }
                CatalogItem item = OrderManager.getInstance().menuEntries.get(entryPosition);
                // The menuEntries index stored here lets onItemClick open the matching category
                // even when excluded categories make it differ from the row index.
                holder.itemView.setTag(entryPosition);
                ((TextView) holder.itemView.findViewById(R.id.menu_title)).setText(item.name);
                // Records which icon this image view should show, so a download finishing after
                // the holder was rebound to another entry can be recognised and ignored.
                holder.itemView.findViewById(R.id.menu_image).setTag(item.iconUrl);
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    ((ImageView) holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(item.bitmap != null ? Bitmap.createBitmap(item.bitmap) : null);
                } else if(item.iconUrl != null && !item.iconUrl.isEmpty()) {
                    ((ImageView) holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(null);
                    // With no usable cached bitmap, the image is cleared and the icon is fetched,
                    // passing lastModified along with the URL.
                    WebsiteConnector.getInstance().fetchFile(activity, item.iconUrl, item.lastModified, new WebsiteConnector.DownloadCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(String error, String localUrl) {
                            ImageView imageView = holder.itemView.findViewById(R.id.menu_image);
                            // Drops the result when the view now expects another icon or the fetch
                            // produced no local file.
                            if(imageView == null || imageView.getTag() == null || ((String) imageView.getTag()).compareTo(item.iconUrl) != 0 || localUrl == null)
                                return;
                            // Decodes the file at 70 dp in pixels (210 at density 3) and caches it
                            // on the item so later binds skip the download. A failed decode shows
                            // the no-image placeholder.
                            Bitmap bmp = OrderManager.getInstance().loadFromFile(activity, localUrl, (int) (activity.getResources().getDisplayMetrics().density * 70));
                            if(bmp != null) {
                                item.bitmap = bmp;
                                imageView.setImageBitmap(bmp != null ? Bitmap.createBitmap(bmp) : null);
                            } else {
                                imageView.setImageResource(R.drawable.no_image);
                            }
                        }
                    });
                } else {
                    ((ImageView) holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(null);
                }
            } else if(type == 102 || type == 112) {
                // Ratings are stored in tenths, so a rating of 43 shows as 4.3 and sets the
                // valuation view to 4.3.
                float rating = (float) OrderManager.getInstance().currentShop.rating / 10f;
                ((TextView) holder.itemView.findViewById(R.id.menu_review_rating)).setText(String.format(Locale.getDefault(), "%.1f", rating));
                ((TextView) holder.itemView.findViewById(R.id.menu_review_counter)).setText(activity.getString(R.string.menu_reviews_counter, OrderManager.getInstance().currentShop.ratingCount));
                ((ValutationView) holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(rating);
                // Type 102 heads the reviews segment, keeping its divider and no click. Type 112
                // sits in the info segment, hides the divider and opens ReviewsActivity when
                // tapped.
                holder.itemView.findViewById(R.id.divider).setVisibility(type == 102 ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(type == 102 ? null : (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, ReviewsActivity.class));
                    }
                }));
            } else if(type == 113) {
                holder.itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else if(type == 105) {
                ((LoadingView) holder.itemView.findViewById(R.id.menu_review_loading)).setColor(OrderManager.getInstance().currentShop.themeColor);
                ((LoadingView) holder.itemView.findViewById(R.id.menu_review_loading)).show();
            } else if(type == 106) {
                // Review rows follow the summary and the optional compose row, so both are
                // subtracted to get the index into reviews.
                Review review = reviews.get(listPosition - 1 - (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0));
                String ratingText = String.format("%s - %s", review.consumerName, dateFormat.format(review.createdTime));
                ((TextView) holder.itemView.findViewById(R.id.menu_review_title)).setText(review.title);
                ((TextView) holder.itemView.findViewById(R.id.menu_review_name)).setText(ratingText);
                ((ValutationView) holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(review.rating / 10f);
                ((TextView) holder.itemView.findViewById(R.id.menu_review_text)).setText(review.text);
            } else if(type == 107) {
                // Every later bind of the map row returns here, so the map fragment is added once.
                if(mapShown) return;
                mapShown = true;
                SupportMapFragment mapFragment = SupportMapFragment.newInstance();
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.menu_info_mapHolder, mapFragment);
                fragmentTransaction.commit();
                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.menu_info_mapHolder).getLayoutParams();
                // The map height is 9/16 of the list width, with the width capped at 500 dp, and
                // never more than half the list's height. Example: width 1080 px at density 3
                // gives 607 px, unless the list is shorter than about 1214 px.
                layoutParam.height = (int) Math.min(recyclerView.getMeasuredHeight() / 2, Math.min(recyclerView.getMeasuredWidth(), activity.getResources().getDisplayMetrics().density * 500f) / 16f * 9f);
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style));
                        // Recolours the marker pixel by pixel while keeping alpha. Light pixels
                        // (every channel above 192) are scaled by the system background colour;
                        // all others are inverted and scaled by the theme colour. With a pure red
                        // theme, a black pixel becomes full red.
                        Bitmap markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_marker);
                        int bgColor = ContextCompat.getColor(activity, R.color.systemBackground);
                        int glyphColor = OrderManager.getInstance().currentShop.themeColor;
                        int[] pixels = new int[markerBitmap.getHeight() * markerBitmap.getWidth()];
                        markerBitmap.getPixels(pixels, 0, markerBitmap.getWidth(), 0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());
                        int glyphRed = (glyphColor & 0xff_00_00) >> 16;
                        int glyphGreen = (glyphColor & 0x00_ff_00) >> 8;
                        int glyphBlue = (glyphColor & 0x00_00_ff);
                        int bgRed = (bgColor & 0xff_00_00) >> 16;
                        int bgGreen = (bgColor & 0x00_ff_00) >> 8;
                        int bgBlue = (bgColor & 0x00_00_ff);
                        for (int i = 0; i < pixels.length; i++) {
                            int alpha = ((pixels[i] & 0xff_00_00_00) >> 24);
                            int red = ((pixels[i] & 0xff_00_00) >> 16);
                            int green = ((pixels[i] & 0x00_ff_00) >> 8);
                            int blue = (pixels[i] & 0x00_00_ff);
                            if (red > 192 && green > 192 && blue > 192) {
                                red = (int) (red * bgRed / 255f);
                                green = (int) (green * bgGreen / 255f);
                                blue = (int) (blue * bgBlue / 255f);
                            } else {
                                red = (int) ((255 - red) * glyphRed / 255f);
                                green = (int) ((255 - green) * glyphGreen / 255f);
                                blue = (int) ((255 - blue) * glyphBlue / 255f);
                            }
                            // Repacks the channels with the original alpha. The pixels are written
                            // into a new bitmap of the same size and config, not into the decoded
                            // one.
                            pixels[i] = (red << 16) | (alpha << 24) | (green << 8) | blue;
                        }
                        markerBitmap = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), markerBitmap.getConfig());
                        markerBitmap.setPixels(pixels, 0, markerBitmap.getWidth(), 0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());
                        // The logo circle spans 57/70 of the marker width, centred horizontally; a
                        // 140 px wide marker gives 114 px starting 13 px in. The width is used for
                        // both axes, so the circle sits in the top square of the marker.
                        int iconSize = (int) (markerBitmap.getWidth() * 57.0 / 70.0);
                        int iconStart = (markerBitmap.getWidth() - iconSize) / 2;
                        Rect iconRect = new Rect(iconStart, iconStart, markerBitmap.getWidth() - iconStart, markerBitmap.getWidth() - iconStart);
                        Bitmap icon = OrderManager.getInstance().currentShop.logo;
                        Bitmap circleBitmap = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), markerBitmap.getConfig());
                        Canvas canvas = new Canvas(circleBitmap);
                        canvas.drawARGB(0, 0, 0, 0);
                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(bgColor);
                        canvas.drawCircle(circleBitmap.getWidth() / 2f, circleBitmap.getWidth() / 2f, iconSize / 2f, paint);
                        // SRC_ATOP draws the logo only over pixels the circle already covers,
                        // cropping it to the circle. The mode is cleared before the marker outline
                        // is drawn on top.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                        if (icon != null)
                            canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), iconRect, paint);
                        paint.setXfermode(null);
                        canvas.drawBitmap(markerBitmap, new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), paint);
                        // Places the composed icon at the venue's coordinates and animates the
                        // camera there at zoom 14.
                        LatLng location = new LatLng(OrderManager.getInstance().currentShop.latitude, OrderManager.getInstance().currentShop.longitude);
                        MarkerOptions marker = new MarkerOptions();
                        marker.position(location);
                        marker.icon(BitmapDescriptorFactory.fromBitmap(circleBitmap));
                        googleMap.addMarker(marker);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14));
                    }
                });
                ((TextView) holder.itemView.findViewById(R.id.menu_info_address)).setText(OrderManager.getInstance().currentShop.address);
            } else if(type == 108) {
                ((TextView) holder.itemView.findViewById(R.id.menu_info_text)).setText(OrderManager.getInstance().currentShop.text);
            } else if(type == 109) {
                // Recovers the weekday index by removing the map and text rows, the reviews block
                // when contact forms exist, and the hours title. Example: with forms,
                // canWriteReview and listPosition 6, the sum 6 - 2 - 3 - 1 gives day 0.
                int day = listPosition - 2;
                if(OrderManager.getInstance().contactForms.size() > 0)
                    day -= 2 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0);
                day -= 1;
                ((TextView) holder.itemView.findViewById(R.id.menu_info_hours_label)).setText(day == 0 ? getString(R.string.weekday_0) : (day == 1 ? getString(R.string.weekday_1) : (day == 2 ? getString(R.string.weekday_2) : (day == 3 ? getString(R.string.weekday_3) : (day == 4 ? getString(R.string.weekday_4) : (day == 5 ? getString(R.string.weekday_5) : (day == 6 ? getString(R.string.weekday_6) : null)))))));
                ((TextView) holder.itemView.findViewById(R.id.menu_info_hours)).setText(OrderManager.getInstance().currentShop.openingHours[day]);
            } else if(type == 110) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(R.string.menu_info_hours);
            } else if(type == 111) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(R.string.menu_segmented_reviews);
            } else if(type == 114) {
                ((TextView) holder.itemView.findViewById(R.id.button)).setTextColor(OrderManager.getInstance().currentShop.themeColor);
            } else if(type == 115) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(R.string.menu_info_documents);
            } else if(type == 116) {
                // Uses the same subtraction as for opening hours and also removes the hours
                // section. With forms, canWriteReview, 7 hours entries and listPosition 14 it
                // gives 14 - 2 - 3 - 8 - 1 = 0; an index past the list leaves the row unfilled.
                int document = listPosition - 2;
                if(OrderManager.getInstance().contactForms.size() > 0)
                    document -= 2 + (OrderManager.getInstance().currentShop.canWriteReview ? 1 : 0);
                if(OrderManager.getInstance().currentShop.openingHours.length > 0)
                    document -= 1 + OrderManager.getInstance().currentShop.openingHours.length;
                document -= 1;
                if(document >= OrderManager.getInstance().documents.size())
                    return;
                final NamedUrl doc = OrderManager.getInstance().documents.get(document);
                Button button = holder.itemView.findViewById(R.id.button);
                button.setTextColor(OrderManager.getInstance().currentShop.themeColor);
                button.setText(doc.name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the document URL in whichever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(doc.url));
                        startActivity(intent);
                    }
                });
            } else if(type == 117) {
                // Display-only field rows show the field's options text, and are blanked when no
                // form is selected.
                if (OrderManager.getInstance().selectedContactForm == -1) {
                    ((TextView) holder.itemView.findViewById(R.id.text)).setText("");
                    return;
                }
                FormField field = OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.get(listPosition);
                TextView tv = holder.itemView.findViewById(R.id.text);
                tv.setText(field.options);
            } else if(type == 118) {
                if (OrderManager.getInstance().selectedContactForm == -1) {
                    ((TextView) holder.itemView.findViewById(R.id.text)).setText("");
                    return;
                }
                FormField field = OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.get(listPosition);
                TextView tv = holder.itemView.findViewById(R.id.text);
                tv.setText(field.options);
            } else if(type == 119) {
                // Binds an input row for one field of the selected form. The holder may have shown
                // another field before, so every listener and input setting is reset below.
                FormField field = OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.get(listPosition);
                float density = getResources().getDisplayMetrics().density;
                TextView label = holder.itemView.findViewById(R.id.text);
                label.setFocusableInTouchMode(false);
                label.setFocusable(false);
                // A field flagged by submitContactForm keeps a red label until the user edits it.
                label.setTextColor(field.hasError ? 0xFFFF2222 : ContextCompat.getColor(activity, R.color.secondaryLabelColor));
                label.setText(field.name);
                EditText editText = holder.itemView.findViewById(R.id.edittext);
                editText.setHint(field.label);
                // Removes the watcher stored in the tag by an earlier bind; left attached, it
                // would keep writing into the earlier field's value.
                if(editText.getTag() != null) {
                    editText.removeTextChangedListener((TextWatcher) editText.getTag());
                    editText.setTag(null);
                }
                // Multiline fields take free text across lines, with a 60 dp minimum height and no
                // picker listeners.
                if(field.type != null && field.type.compareTo("string_multiline") == 0) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMaxLines(Integer.MAX_VALUE);
                    editText.setMinHeight((int) (density * 60));
                    editText.setOnClickListener(null);
                    editText.setOnEditorActionListener(null);
                    editText.setOnFocusChangeListener(null);
                    editText.setText(field.value);
                } else {
                    editText.setMinHeight(0);
                    // The IME action is Next only when a following field exists and is an input
                    // field. Text and text_small fields have no input, so Done is used before them
                    // and on the last field.
                    FormField next = listPosition < OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.size() - 1 ?  OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields.get(listPosition + 1) : null;
                    editText.setMaxLines(1);
                    editText.setImeOptions(next != null && next.type != null && !next.type.startsWith("text") ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                    // Date values are stored in WebsiteConnector.DATE_FORMAT and shown in the
                    // local format; types starting with date_time also show the time. A value that
                    // fails to parse is logged and cleared.
                    if (field.type != null && field.type.startsWith("date")) {
                        boolean displayTime = field.type.startsWith("date_time");
                        try {
                            Date date = field.value != null && !field.value.isEmpty() ? WebsiteConnector.DATE_FORMAT.parse(field.value) : null;
                            editText.setText(date != null ? (!displayTime ? dateFormat : dateTimeFormat).format(date) : "");
                        } catch (ParseException e) {
                            Log.e(MenuFragment.class.getName(), e.toString(), e);
                            editText.setText("");
                            field.value = "";
                        }
                        label.setFocusableInTouchMode(true);
                        label.setFocusable(true);
                        // Turns focus into a click: focus is dropped, the keyboard hidden and the
                        // picker opened, so the field is never typed into.
                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(v != editText || !hasFocus)
                                    return;
                                editText.clearFocus();
                                editText.requestLayout();
                                activity.hideKeyboard();
                                editText.callOnClick();
                            }
                        });
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pad = (int) (density * 20);
                                SingleDateAndTimePicker picker = new SingleDateAndTimePicker(activity);
                                String[] wheelFields = new String[] {
                                        "yearsPicker", "monthPicker", "daysOfMonthPicker", "daysPicker",
                                        "minutesPicker", "hoursPicker"
                                };
                                // Reaches the picker's private wheel fields and their paint by
                                // reflection to centre items and apply the custom font. A missing
                                // field or a null wheel is logged and skipped.
                                for (String s : wheelFields) {
                                    try {
                                        Field wheelField = SingleDateAndTimePicker.class.getDeclaredField(s);
                                        wheelField.setAccessible(true);
                                        WheelPicker wheel = (WheelPicker) wheelField.get(picker);
                                        if (wheel != null) wheel.setItemAlign(View.TEXT_ALIGNMENT_CENTER);
                                        Field paintField = WheelPicker.class.getDeclaredField("paint");
                                        paintField.setAccessible(true);
                                        Paint paint = (Paint) paintField.get(wheel);
                                        paint.setTypeface(ResourcesCompat.getFont(activity, R.font.custom_regular));
                                    } catch (NoSuchFieldException | IllegalAccessException | NullPointerException ex) {
                                        Log.e(MenuFragment.class.getName(), ex.getLocalizedMessage(), ex);
                                    }
                                }
                                // Types that start with date_time but are not exactly date_time
                                // only allow now or later, and the picker starts at now.
                                if(field.type.compareTo("date_time") != 0 && field.type.startsWith("date_time")) {
                                    picker.setMinDate(new Date());
                                    picker.setDefaultDate(new Date());
                                }
                                picker.setVisibleItemCount(5);
                                picker.setItemSpacing(pad);
                                picker.setSelectorColor(OrderManager.getInstance().currentShop.themeColor);
                                picker.setStepSizeMinutes(OrderManager.getInstance().currentShop.timePrecision);
                                // date_time fields show day, hour and minute wheels; plain date
                                // fields show day of month, month and year.
                                picker.setDisplayDays(displayTime);
                                picker.setDisplayDaysOfMonth(!displayTime);
                                picker.setDisplayYears(!displayTime);
                                picker.setDisplayMonths(!displayTime);
                                picker.setDisplayHours(displayTime);
                                picker.setDisplayMinutes(displayTime);
                                picker.setPadding(0, pad, 0, pad);
                                picker.setSelectedTextColor(0xffffffff);
                                picker.setTextSize((int) editText.getTextSize());
                                picker.setTextColor(ContextCompat.getColor(activity, R.color.labelColor));
                                // Submit writes the picked date back in DATE_FORMAT, and both
                                // buttons rebind the row so its text reflects the stored value.
                                // The dialog cannot be cancelled, so it closes only through one of
                                // the two buttons.
                                AlertDialog dialog = activity.showViewDialog(picker, R.string.label_submit, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        field.value = WebsiteConnector.DATE_FORMAT.format(picker.getDate());
                                        notifyItemChanged(position);

                                    }
                                }, R.string.label_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyItemChanged(position);
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                            }
                        });
                    } else if (field.type != null && field.type.compareTo("select") == 0) {
                        // Select options are newline-separated, and the value holds the chosen
                        // index as a string. A missing, negative or too large index shows an empty
                        // field; with options A and B and value "1", the field shows B.
                        String[] options = field.options != null ? field.options.split("\n") : new String[0];
                        editText.setOnClickListener(null);
                        editText.setText(field.value == null || field.value.isEmpty() || Integer.parseInt(field.value) < 0 || Integer.parseInt(field.value) >= options.length ? "" : options[Integer.parseInt(field.value)]);
                        label.setFocusableInTouchMode(true);
                        label.setFocusable(true);
                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(v != editText || !hasFocus)
                                    return;
                                editText.clearFocus();
                                editText.requestLayout();
                                activity.hideKeyboard();
                                editText.callOnClick();
                            }
                        });
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pad = (int) (density * 20);
                                ArrayList<String> arraySource = new ArrayList<>();
                                Collections.addAll(arraySource, options);
                                StringPicker picker = new StringPicker(activity);
                                picker.setData(arraySource);
                                picker.setVisibleItemCount(5);
                                picker.setItemSpace(pad);
                                picker.setCurtain(true);
                                // The curtain uses the theme colour's RGB at alpha 0x34, so a
                                // theme of 0xFF3366CC gives 0x343366CC.
                                picker.setCurtainColor(0x34000000 | (OrderManager.getInstance().currentShop.themeColor & 0x00ffffff));
                                picker.setPadding(0, pad, 0, pad);
                                picker.setSelectedItemTextColor(0xffffffff);
                                picker.setItemTextSize((int) editText.getTextSize());
                                picker.setItemTextColor(ContextCompat.getColor(activity, R.color.labelColor));
                                try {
                                    Field paintField = WheelPicker.class.getDeclaredField("paint");
                                    paintField.setAccessible(true);
                                    Paint paint = (Paint) paintField.get(picker);
                                    paint.setTypeface(ResourcesCompat.getFont(activity, R.font.custom_regular));
                                } catch (NoSuchFieldException | IllegalAccessException | NullPointerException ex) {
                                    Log.e(MenuFragment.class.getName(), ex.getLocalizedMessage(), ex);
                                }
                                picker.setVisibleItemCount(5);
                                AlertDialog dialog = activity.showViewDialog(picker, R.string.label_submit, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the selected index as the value, in the same form
                                        // the field text is read back from above.
                                        field.value = String.valueOf(picker.getSelectedIndex());
                                        notifyItemChanged(position);
                                    }
                                }, R.string.label_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyItemChanged(position);
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(OrderManager.getInstance().currentShop.themeColor);
                            }
                        });
                    } else {
                        // Plain input fields pick a keyboard from the type: email address, decimal
                        // number, phone, or ordinary text for anything else.
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                                | (field.type != null && field.type.compareTo("email") == 0 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : ((field.type != null && field.type.compareTo("numeric") == 0) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : ((field.type != null && field.type.compareTo("phone") == 0) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT))));
                        editText.setOnClickListener(null);
                        editText.setOnFocusChangeListener(null);
                        editText.setText(field.value);
                    }
                }
                // Attached after setText, so filling the field during binding does not run it.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // The first edit clears the error flag and restores the normal label
                        // colour.
                        if(field.hasError) {
                            field.hasError = false;
                            label.setTextColor(ContextCompat.getColor(activity, R.color.secondaryLabelColor));
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the text on every edit, trimmed except for multiline fields.
                        field.value = field.type.compareTo("string_multiline") == 0 ? s.toString() : s.toString().trim();
                    }
                };
                editText.setSingleLine(false);
                editText.addTextChangedListener(watcher);
                // Kept in the tag so the next bind of this view can remove it.
                editText.setTag(watcher);
            } else if(type == 120) {
                // Cancel leads back to the form list, so it is shown only when more than one form
                // exists.
                if(OrderManager.getInstance().contactForms.size() > 1) {
                    holder.itemView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.cancel).setOnClickListener(MenuFragment.this::closeContactForm);
                } else {
                    holder.itemView.findViewById(R.id.cancel).setVisibility(View.GONE);
                }
                holder.itemView.findViewById(R.id.button).setOnClickListener(MenuFragment.this::submitContactForm);
            } else if(type == 122) {
                ((TextView) holder.itemView.findViewById(R.id.text)).setText("\n\n");
            } else if(type == 123) {
                ((TextView) holder.itemView.findViewById(R.id.menu_form)).setText(OrderManager.getInstance().contactForms.get(listPosition).name);
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder(parent, viewType);
            switch(viewType) {
                case 123:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_contact_form, parent, false));
                    break;
                case 122:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                case 121:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_table, parent, false));
                    break;
                case 120:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_contact_form_submit, parent, false));
                    break;
                case 119:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_contact_form_edittext, parent, false));
                    break;
                case 118:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_contact_form_text_small, parent, false));
                    break;
                case 117:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_contact_form_text, parent, false));
                    break;
                case 116:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_document, parent, false));
                    break;
                case 115:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                case 114:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_compose_2, parent, false));
                    break;
                case 113:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_no_rating, parent, false));
                    break;
                case 112:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_summary, parent, false));
                    break;
                case 111:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                case 110:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                case 109:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_hours, parent, false));
                    break;
                case 108:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_text, parent, false));
                    break;
                case 107:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_info_map, parent, false));
                    break;
                case 106:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review, parent, false));
                    break;
                case 105:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_loading, parent, false));
                    break;
                case 104:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_compose, parent, false));
                    break;
                case 103:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_no_rating, parent, false));
                    break;
                case 102:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_review_summary, parent, false));
                    break;
                case 101:
                    holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_menu_item, parent, false));
                    break;
            }
            return holder;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int type = adapter.getItemViewType(position);
        if(type == 123) {
            activity.hideKeyboard();
            // Form rows come directly after the leading row, so the adapter position minus one is
            // the index into contactForms.
            OrderManager.getInstance().selectedContactForm = position - 1;
        } else if(type == 101) {
            MenuCategoriesFragment fragment = new MenuCategoriesFragment();
            Bundle args = new Bundle();
            // The view tag holds the menuEntries index set during binding, not the row index.
            args.putString("category_id", OrderManager.getInstance().menuEntries.get((int) view.getTag()).uid);
            fragment.setArguments(args);
            activity.pushFragment(fragment);
            return;
        } else if(type == 104 | type == 114) {
            // A signed-out user is sent to log in first. sessionListener then either reports that
            // a review was already submitted and shows the reviews segment, or opens the composer;
            // both paths leave the login screen.
            if(OrderManager.getInstance().consumer == null) {
                OrderManager.getInstance().sessionListener = new OrderManager.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(String error, Boolean success) {
                        if(error != null || !success)
                            return;
                        if(!OrderManager.getInstance().currentShop.canWriteReview) {
                            activity.goBack();
                            activity.showAlertRes(R.string.menu_review_alreadySubmitted);
                            selectSegment(1);
                            adapter.notifyDataSetChanged();
                        } else {
                            activity.startActivityForResult(new Intent(activity, ReviewComposerActivity.class), 10);
                            activity.goBack();
                        }
                    }
                };
                AccountLoginFragment fragment = new AccountLoginFragment();
                activity.pushFragment(fragment);
                return;
            } else {
                // Request code 10 is matched in onActivityResult to insert the new review.
                startActivityForResult(new Intent(activity, ReviewComposerActivity.class), 10);
                return;
            }
        } else if(type == 121) {
            // The tag holds the area-relative index set when the table row was bound; choosing the
            // table switches the list to table mode.
            Table table = OrderManager.getInstance().currentShop.areas.get(selectedSegment).items.get((int) view.getTag());
            OrderManager.getInstance().setTable(table);
            ((TextView) tableHolder.findViewById(R.id.menu_header_table)).setText(table.name);
        } else {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean allowsBack() {
        if(!finishing) {
            if(selectedSegment == 0) {
                // Only a last order with at least one item needs confirmation. The dialog text and
                // button label depend on whether a table id is set.
                if(OrderManager.getInstance().orders != null && OrderManager.getInstance().orders.size() > 0 && OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items != null && !OrderManager.getInstance().orders.get(OrderManager.getInstance().orders.size() - 1).items.isEmpty())
                    activity.showConfirmDialog(getString(OrderManager.getInstance().currentShop.tableId != null ? R.string.dialog_leaveTable : R.string.dialog_leavePremise), OrderManager.getInstance().currentShop.tableId != null ? R.string.label_leave : R.string.order_leavePremise, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadingView.showWithMessage(R.string.menu_checkoutLoading);
                            OrderManager.getInstance().checkout(activity, new OrderManager.ResultCallback<Boolean>() {
                                @Override
                                public void onResult(String error, Boolean success) {
                                    activity.runOnUiThread(() -> {
                                        loadingView.hide();
                                        if(error == null && success != null && success) {
                                            ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                                            activity.clearStack(R.id.navigation_menu);
                                            activity.clearStack(R.id.navigation_order);
                                            activity.applyNavigationTint(null, ContextCompat.getColor(activity, R.color.colorPrimary));
                                        } else {
                                            // A failure without a message shows the generic
                                            // request error.
                                            if(error == null)
                                                activity.showAlertRes(R.string.connector_requestError);
                                            else
                                                activity.showAlert(error);
                                        }
                                    });
                                }
                            });
                        }
                    }, R.string.label_cancel, null);
                else {
                    loadingView.showWithMessage(R.string.menu_checkoutLoading);
                    OrderManager.getInstance().checkout(activity, new OrderManager.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(String error, Boolean success) {
                            activity.runOnUiThread(() -> {
                                loadingView.hide();
                                if(error == null && success != null && success) {
                                    ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                                    activity.clearStack(R.id.navigation_menu);
                                    activity.clearStack(R.id.navigation_order);
                                    activity.applyNavigationTint(null, ContextCompat.getColor(activity, R.color.colorPrimary));
                                } else {
                                    if(error == null)
                                        activity.showAlertRes(R.string.connector_requestError);
                                    else
                                        activity.showAlert(error);
                                }
                            });
                        }
                    });
                }
            } else {
                selectSegment(0);
            }
        }
        return finishing;
    }

    /**
     * Switches the visible segment, restyles the buttons, starts the one-time reviews fetch when
     * it applies, and redraws the list.
     */
    public void selectSegment(int segment) {
        activity.hideKeyboard();
        // An index past the last button, such as 1 with a single area, falls back to 0.
        if(segment >= segmentButtons.length)
            segment = 0;
        // Skips the work when the segment is already active and its button is already drawn
        // selected. Buttons in a newly built header are not selected yet, so their styling runs
        // again.
        if(selectedSegment == segment && (segmentButtons.length <= segment || segmentButtons[segment].isSelected()))
            return;
        selectedSegment = segment;
        for(int i = 0; i < segmentButtons.length; i++) {
            if(i == selectedSegment) {
                segmentButtons[i].setSelected(true);
                Typeface font = ResourcesCompat.getFont(activity, R.font.custom_regular);
                segmentButtons[i].setTypeface(font);
                // The background is cast to StateListDrawable. When its current state is a layer
                // list whose first layer is a GradientDrawable, that layer gets a 3 dp stroke in
                // the theme colour (9 px at density 3).
                StateListDrawable drawable = (StateListDrawable) segmentButtons[i].getBackground();
                if(drawable.getCurrent() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) drawable.getCurrent();
                    if(layerDrawable.getDrawable(0) instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
                        gradientDrawable.setStroke((int)(3 * getResources().getDisplayMetrics().density), OrderManager.getInstance().currentShop.themeColor);
                    }
                }

            } else {
                segmentButtons[i].setSelected(false);
                Typeface font = ResourcesCompat.getFont(activity, R.font.custom_light);
                segmentButtons[i].setTypeface(font);
            }
        }
        // Reviews are fetched only when there are no areas, segment 1 is shown, no contact forms
        // replace it, nothing is loaded yet and more than 5 ratings exist. A failed fetch shows
        // the error and leaves the list empty, so the next selection tries again.
        if(OrderManager.getInstance().currentShop.areas == null && selectedSegment == 1 && OrderManager.getInstance().contactForms.size() == 0 && reviews.size() == 0 && OrderManager.getInstance().currentShop.ratingCount > 5) {
            reviewsLoading = true;
            OrderManager.getInstance().loadUserReviews(activity, OrderManager.getInstance().currentShop, null, false, new OrderManager.ResultCallback<ArrayList<Review>>() {
                @Override
                public void onResult(String error, ArrayList<Review> loadedReviews) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reviewsLoading = false;
                            if (error == null && loadedReviews != null) {
                                reviews.addAll(loadedReviews);
                            } else {
                                activity.showAlert(error);
                            }
                            adapter.notifyDataSetChanged();

                        }
                    });
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Validates the selected form's fields, then sends the form through OrderManager while a
     * loading indicator replaces the button row.
     */
    public void submitContactForm(final View sender) {
        activity.hideKeyboard();
        int error = 0;
        for(FormField field : OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm).fields) {
            // A mandatory field without a value is flagged unless it is a display-only text field
            // or has no type. Every such field is flagged before the alert appears.
            if(field.mandatory && (field.value == null || field.value.isEmpty())) {
                if(field.type == null || field.type.startsWith("text"))
                    continue;
                field.hasError = true;
                error = R.string.dialog_fillMandatoryContactFormFields;
            } else if(field.type != null && field.type.compareTo("email") == 0 && field.value != null && !field.value.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(field.value).matches()) {
                field.hasError = true;
                error = R.string.dialog_emailNotValid;
                break;
            }
        }
        // error holds a string resource id, with 0 meaning no problem; the redraw shows the red
        // labels set above.
        if(error != 0) {
            activity.showAlertRes(error);
            adapter.notifyDataSetChanged();
        } else {
            // The loading view is found two levels above the button, and the button's parent stays
            // hidden until the result arrives.
            LoadingView loading = ((ViewGroup) ((ViewGroup) sender.getParent()).getParent()).findViewById(R.id.loading);
            loading.setColor(OrderManager.getInstance().currentShop.themeColor);
            loading.show();
            ((ViewGroup) sender.getParent()).setVisibility(View.INVISIBLE);
            OrderManager.getInstance().submitContactForm(activity, OrderManager.getInstance().contactForms.get(OrderManager.getInstance().selectedContactForm), new OrderManager.ResultCallback<String>() {
                @Override
                public void onResult(String error, String message) {
                    activity.runOnUiThread(() -> {
                        loading.hide();
                        ((ViewGroup) sender.getParent()).setVisibility(View.VISIBLE);
                        if (error != null) {
                            activity.showAlert(error);
                        } else {
                            // A server message is shown first and the form closes when it is
                            // dismissed; without a message the form closes at once.
                            if(message != null) {
                                activity.showAlertWithListener(message, (dialog, which) -> {
                                    // closeContactForm returns to the form list; if no forms are
                                    // left, only a redraw is done.
                                    if (OrderManager.getInstance().contactForms.size() > 0)
                                        closeContactForm(null);
                                    else
                                        adapter.notifyDataSetChanged();
                                });
                            } else {
                                if (OrderManager.getInstance().contactForms.size() > 0)
                                    closeContactForm(null);
                                else
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns from a form to the form list by clearing selectedContactForm. It also serves as a
     * click listener, so the view argument is ignored.
     */
    public void closeContactForm(View sender) {
        activity.hideKeyboard();
        OrderManager.getInstance().selectedContactForm = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Polls table state for the current area while signed in and shown; onCreateView starts it
     * again when the fragment comes back. With no table chosen it fetches now
     * and MenuLoadCallback schedules the next run; with a table chosen it only reschedules itself
     * every tableUpdateInterval seconds.
     */
    public void pollTables() {
        // Ends the cycle when the fragment is detached, no venue is open or nobody is signed in;
        // no further poll is scheduled from here.
        if(!isAdded() || OrderManager.getInstance().currentShop == null || OrderManager.getInstance().consumer == null || OrderManager.getInstance().consumer.session == null)
            return;
        if(OrderManager.getInstance().currentShop.table == null) {
            // A segment index beyond the area list runs no fetch and schedules nothing, which also
            // ends the cycle.
            if (OrderManager.getInstance().currentShop.areas.size() > selectedSegment) {
                final Area area = OrderManager.getInstance().currentShop.areas.get(selectedSegment);
                OrderManager.getInstance().updateTableLogin(activity, area, new MenuLoadCallback(this, area));
            }
        } else {
            // tableUpdateInterval is in seconds, so 5 gives a 5000 ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollTables();
                }
            }, OrderManager.getInstance().currentShop.tableUpdateInterval * 1000);
        }
    }

    @Override
    public boolean handleImageButton(Context context, ImageButton button) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_search);
        drawable.setColorFilter(OrderManager.getInstance().currentShop.themeColor, PorterDuff.Mode.SRC_ATOP);
        button.setImageDrawable(drawable);
        button.setOnClickListener((v) -> {
            activity.pushFragment(new MenuSearchFragment());
        });
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Prepends the review the composer returns as a JSON string under the review extra; a
        // parse failure is shown as an alert.
        if(requestCode == 10 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("review")) {
            try {
                reviews.add(0, Review.fromJson(new JSONObject(data.getStringExtra("review"))));
                adapter.notifyDataSetChanged();
            } catch(Exception ex) {
                activity.showAlert(ex.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = activity.getString(R.string.menu_title);
        activity.setTitle(title);
        View root = inflater.inflate(R.layout.fragment_menu_home, container, false);
        loadingView = root.findViewById(R.id.menu_loading);
        recyclerView = root.findViewById(R.id.menu_list);
        adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();
        layoutManager = new GridLayoutManager(activity, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0, the header, always spans the full width. Other rows take one cell
                // when areas are loaded or the menu segment is active, and the full width
                // otherwise, so reviews and info rows form a single column.
                return position != 0 && (OrderManager.getInstance().currentShop.areas != null || selectedSegment == 0) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        {
            final float density = activity.getResources().getDisplayMetrics().density;
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Recomputes the column count from the width at 110 dp per cell: 1080 px at
                    // density 3 gives 1080 / 330 = 3 columns after truncation.
                    int span = (int) ((right - left) / (110f * density));
                    if (layoutManager.getSpanCount() != span) {
                        layoutManager.setSpanCount(span);
                    }
                }
            });
        }
        // The header is inflated against the list without being attached; setHeaderView installs
        // it further down.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_menu_header, recyclerView, false);
        {
            Venue venue = OrderManager.getInstance().currentShop;
            ((ImageView) layout.findViewById(R.id.menu_header_logo)).setImageBitmap(venue.logo != null ? Bitmap.createBitmap(venue.logo) : null);
            ((TextView) layout.findViewById(R.id.menu_header_title)).setText(venue.title);
            ((TextView) layout.findViewById(R.id.menu_header_title)).setTextColor(venue.themeColor);
            ((TextView) layout.findViewById(R.id.menu_header_subtitle)).setText(venue.subtitle);
            loadingView.setColor(venue.themeColor);
        }
        segmentedControl = layout.findViewById(R.id.menu_segmented);
        tableHolder = layout.findViewById(R.id.menu_header_tableHolder);
        // Leaving the table clears it in OrderManager and empties the order stack, which returns
        // the list to area mode.
        tableHolder.findViewById(R.id.menu_header_tableBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderManager.getInstance().setTable(null);
                activity.clearStack(R.id.navigation_order);
                adapter.notifyDataSetChanged();
            }
        });
        // Signed out, the header's fixed menu, reviews and info buttons are used. The middle
        // button shows the contact form label when several forms exist and the label is not empty;
        // otherwise it shows the first form's name when any form exists.
        if(OrderManager.getInstance().consumer == null || OrderManager.getInstance().consumer.session == null) {
            segmentButtons = new Button[]{
                    layout.findViewById(R.id.menu_segmented_menu),
                    layout.findViewById(R.id.menu_segmented_reviews),
                    layout.findViewById(R.id.menu_segmented_info)
            };
            if(OrderManager.getInstance().contactForms.size() > 1 && !OrderManager.getInstance().currentShop.contactFormLabel.isEmpty())
                segmentButtons[1].setText(OrderManager.getInstance().currentShop.contactFormLabel);
            else if(OrderManager.getInstance().contactForms.size() > 0)
                segmentButtons[1].setText(OrderManager.getInstance().contactForms.get(0).name);
        } else {
            // Signed in, the header's buttons are replaced by one equally weighted button per
            // area, tagged with the area uid. The first table poll is scheduled after one
            // interval.
            segmentButtons = new Button[OrderManager.getInstance().currentShop.areas.size()];
            segmentedControl.removeAllViews();
            int index = 0;
            for(Area area : OrderManager.getInstance().currentShop.areas) {
                Button areaButton = (Button) inflater.inflate(R.layout.view_menu_segmented_control_button, segmentedControl, false);
                areaButton.setTag(area.uid);
                areaButton.setText(area.name);
                segmentedControl.addView(areaButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                segmentButtons[index++] = areaButton;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollTables();
                }
            }, OrderManager.getInstance().currentShop.tableUpdateInterval * 1000);
        }
        for (Button button : segmentButtons) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    // Finds the tapped button by view id, or by the identical tag object for
                    // generated area buttons that have no id. No match leaves -1, which falls back
                    // to segment 0.
                    int segment = segmentButtons.length - 1;
                    for (; segment >= 0; segment--) {
                        if (sender.getId() != View.NO_ID && sender.getId() == segmentButtons[segment].getId())
                            break;
                        if(sender.getId() == View.NO_ID && sender.getTag() == segmentButtons[segment].getTag())
                            break;
                    }
                    selectSegment(Math.max(0, segment));
                }
            });
        }
        recyclerView.setHeaderView(new CustomRecyclerView.SimpleViewHolder(layout));
        // Restores the segment shown before the view was recreated, or the first segment on first
        // creation.
        selectSegment(Math.max(selectedSegment, 0));
        if(OrderManager.getInstance().currentShop.introPage != null && OrderManager.getInstance().currentShop.introPage.uid != null && !OrderManager.getInstance().currentShop.introPage.uid.isEmpty()) {
            // The intro page is shown once per intro page uid, recorded before it opens.
            SharedPreferences prefs = activity.getSharedPreferences("intro", Context.MODE_PRIVATE);
            if (!prefs.getBoolean(OrderManager.getInstance().currentShop.introPage.uid, false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(OrderManager.getInstance().currentShop.introPage.uid, true);
                editor.apply();
                Intent intent = new Intent(activity, NotificationActivity.class);
                intent.putExtra("page_intro", OrderManager.getInstance().currentShop.introPage);
                startActivity(intent);
            }
        }
        return root;
    }
}
