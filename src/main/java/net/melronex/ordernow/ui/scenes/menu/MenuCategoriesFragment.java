/*
 * Shows one menu category as a list of its subcategories and items. The user can expand a
 * top-level subcategory in place, open a nested subcategory as a new fragment, or open
 * QuantityActivity for an item. The rows come from two lists shared with the inner adapter: items,
 * sorted and zone-filtered in onCreateView, and expandedItems, the contents of the single expanded
 * entry, spliced in right after index expandedPosition. onItemClick and onBindViewHolder map
 * adapter positions back into those lists the same way, so both must change together. A tap on an
 * item records selectedItem and selectedView, which onActivityResult needs to add the order and
 * fly icons toward the navigation_order view.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.net.WebsiteConnector;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.CatalogItem;
import net.melronex.ordernow.model.Language;
import net.melronex.ordernow.model.MenuCategory;
import net.melronex.ordernow.model.MenuItem2;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class MenuCategoriesFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener {
	private MenuCategory category;
	private CustomRecyclerView recyclerView;
	/**
	 * Top-level rows in sorted order: the category's subcategories and items, minus subcategories
	 * excluded for the current table's zone.
	 */
	private ArrayList<CatalogItem> items;
	/**
	 * Rows of the one expanded subcategory, sorted; null when nothing is expanded, and a single
	 * null entry when that subcategory is empty so one placeholder row appears.
	 */
	private ArrayList<CatalogItem> expandedItems;
	/**
	 * Index into items of the expanded row, -1 when none; since child rows are inserted after it,
	 * this is also that row's adapter position.
	 */
	private int expandedPosition = -1;
	/**
	 * Set on each item tap and read back in onActivityResult to choose the animation's start
	 * point.
	 */
	private MenuItem2 selectedItem;
	private View selectedView;
	private CategoryAdapter adapter;
	
	/**
	 * Drops each direct item's and subcategory's cached icon from its entry, then recycles it; the
	 * isRecycled check skips bitmaps already released. Always returns true.
	 */
	@Override
	public boolean allowsBack() {
		// Release cached images
		
		for (MenuItem2 item : category.items) {
			if (item.bitmap != null && !item.bitmap.isRecycled()) {
				Bitmap bitmap = item.bitmap;
				item.bitmap = null;
				bitmap.recycle();
			}
		}
		
		for (MenuCategory subcategory : category.subcategories) {
			if (subcategory.bitmap != null && !subcategory.bitmap.isRecycled()) {
				Bitmap bitmap = subcategory.bitmap;
				subcategory.bitmap = null;
				bitmap.recycle();
			}
		}
		
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_categories, container, false);
		
		// Get category from arguments
		Bundle args = getArguments();
		// Without a category_id argument, or with an id unknown to OrderManager, category stays
		// null and the fragment backs out with the inflated view unfilled.
		if (args != null && args.containsKey("category_id")) {
			category = OrderManager.getInstance().categoriesById.get(args.getString("category_id"));
		}
		
		if (category == null) {
			activity.goBack();
			return view;
		}
		
		title = category.name;
		activity.setTitle(title);
		
		// Populate items
		items = new ArrayList<>();
		items.addAll(category.subcategories);
		items.addAll(category.items);
		Collections.sort(items);
		
		// Filter out categories excluded for the current zone
		if (OrderManager.getInstance().currentShop.table != null) {
			// Applies only when the shop has a table: a subcategory whose zoneExclusions contain
			// that table's zoneId is dropped. Walking backwards keeps unvisited indices valid
			// after each removal.
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i) instanceof MenuCategory
						&& ((MenuCategory) items.get(i)).zoneExclusions.indexOf(OrderManager.getInstance().currentShop.table.zoneId) != -1)
					items.remove(i);
			}
		}
		
		// An empty list shows the empty message and leaves recyclerView and adapter unset.
		if (items.isEmpty()) {
			view.findViewById(R.id.menu_empty).setVisibility(View.VISIBLE);
			view.findViewById(R.id.menu_list).setVisibility(View.GONE);
			return view;
		}
		
		// Set up recycler views
		recyclerView = view.findViewById(R.id.menu_list);
		adapter = new CategoryAdapter();
		recyclerView.setAdapter(adapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setOnItemClickListener(this);
		
		return view;
	}
	
	/**
	 * Maps the adapter position back to an entry, then toggles a top-level subcategory's
	 * expansion, opens a child subcategory, or opens QuantityActivity for an item.
	 */
	@Override
	public void onItemClick(View view, int position) {
		int itemType = adapter.getItemViewType(position);
		CatalogItem entry = null;
		
		// Rows after the expanded one are shifted by the child count. Example: items A, B, C with
		// B (index 1) expanded into two children; row 4 gives 4 - 2 = 2, which is C.
		if (itemType == CategoryAdapter.VIEW_TYPE_PARENT_ITEM) {
			// Parent item
			if (expandedItems != null && position > expandedPosition)
				position -= expandedItems.size();
			
			entry = items.get(position);
		} else if (itemType == CategoryAdapter.VIEW_TYPE_CHILD_ITEM) {
			// Child item
			
			// Index within the expanded items
			position -= (expandedPosition + 1);
			// Child rows start right after the expanded parent; in the same example row 3 gives 3
			// - (1 + 1) = 1, the second child. Anything outside expandedItems leaves entry null.
			if (position >= 0 && position < expandedItems.size())
				entry = expandedItems.get(position);
		}
		
		// Null covers the placeholder row of an empty expansion and any other row type, making the
		// tap a no-op.
		if (entry == null)
			return;
		
		if (entry instanceof MenuCategory) {
			// A subcategory shown as a child row is not expanded further; it opens in its own
			// MenuCategoriesFragment keyed by its uid.
			if (itemType == CategoryAdapter.VIEW_TYPE_CHILD_ITEM) {
				// Take the user to the subcategory
				MenuCategoriesFragment fragment = new MenuCategoriesFragment();
				Bundle args = new Bundle();
				args.putString("category_id", entry.uid);
				fragment.setArguments(args);
				activity.pushFragment(fragment);
			} else {
				// Here position is already an items index. Tapping the expanded row collapses it;
				// tapping another subcategory moves the expansion there, so at most one is open.
				if (expandedPosition == position) {
					// Reset expansion
					expandedPosition = -1;
					expandedItems = null;
				} else {
					// Set expansion
					expandedPosition = position;
					
					// Populate items
					expandedItems = new ArrayList<>();
					expandedItems.addAll(((MenuCategory) entry).subcategories);
					expandedItems.addAll(((MenuCategory) entry).items);
					// An empty subcategory still gets one null row so the expansion is visible;
					// onBindViewHolder shows it as the no-items message.
					Collections.sort(expandedItems);
					
					// Put empty row in place
					if (expandedItems.isEmpty())
						expandedItems.add(null);
				}
				
				// The row count and every position after the expansion change, so the whole list
				// is rebound.
				adapter.notifyDataSetChanged();
			}
		} else {
			// Items open QuantityActivity whether top-level or child rows; the tapped row view is
			// kept as the fly animation's source. Request code 101 is the one onActivityResult
			// checks.
			selectedItem = (MenuItem2) entry;
			selectedView = view;
			
			Intent intent = new Intent(activity, QuantityActivity.class);
			intent.putExtra("item", selectedItem);
			activity.startActivityForResult(intent, 101);
			activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
		}
	}
	
	/**
	 * Renders items with the expanded child rows spliced in, using the same position mapping as
	 * onItemClick.
	 */
	public class CategoryAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {
		private static final int VIEW_TYPE_PARENT_ITEM = 11;
		private static final int VIEW_TYPE_CHILD_ITEM = 12;
		
		private LayoutInflater inflater;
		
		public CategoryAdapter() {
			inflater = LayoutInflater.from(activity);
		}
		
		@Override
		public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The base adapter's holder is kept for any type other than the two handled below.
			CustomRecyclerView.SimpleViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
			
			switch (viewType) {
				case VIEW_TYPE_PARENT_ITEM:
					viewHolder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_categories_root, parent, false));
					break;
				case VIEW_TYPE_CHILD_ITEM:
					viewHolder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_categories_sub, parent, false));
					break;
			}
			
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
			CatalogItem entry = null;
			int itemType = getItemViewType(position);
			
			if (itemType == VIEW_TYPE_PARENT_ITEM) {
				// Parent item
				if (expandedItems != null && position > expandedPosition)
					position -= expandedItems.size();
				
				entry = items.get(position);
			} else if (itemType == VIEW_TYPE_CHILD_ITEM) {
				// Child item
				
				// Index within the expanded items
				position -= (expandedPosition + 1);
				if (position >= 0 && position < expandedItems.size())
					entry = expandedItems.get(position);
			}
			
			// Types from the base adapter are left as it created them.
			if (itemType != VIEW_TYPE_PARENT_ITEM && itemType != VIEW_TYPE_CHILD_ITEM)
				return;
			
			if (entry != null) {
				// Set texts
				TextView titleView = holder.itemView.findViewById(R.id.category_title);
				titleView.setText(entry.name);
				TextView infoView = holder.itemView.findViewById(R.id.category_info);
				infoView.setText(entry.info);
				
				// Set image
				holder.itemView.findViewById(R.id.category_icon).setTag(entry.iconUrl);
				// The icon is tagged with the entry's iconUrl before any fetch so a late download
				// can tell whether the holder was rebound. A cached, unrecycled bitmap is shown
				// through Bitmap.createBitmap; otherwise the icon is cleared and fetched.
				if (entry.bitmap != null && !entry.bitmap.isRecycled())
					((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(Bitmap.createBitmap(entry.bitmap));
				else if (entry.iconUrl != null && entry.iconUrl.length() > 0) {
					((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(null);
					
					final CatalogItem boundItem = entry;
					// The callback may arrive after this holder has been rebound to another entry.
					WebsiteConnector.getInstance().fetchFile(activity, entry.iconUrl, entry.lastModified, new WebsiteConnector.DownloadCallback() {
						@Override
						public void onStart() {
						}
						
						@Override
						public void onResult(String errorMessage, String filename) {
							ImageView imageView = holder.itemView.findViewById(R.id.category_icon);
							// Drops the result when the tag no longer matches this entry's
							// iconUrl.
							if (imageView == null || imageView.getTag() == null || ((String) imageView.getTag()).compareTo(boundItem.iconUrl) != 0)
								return;
							
							// Converts 70 density-independent pixels to pixels, e.g. 210 at
							// density 3.0, for loadFromFile.
							int maxSize = (int) (activity.getResources().getDisplayMetrics().density * 70.0f);
							
							// On a null filename nothing is drawn and the icon stays cleared; a
							// file that fails to load shows no_image.
							if (filename != null) {
								Bitmap bitmap = OrderManager.getInstance().loadFromFile(activity, filename, maxSize);
								
								// The loaded bitmap is cached on the entry so later binds skip the
								// download until allowsBack recycles it.
								if (bitmap != null) {
									// Set bitmap for item
									boundItem.bitmap = bitmap;
									
									// Create bitmap for view
									imageView.setImageBitmap(Bitmap.createBitmap(bitmap));
								} else
									imageView.setImageResource(R.drawable.no_image);
							}
						}
					});
				} else ((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(null);
				
				// Set visibility of info view
				holder.itemView.findViewById(R.id.category_info).setVisibility((entry.info != null && !entry.info.isEmpty()) ? View.VISIBLE : View.GONE);
				
				// Category rows clear and hide every price field, since a recycled holder may
				// still show an item's price.
				if (entry instanceof MenuCategory) {
					((TextView) holder.itemView.findViewById(R.id.category_price)).setText(null);
					((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(null);
					holder.itemView.findViewById(R.id.category_original_price).setVisibility(View.GONE);
					holder.itemView.findViewById(R.id.category_original_price_st).setVisibility(View.GONE);
					
					// Only top-level subcategories show the expand button; row and button are
					// selected when this entry is the expanded one, position being an items index
					// here.
					if (itemType == VIEW_TYPE_PARENT_ITEM) {
						// Set whether the arrows button is selected
						holder.itemView.findViewById(R.id.category_expandButton).setVisibility(View.VISIBLE);
						holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.GONE);
						holder.itemView.setSelected(position == expandedPosition);
						holder.itemView.findViewById(R.id.category_expandButton).setSelected(position == expandedPosition);
					} else {
						holder.itemView.setSelected(false);
						holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.GONE);
					}
				}
				else {
					// Item
					MenuItem2 item = (MenuItem2) entry;
					
					// Set the price texts
					int price = item.price;
					// Prices are integer hundredths: 1250 shows the currency, a space, 12 and the
					// locale's decimal separator, with 50 in the cents view; -1250 gets a leading
					// "- " and the same digits through Math.abs.
					holder.itemView.setSelected(false);
					holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.VISIBLE);
					
					Language unit = null;
					
					// The unit suffix is built only for items with a quantityUnitId.
					if (item.quantityUnitId != null) {
						unit = item.quantityUnit;
					}
					double quantity = item.increment;
					
					String quantityString = "";
					// Quantity appears only when the increment is not 1 and the price is not per
					// unit: below 1 with one decimal (0.5 gives 0.5 in a dot locale), otherwise
					// truncated to a whole number (2.0 gives 2).
					if (quantity != 1.0f && !item.pricePerUnit) {
						if (quantity < 1.0f)
							quantityString = String.format(Locale.getDefault(), "%.1f", item.increment);
						else
							quantityString = String.format(Locale.getDefault(), "%d", (long) quantity);
					}
					
					// With a unit this is " / " plus the quantity text and unit abbreviation,
					// appended after the cents and the original price.
					String unitString = unit != null ? String.format(Locale.getDefault(), " / %s%s", quantityString, unit.abbreviation) : "";
					
					((TextView) holder.itemView.findViewById(R.id.category_price)).setText(String.format(Locale.getDefault(), "%s%s %d%c",
							price < 0 ? "- " : "",
							OrderManager.getInstance().currentShop.currency,
							(int) Math.abs(price / 100.0f), new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator()));
					((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(String.format(Locale.getDefault(), "%02d%s",
							Math.abs(price % 100), unitString));
					
					// Show original price if it was different
					int originalPrice = item.originalPrice;
					
					// A nonzero original price that differs from price is shown with two decimals
					// (1500 as 15.00) and turns the current price red; otherwise colors reset to
					// the title's so a recycled red row doesn't carry over.
					if (originalPrice != 0 && originalPrice != item.price) {
						holder.itemView.findViewById(R.id.category_original_price).setVisibility(View.VISIBLE);
						holder.itemView.findViewById(R.id.category_original_price_st).setVisibility(View.VISIBLE);
						((TextView) holder.itemView.findViewById(R.id.category_price)).setTextColor(0xffff2222);
						((TextView) holder.itemView.findViewById(R.id.category_cents)).setTextColor(0xffff2222);
						((TextView) holder.itemView.findViewById(R.id.category_original_price)).setText(String.format(Locale.getDefault(), "%s%s %.02f%s",
								item.originalPrice < 0 ? "- " : "", OrderManager.getInstance().currentShop.currency, Math.abs(item.originalPrice / 100.0f), unitString));
					} else {
						holder.itemView.findViewById(R.id.category_original_price).setVisibility(View.GONE);
						holder.itemView.findViewById(R.id.category_original_price_st).setVisibility(View.GONE);
						((TextView) holder.itemView.findViewById(R.id.category_price)).setTextColor(((TextView) holder.itemView.findViewById(R.id.category_title)).getCurrentTextColor());
						((TextView) holder.itemView.findViewById(R.id.category_cents)).setTextColor(((TextView) holder.itemView.findViewById(R.id.category_title)).getCurrentTextColor());
					}
					
					// Items shown as top-level rows hide the expand button.
					if (itemType == VIEW_TYPE_PARENT_ITEM)
						holder.itemView.findViewById(R.id.category_expandButton).setVisibility(View.GONE);
				}
			} else {
				((TextView) holder.itemView.findViewById(R.id.category_title)).setText(R.string.order_error_noItems);
				((TextView) holder.itemView.findViewById(R.id.category_price)).setText(null);
				((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(null);
				((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageDrawable(null);
				// The null placeholder row shows the no-items text with no price, icon or info.
				holder.itemView.findViewById(R.id.category_info).setVisibility(View.GONE);
			}
		}
		
		@Override
		public int getItemCount() {
			// Base count plus every top-level row plus the expansion's rows, if any.
			int itemCount = super.getItemCount() + items.size();
			
			if (expandedItems != null)
				itemCount += expandedItems.size();
			
			return itemCount;
		}
		
		@Override
		public int getItemViewType(int position) {
			int itemType = super.getItemViewType(position);
			
			// Only type 0 from the base adapter is classified here. A row is a child when it falls
			// within the expandedItems.size() rows after expandedPosition: with expandedPosition 1
			// and two children, rows 2 and 3 are children and row 4 a parent.
			if (itemType == 0) {
				if (expandedPosition >= 0 && expandedPosition < items.size()
						&& position > expandedPosition && position - expandedPosition <= expandedItems.size())
					// Child
					itemType = VIEW_TYPE_CHILD_ITEM;
				else
					// Parent
					itemType = VIEW_TYPE_PARENT_ITEM;
			}
			
			return itemType;
		}
	}
	
	/**
	 * Makes the image button a search button, tinted with the shop's theme color, that opens
	 * MenuSearchFragment.
	 */
	@Override
	public boolean handleImageButton(Context context, ImageButton imageButton) {
		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_search);
		drawable.setColorFilter(OrderManager.getInstance().currentShop.themeColor, PorterDuff.Mode.SRC_ATOP);
		imageButton.setImageDrawable(drawable);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.pushFragment(new MenuSearchFragment());
			}
		});
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only a confirmed result of the request started in onItemClick; missing extras
		// fall back to course 1 and quantity 0, and quantity 0 adds nothing.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			int course = data.getIntExtra("course", 1);
			int quantity = data.getIntExtra("quantity", 0);
			String notes = data.getStringExtra("notes");
			int[] location = data.getIntArrayExtra("src_position");
			ArrayList ingredients = (ArrayList) data.getSerializableExtra("ingredients");
			MenuItem2 item = (MenuItem2) data.getSerializableExtra("item");
			
			// Find the correct instance of the menu item (in case we returned the same category)
			MenuCategory itemCategory = OrderManager.getInstance().categoriesById.get(item.categoryId);
			
			// The item read from the Intent is a separate object, so it is swapped for the
			// instance in its category with the same uid; if the category or uid isn't found, the
			// returned object is kept.
			if (itemCategory != null) {
				for (MenuItem2 catItem : itemCategory.items) {
					if (catItem.uid.compareTo(item.uid) == 0) {
						item = catItem;
						break;
					}
				}
			}
			
			if (quantity > 0) {
				OrderManager.getInstance().addToOrder(activity, item, quantity, course, notes, ingredients);
				
				ImageView animatedView = selectedView.findViewById(R.id.category_icon);
				
				// Starts from the src_position extra, unless it is absent or the returned item is
				// the tapped one, in which case the tapped row icon's window position is used.
				if (location == null || item.uid.compareTo(selectedItem.uid) == 0) {
					location = new int[2];
					animatedView.getLocationInWindow(location);
				}
				
				final int[] positionFrom = location;
				// Background shared by every flying icon: corner radius half the icon width, in
				// the system background color.
				GradientDrawable bg = new GradientDrawable();
				bg.setShape(GradientDrawable.RECTANGLE);
				bg.setCornerRadius(animatedView.getMeasuredWidth() / 2);
				bg.setColor(ContextCompat.getColor(activity, R.color.systemBackground));
				
				// Stays at 0,0 if bottomNav holds no navigation_order view.
				int[] positionDest = { 0, 0 };
				
				// Determine target position
				ArrayList<ViewGroup> viewGroups = new ArrayList<>();
				viewGroups.add(activity.bottomNav);
				
				// Breadth-first walk of bottomNav's tree: the head group's children are scanned,
				// nested groups queued at the end, then the head removed. Finding navigation_order
				// clears the queue, ending the loop; the isEmpty check keeps remove(0) off that
				// cleared list.
				while (viewGroups.size() > 0) {
					for (int i = 0; i < viewGroups.get(0).getChildCount(); i++) {
						View child = viewGroups.get(0).getChildAt(i);
						
						if (child.getId() != R.id.navigation_order) {
							if (child instanceof ViewGroup)
								viewGroups.add((ViewGroup) child);
						} else {
							child.getLocationInWindow(positionDest);
							
							viewGroups.clear();
							
							// Centers the icon on the target: a 120x100 target at (900, 2000) and
							// an 80x80 icon give (920, 2010).
							positionDest[0] += (child.getMeasuredWidth() / 2) - (animatedView.getMeasuredWidth() / 2);
							positionDest[1] += (child.getMeasuredHeight() / 2) - (animatedView.getMeasuredHeight() / 2);
							break;
						}
					}
					
					if (!viewGroups.isEmpty())
						viewGroups.remove(0);
				}
				
				final FrameLayout layout = activity.findViewById(R.id.container);
				final int[] layoutLocation = new int[2];
				// Margins are relative to container, so its window position is subtracted from
				// source and target.
				layout.getLocationInWindow(layoutLocation);
				
				// && binds tighter than ||: one icon flies for an item with a unit and a non-1
				// increment, or for quantities over 5; otherwise one per unit ordered. The order
				// was already added, so this only limits the animation.
				if (item.quantityUnitId != null && item.increment != 1.0f || quantity > 5)
					quantity = 1;
				
				// Each icon waits 500 ms plus 300 ms per earlier icon, then moves for 300 ms;
				// quantity 3 starts them at 500, 800 and 1100 ms.
				for (int i = 0; i < quantity; i++) {
					final ImageView flyView = new ImageView(activity);
					flyView.setBackground(bg);
					flyView.setImageDrawable(animatedView.getDrawable());
					
					final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(animatedView.getWidth(), animatedView.getHeight());
					layoutParams.leftMargin = positionFrom[0] - layoutLocation[0];
					layoutParams.topMargin = positionFrom[1] - layoutLocation[1];
					layout.addView(flyView, layoutParams);
					
					// Rewrites the margins each frame, linearly from source to target; at
					// interpolated time 1 the margin equals the target minus the container's
					// position.
					Animation anim = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							layoutParams.leftMargin = (int) (positionFrom[0] - layoutLocation[0] + (positionDest[0] - positionFrom[0]) * interpolatedTime);
							layoutParams.topMargin = (int) (positionFrom[1] - layoutLocation[1] + (positionDest[1] - positionFrom[1]) * interpolatedTime);
							flyView.requestLayout();
						}
					};
					anim.setDuration(300);
					anim.setStartOffset(500 + i * 300);
					// When the move ends, FlyAnimationListener shrinks the icon and then removes
					// it from container.
					anim.setAnimationListener(new FlyAnimationListener(flyView, layout));
					flyView.startAnimation(anim);
				}
			}
		}
	}
}
