/*
 * Lists venues and starts an ordering session at the one picked, checking out of the current shop
 * first if there is one. There are two modes. When OrderManager.partnerId is set and the my_shops
 * argument is false, the list is a copy of OrderManager.shops filtered locally by the search
 * words. Otherwise loadShops fetches pages from the server, offset by the number already held, and
 * ShopAdapter asks for the next page as the user scrolls near the end. The visibility of
 * loadingView is the loading flag both paths share, and getItemCount also switches the empty,
 * search-hint and login placeholders.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.net.WebsiteConnector;

import common.ui.view.ViewUtils;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class ShopsFragment extends BaseFragment {

	//////////////////////////////////////
	/// Variables
	//////////////////////////////////////

	// members
	private View                  rootView;
	private View                  emptyView;
	private View                  emptySearchView;
	private View                  loginView;
	private CustomRecyclerView    shopList;
	/**
	 * GONE means idle, INVISIBLE a silent page load and VISIBLE a load with a message; loadShops
	 * and the scroll trigger refuse to start while it is not GONE.
	 */
	private LoadingView           loadingView;
	private ShopAdapter           adapter;
	private TextView              searchHint;
	/**
	 * Stays null until onCreateView assigns a list; it is kept across view recreation along with
	 * rootView, so a returning fragment shows what it already had.
	 */
	private ArrayList<Venue>      shops      = null;
	private               ImageButton searchButton;
	private boolean                   searchActive;
	private EditText                  searchInput;
	private boolean                   myShops;
	/**
	 * Set once a server page comes back empty, or in partner mode, and stops the scroll trigger
	 * from asking for more.
	 */
	private boolean                   allShopsLoaded = false;


	//////////////////////////////////////
	/// Methods
	//////////////////////////////////////

	public void loadShops(boolean showLoader) {
		// Loading goes ahead only when partnerId is set or myShops is true, and only if no load is
		// running.
		if ((OrderManager.partnerId == null && !myShops) ||
				loadingView.getVisibility() != View.GONE) return; // already loading

		if (showLoader) {
			loadingView.showWithMessage(R.string.profile_shops_loading);
			adapter.notifyDataSetChanged();
		} else {
			loadingView.setVisibility(View.INVISIBLE); // mark as loading without showing the loader
		}
		// Without a consumer only a search may load, so the loading state set just above is undone
		// at once.
		if (OrderManager.getInstance().consumer == null && !searchActive) {
			loadingView.hide();
			adapter.notifyDataSetChanged();
			return;
		}
		// The current count is the paging offset: with 20 venues held, the next request starts at
		// 20. Search text is sent only while search is active. The callback's shops parameter
		// shadows the field, hence this.shops.
		OrderManager.getInstance().loadConsumerShops(activity, myShops, searchActive ? searchInput.getText().toString() : null, shops.size(), (error, shops) -> activity.runOnUiThread(() -> {
			if (error == null && shops != null) {
				// An empty page ends paging; a failed request leaves allShopsLoaded unchanged.
				allShopsLoaded = shops.size() == 0;
				this.shops.addAll(shops);
			} else {
				activity.showAlert(error);
			}
			adapter.notifyDataSetChanged();
			loadingView.hide();
		}));
	}

	//////////////////////////////////////
	/// From BaseFragment
	//////////////////////////////////////

	@Override public boolean handleImageButton(Context context, ImageButton button) {
		searchButton = button;
		if (activity != null) {
			Drawable menuIcon = ContextCompat.getDrawable(activity, R.drawable.icon_search);
			// Tints with the current shop's theme colour unless the account tab is selected or no
			// shop is current, in which case colorPrimary is used.
			menuIcon.setColorFilter(activity.bottomNav.getSelectedItemId() != R.id.navigation_account && OrderManager.getInstance().currentShop != null ?
					OrderManager.getInstance().currentShop.themeColor :
					ContextCompat.getColor(activity, R.color.colorPrimary),
					PorterDuff.Mode.MULTIPLY
			);
			searchButton.setImageDrawable(menuIcon);
		}
		// Opening search hides the button; it is shown again only when onTextChanged receives
		// null.
		searchButton.setOnClickListener(v -> {
			searchActive = true;
			activity.setSearchBarVisible(true);
			searchInput.requestFocus();
			searchButton.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		});
		return true;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myShops = getArguments() != null && getArguments().getBoolean("my_shops", false);
		title   = activity.getString(myShops ? R.string.profile_shopsButton : R.string.order_shops);
		activity.setTitle(title);
		activity.setSearchBarVisible(false);
		if (searchButton != null) {
			Drawable menuIcon = ContextCompat.getDrawable(activity, R.drawable.icon_search);
			menuIcon.setColorFilter(activity.bottomNav.getSelectedItemId() != R.id.navigation_account && OrderManager.getInstance().currentShop != null ?
							OrderManager.getInstance().currentShop.themeColor :
							ContextCompat.getColor(activity, R.color.colorPrimary),
					PorterDuff.Mode.MULTIPLY
			);
			searchButton.setImageDrawable(menuIcon);
		}
		// The view tree is inflated once and reused, but the child views are looked up and a fresh
		// adapter is attached on every call.
		if (rootView == null) {
			rootView        = inflater.inflate(R.layout.fragment_account_shops, container, false);
		}
		emptyView       = rootView.findViewById(R.id.shops_empty);
		emptySearchView = rootView.findViewById(R.id.shops_emptySearch);
		searchHint      = rootView.findViewById(R.id.shops_searchHint);
		searchHint.setText(getString(R.string.profile_shops_searchHint, getString(R.string.app_name)));
		shopList = rootView.findViewById(R.id.shops_list);
		shopList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
		adapter = new ShopAdapter();
		shopList.setAdapter(adapter);
		loadingView = rootView.findViewById(R.id.shops_loading);
		loginView   = rootView.findViewById(R.id.shops_login);
		emptyView.setOnClickListener(v -> {
			activity.goBack();
			activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
		});
		loginView.setOnClickListener(v -> {
			AccountLoginFragment loginFragment = new AccountLoginFragment();
			// The session listener is set before the login screen is pushed and reacts only to
			// success with data true: it clears the account stack, leaves the login screen and
			// reloads with the loader.
			OrderManager.getInstance().sessionListener = (error, data) -> {
				if (error == null && data != null && data) {
					activity.clearStack(R.id.navigation_account);
					activity.goBack();
					loadShops(true);
				}
			};
			activity.pushFragment(loginFragment);
		});
		// The position indexes shops directly, as getItemCount counts nothing else.
		shopList.setOnItemClickListener((view, position) -> {
			Venue venue = shops.get(position);
			// With a shop already current, the user confirms a checkout first; without one, the
			// switch happens straight after confirmation.
			if (OrderManager.getInstance().currentShop != null) {
				activity.showConfirmDialog(getString(R.string.profile_shops_confirm_checkout, venue.title), R.string.label_submit, (dialog, which) -> {
					loadingView.showWithMessage(R.string.order_checkingOut);
					OrderManager.getInstance().checkout(activity, (error, data) -> activity.runOnUiThread(() -> {
						if (error != null) {
							// show alert with listener to change shop
							activity.showAlertWithListener(error, (dialog1, which1) -> {
								// Even when checkout fails, dismissing the alert still switches to
								// the chosen venue, without the view reset done on success.
								OrderManager.getInstance().isTableless = true;
								OrderManager.getInstance().sessionUri = Uri.parse("?" + venue.qrid);
								activity.clearStack(R.id.navigation_menu);
								activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
							});
						} else {
							ViewUtils.resetView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
							OrderManager.getInstance().isTableless = true;
							// The session becomes tableless, and its URI carries only the venue's
							// qrid as the query string.
							OrderManager.getInstance().sessionUri = Uri.parse("?" + venue.qrid);
							activity.goBack();
							activity.clearStack(R.id.navigation_menu);
							activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
						}
					}));
				}, R.string.label_cancel, (dialog, which) -> {
				});
			} else {
				activity.showConfirmDialog(getString(R.string.profile_shops_confirm, venue.title), R.string.label_submit, (dialog, which) -> {
					OrderManager.getInstance().isTableless = true;
					OrderManager.getInstance().sessionUri = Uri.parse("?" + venue.qrid);
					activity.goBack();
					activity.clearStack(R.id.navigation_menu);
					activity.bottomNav.setSelectedItemId(R.id.navigation_menu);
				}, R.string.label_cancel, null);
			}
		});
		// In partner mode, each creation recopies the preloaded shops and marks them all loaded,
		// so no server paging happens.
		if ( OrderManager.partnerId != null && !myShops ) {
			shops = new ArrayList<>();
			shops.addAll( OrderManager.getInstance().shops );
			allShopsLoaded = true;
		}
		// On first creation, shops are fetched only if a consumer exists; otherwise the list
		// starts empty, under which getItemCount shows the login prompt.
		if (shops == null) {
			if (OrderManager.getInstance().consumer != null) {
				shops = new ArrayList<>();
				loadShops(true);
			} else {
				shops = new ArrayList<>();
				adapter.notifyDataSetChanged();
			}
		} else {
			// A list kept from an earlier creation is just redrawn.
			adapter.notifyDataSetChanged();
		}
		return rootView;
	}

	public ShopsFragment() {
		listener = new BaseFragment.TextInputListener() {
			@Override public boolean setUpSearchField(EditText editText) {
				// The field is kept because loadShops reads the search text from it and
				// getItemCount checks whether it is empty.
				searchInput = editText;
				editText.setHint(R.string.profile_shops_placeholder);
				return false;
			}
			@Override public void onSearchSubmitted(String text) {
				activity.hideKeyboard();
				rootView.requestLayout();
				if ( OrderManager.partnerId != null && !myShops ) {
					shops = new ArrayList<>();
					// Hyphens count as spaces and case is ignored; a shop is kept only if every
					// word occurs in its title, subtitle or address, so "pizza-nord" needs both
					// "pizza" and "nord".
					String[] words = text.replace("-", " ").toLowerCase().split(" ");
					ArrayList<Venue> shopsToAdd = new ArrayList<>();
					for ( Venue shop : OrderManager.getInstance().shops ) {
						boolean add = true;
						for ( String word : words ) {
							// Consecutive spaces give empty words, which are skipped, so an empty
							// text keeps every shop.
							if ( word.isEmpty() ) continue;
							boolean contains = shop.title.toLowerCase().indexOf( word ) != -1 || shop.subtitle.toLowerCase().indexOf( word ) != -1 || shop.address.toLowerCase().indexOf( word ) != -1;
							add      = add && contains;
						}
						if ( add ) shopsToAdd.add( shop );
					}
					shops.addAll( shopsToAdd );
					if ( shops.size() > 0 ) adapter.notifyDataSetChanged();
				} else {
					// A new server search restarts paging from offset zero.
					allShopsLoaded = false;
					shops.clear();
					loadShops(true);
				}
			}
			@Override public void onTextChanged(String text) {
				if ( OrderManager.partnerId != null && !myShops ) {
					shops = new ArrayList<>();
					// A null text means search was closed: search state is reset.
					if (text == null) {
						// Treated as empty text so the full list is restored.
						text = "";
						searchActive = false;
						activity.setSearchBarVisible(false);
						searchButton.setVisibility(View.VISIBLE);
					}
					ArrayList<Venue> shopsToAdd = new ArrayList<>();
					String[] words = text.replace("-", " ").toLowerCase().split(" ");
					for ( Venue shop : OrderManager.getInstance().shops ) {
						boolean add = true;
						for ( String word : words ) {
							if ( word.isEmpty() ) continue;
							boolean contains = shop.title.toLowerCase().indexOf( word ) != -1 || shop.subtitle.toLowerCase().indexOf( word ) != -1 || shop.address.toLowerCase().indexOf( word ) != -1;
							add      = add && contains;
						}
						if ( add ) shopsToAdd.add( shop );
					}
					shops.addAll( shopsToAdd );
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					// Outside partner mode typing changes nothing; only closing search resets
					// paging and reloads the full list.
					if ( text == null ) {
						allShopsLoaded = false;
						shops.clear();
						searchActive = false;
						activity.setSearchBarVisible(false);
						searchButton.setVisibility(View.VISIBLE);
						loadShops(true);
					}
				}
			}
		};
	}

	//////////////////////////////////////
	/// Adapter
	//////////////////////////////////////

	public class ShopAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

		private LayoutInflater inflater;

		public ShopAdapter() {
			this.inflater = LayoutInflater.from( activity );
		}

		@Override public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
			Venue venue = shops.get(position);

			View view = holder.itemView;

			TextView textView = view.findViewById(R.id.menu_header_title);
			textView.setText(venue.title);

			textView = view.findViewById(R.id.menu_header_subtitle);
			textView.setText(venue.address);

			// load logo if any
			final ImageView      logoView    = view.findViewById(R.id.menu_header_logo);
			final ProgressBar    logoLoading = view.findViewById(R.id.menu_header_logo_loading);
			// The tag records which row this view shows, since the download may finish after the
			// view has been recycled.
			logoView.setTag(position);

			String url = venue.logoUrl;
			if (url == null || url.isEmpty()) {
				logoView.setImageBitmap(null);
				logoView.setBackgroundColor(venue.themeColor);
				logoView.setVisibility(View.VISIBLE);
				logoLoading.setVisibility(View.GONE);
			} else if (venue.logo == null) {
				logoView.setVisibility(View.GONE);
				logoLoading.setVisibility(View.VISIBLE);
				WebsiteConnector.getInstance().fetchFile(activity, venue.logoUrl, venue.lastModified, new WebsiteConnector.DownloadCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onResult(String error, String file) {
						activity.runOnUiThread(() -> {
							// The result is dropped when the view is now bound to another row.
							if ((int) logoView.getTag() == position) {
								// useThemeColor stays true when the download fails or the bitmap cannot be
								// decoded, which falls back to the venue theme color.
								boolean useThemeColor = true;
								if (error == null) {
									// The file is decoded for the view's measured width.
									Bitmap logo = OrderManager.getInstance().loadFromFile(activity, file, logoView.getMeasuredWidth());
									if (logo != null) {
										logoView.setBackground(null);
										logoView.setImageBitmap(logo);
										useThemeColor = false;
									}
								}
								if (useThemeColor) {
									logoView.setImageBitmap(null);
									logoView.setBackgroundColor(venue.themeColor);
								}
								logoView.setVisibility(View.VISIBLE);
								logoLoading.setVisibility(View.GONE);
							}
						});
					}
				});
			} else {
				logoView.setBackground(null);
				logoView.setImageBitmap(venue.logo);
				logoView.setVisibility(View.VISIBLE);
				logoLoading.setVisibility(View.GONE);
			}

			// Asks for the next page silently when one of the last nine rows is bound: with 30
			// items, positions 21 to 29 trigger it. The GONE check keeps one request at a time.
			if ( position > getItemCount() - 10 && loadingView.getVisibility() == View.GONE && !allShopsLoaded ) loadShops( false );
		}

		@Override public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row uses the same layout, whatever the view type.
			return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_account_login, parent, false));
		}

		@Override public int getItemCount() {
			int shopCount = shops.size();
			// Each count also sets the placeholders, and none of them show while the loader is
			// visible. The empty view needs a consumer and no active search, the no-results view
			// an active search with text, and the hint an active search with empty text.
			emptyView.setVisibility(       loadingView.getVisibility() != View.VISIBLE && shopCount <= 0 && !searchActive && OrderManager.getInstance().consumer != null ? View.VISIBLE : View.GONE);
			emptySearchView.setVisibility( loadingView.getVisibility() != View.VISIBLE && shopCount <= 0 && searchActive && searchInput != null && !searchInput.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
			searchHint.setVisibility(      loadingView.getVisibility() != View.VISIBLE && shopCount <= 0 && searchActive && (searchInput == null || searchInput.getText().toString().isEmpty()) ? View.VISIBLE : View.GONE);
			// The login prompt shows only outside partner mode, with no visible loader, no shops,
			// no search and no consumer.
			loginView.setVisibility( (OrderManager.partnerId != null && !myShops) || loadingView.getVisibility() == View.VISIBLE || shopCount > 0 || searchActive || OrderManager.getInstance().consumer != null ? View.GONE : View.VISIBLE);
			return shopCount;
		}
	}
}
