/*
 * Shows venues as clustered markers on a Google map, with a search bar, a QR-scan entry point, a
 * location button and a zoom-out button. OrderManager's shared shop list is copied into `venues`,
 * which `search` may narrow; each camera-idle event then calls `refreshClusters`, which groups the
 * on-screen venues by pixel distance and adds or removes map markers to match. Tapping a marker
 * opens a single venue's menu, zooms in on a group (recording the old camera in `zoomHistory`), or
 * fans a group out at maximum zoom. The camera position is saved to the "map" preferences on every
 * refresh and restored once the top padding has been applied in `onMapReady`.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;

import lib.base.common.util.Pair2;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.Bounds;
import net.melronex.ordernow.model.ItemSet;
import net.melronex.ordernow.model.Venue;
import net.melronex.ordernow.ui.scenes.account.ShopsFragment;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {

	private MapView mapView;
	/**
	 * Venues currently eligible for clustering: the full shop list, or the subset left by the last
	 * search.
	 */
	private ArrayList<Venue> venues = new ArrayList<Venue>();
	private LoadingView loadingView;
	private View rootView;
	private EditText searchField;
	private GoogleMap googleMap;
	private Bitmap markerBitmap;
	/**
	 * Held by the clustering pass and by the UI-thread marker update so that `clusters` and the
	 * new cluster list are not read and rebuilt at the same time.
	 */
	private final Boolean lock = true;
	/**
	 * Clusters that currently have a marker on the map; each entry's `keep` flag marks whether the
	 * latest refresh still wants it.
	 */
	private ArrayList<ItemSet> clusters = new ArrayList<ItemSet>();
	private Typeface searchTypeface;
	/**
	 * Set once the map's top padding has been sized to the search bar; it gates the camera restore
	 * and some refreshes in `onMapReady`.
	 */
	private boolean paddingApplied;
	/**
	 * Camera positions pushed before each zoom onto a group and popped by the zoom-out button, so
	 * zooming out retraces taps in reverse order.
	 */
	private ArrayList<Pair2<LatLng, Float>> zoomHistory = new ArrayList<>();

	@Override
	public boolean handleButton(Context context, Button button) {
		// Reports that no toolbar button is handled by this screen.
		return false;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// 344 is the request code the QR button uses to start ScannerActivity, so only a
		// successful scan from that button is acted on here.
		if (requestCode == 344 && resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getData();
			OrderManager.getInstance().sessionUri = uri;
			activity.pushFragment(new MenuScanFragment());
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		title = activity.getString(R.string.app_name);
		activity.setTitle(title);
		rootView = inflater.inflate(R.layout.fragment_menu_map, container, false);
		loadingView = rootView.findViewById(R.id.loading);

		searchField = rootView.findViewById(R.id.search);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the field holds text.
				rootView.findViewById(R.id.search_cancel).setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
											  int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {
			}
		});
		// The keyboard's search action is sent to the search button's click handler, so both paths
		// run the same `search`.
		searchField.setOnEditorActionListener((v, actionId, event) -> {
            boolean consumed = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                rootView.findViewById(R.id.search_button).callOnClick();
                consumed = true;
            }
            return consumed;
        });
		// Clearing runs `search` with an empty query, and an empty query matches every shop, so
		// the full venue list comes back.
		rootView.findViewById(R.id.search_cancel).setOnClickListener(v -> {
			searchField.setText("");
			activity.hideKeyboard();
			searchField.clearFocus();
			search();
		});
		rootView.findViewById(R.id.search_cancel).setVisibility(searchField.getText().length() == 0 ? View.GONE : View.VISIBLE);

		// The marker frame is decoded once and recoloured below; every marker icon later drawn in
		// this class uses this tinted copy.
		markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.map_marker);

		int[] allpixels = new int[ markerBitmap.getHeight() * markerBitmap.getWidth() ];
		markerBitmap.getPixels(allpixels, 0, markerBitmap.getWidth(), 0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());

		// Colour channels are pulled out of packed ARGB ints; for example 0x3366CC gives 0x33,
		// 0x66 and 0xCC.
		int bgR = (OrderManager.colorBackground & 0xff0000) >> 16;
		int bgG = (OrderManager.colorBackground & 0xff00) >> 8;
		int bgB = (OrderManager.colorBackground & 0xff);
		int systemBackground = ContextCompat.getColor(activity, R.color.systemBackground);
		int whiteR = (systemBackground & 0xff0000) >> 16;
		int whiteG = (systemBackground & 0xff00) >> 8;
		int whiteB = (systemBackground & 0xff);

		// Tint the marker: light pixels take the system background, the others the inverted brand colour
		for(int i = 0;i < allpixels.length; i++){
			// Get alpha
			int alpha = (0xff000000 & allpixels[i]) >> 24;
			// The alpha shift above is arithmetic, so alpha of 128 or more gives a negative value,
			// but `alpha<<24` below drops the extended bits and restores the same top byte.
			int r = ((0xff0000 & allpixels[i]) >> 16);
			int g = ((0xff00 & allpixels[i]) >> 8);
			int b = (0xff & allpixels[i]);

			// A pixel counts as light only if every channel is above 192; such pixels are scaled
			// by the system background colour.
			if (r > 192 && g > 192 && b > 192) {
				r *= whiteR;
				g *= whiteG;
				b *= whiteB;
			}
			else {
				// Darker pixels are inverted and scaled by the brand colour, e.g. channel 0 with
				// bgR 200 gives 255*200 = 51000, and the division below makes it 200.
				r = (255 - r) * bgR;
				g = (255 - g) * bgG;
				b = (255 - b) * bgB;
			}
			// Dividing by 255 brings each product back into 0–255, e.g. a white pixel 255 with
			// whiteR 250 becomes 250.
			r = (int) (r / 255f);
			g = (int) (g / 255f);
			b = (int) (b / 255f);
			allpixels[i] = (alpha<<24) | (r<<16) | (g<<8) | b;
		}

		// The tinted pixels go into a new bitmap of the same size and config; decoded resource
		// bitmaps may be immutable.
		Bitmap workingBitmap = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), markerBitmap.getConfig());
		workingBitmap.setPixels(allpixels, 0,markerBitmap.getWidth(), 0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());
		markerBitmap = workingBitmap;

		ImageButton imageButton = rootView.findViewById(R.id.qr);
		Drawable imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_qr);
		// MULTIPLY tints the icon with the label colour; the same tint is applied to each toolbar
		// icon below.
		imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.labelColor), PorterDuff.Mode.MULTIPLY);
		imageButton.setImageDrawable(imageDrawable);
        imageButton.setOnClickListener(v -> {
            // The scanner starts only after the user confirms the dialog; its result comes back to
            // `onActivityResult` under request code 344.
            activity.showConfirmDialog(getString(R.string.menu_scan_map), R.string.label_ok, (dialog, which) -> {
                Intent intent = new Intent(activity, ScannerActivity.class);
                activity.startActivityForResult(intent, 344);
            }, R.string.label_cancel, null);
        });

		imageButton = rootView.findViewById(R.id.search_button);
		imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_search);
		imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.labelColor), PorterDuff.Mode.MULTIPLY);
		imageButton.setImageDrawable(imageDrawable);
        imageButton.setOnClickListener(v -> {
            search();
        });

		imageButton = rootView.findViewById(R.id.list);
		imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_list);
		imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.labelColor), PorterDuff.Mode.MULTIPLY);
		imageButton.setImageDrawable(imageDrawable);
        imageButton.setOnClickListener(v -> {
            activity.pushFragment( new ShopsFragment() );
        });

		final ImageButton locationButton = rootView.findViewById(R.id.my_location);
		imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_my_location);
		imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.labelColor), PorterDuff.Mode.MULTIPLY);
		locationButton.setImageDrawable(imageDrawable);
        locationButton.setOnClickListener(v -> {
            if (googleMap != null) {
                // Nothing happens until the map is ready. On a fresh location fix, the map's own
                // blue dot is enabled with its built-in button off, this custom button is hidden,
                // and the camera flies to the fix at zoom 16.
                OrderManager.getInstance().requestLocationFresh(activity, location -> {
					if (location != null) {
						locationButton.setVisibility(View.GONE);
						googleMap.setMyLocationEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
					}
				}, true);
			}
        });
		imageButton = rootView.findViewById(R.id.zoom_out);
		imageDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_zoom_out);
		imageDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.labelColor), PorterDuff.Mode.MULTIPLY);
		imageButton.setImageDrawable(imageDrawable);
        imageButton.setOnClickListener(v -> {
            // Does nothing when no venues are shown, since an empty bounds builder cannot be
            // built.
            if (googleMap != null && venues != null && venues.size() > 0) {
				// The most recent saved camera is popped first. Only when the history is empty
				// does the button fit every shown venue, with 30 dp padding (60 px at density 2).
				if (zoomHistory.size() > 0) {
					Pair2<LatLng, Float> previous = zoomHistory.get(zoomHistory.size() - 1);
					zoomHistory.remove(previous);
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(previous.first, previous.second));
				}
				else {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Venue venue : venues) {
						builder.include(new LatLng(venue.latitude, venue.longitude));
					}
					LatLngBounds aBounds = builder.build();

					int padding = (int) (30 * getResources().getDisplayMetrics().density);
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(aBounds, padding));
				}
            }
        });

		// This typeface is reused to draw the venue count on cluster markers.
		searchTypeface = ((EditText)rootView.findViewById(R.id.search)).getTypeface();

		mapView =  rootView.findViewById(R.id.map);
		// MapView needs the fragment's lifecycle forwarded, starting with `onCreate` here and
		// continuing in the lifecycle overrides below; `onMapReady` is called once the map is
		// loaded.
		mapView.onCreate(savedInstanceState);

		MapsInitializer.initialize(activity);
		mapView.getMapAsync(this);

		// A pending scanned URI or a still-valid session sends the user straight to the menu
		// screen, pushed on top of this map.
		if (OrderManager.getInstance().sessionUri != null || OrderManager.getInstance().hasValidSession(activity)) {
			activity.pushFragment(new MenuScanFragment());
		}

		return rootView;
	}

	/**
	 * Corners are compared after truncating to four decimal places, so 52.12341 and 52.12349 both
	 * become 521234 and count as equal; small jitter in the visible region is ignored.
	 */
	private boolean sameBounds(LatLngBounds bounds1, LatLngBounds bounds2) {
		return ((int)(bounds1.southwest.latitude * 10000) == (int)(bounds2.southwest.latitude * 10000)) && ((int)(bounds1.southwest.longitude * 10000) == (int)(bounds2.southwest.longitude * 10000)) &&
				((int)(bounds1.northeast.latitude * 10000) == (int)(bounds2.northeast.latitude * 10000)) && ((int)(bounds1.northeast.longitude * 10000) == (int)(bounds2.northeast.longitude * 10000));
	}

	/**
	 * Runs on each camera-idle event and after venue loads or searches. It saves the camera,
	 * builds clusters from the venues inside the map view's rectangle, and then swaps markers on
	 * the UI thread. Each stage stops once the visible bounds differ from those captured at the
	 * start.
	 */
	public void refreshClusters() {
		// Exits when the fragment is no longer attached, before `getResources` or `activity` are
		// used.
		if (isDetached() || !isAdded()) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		if (googleMap == null) {
			return;
		}
		CameraPosition position = googleMap.getCameraPosition();

		// The saved camera is what `onMapReady` restores the next time the map is created.
		SharedPreferences prefs = activity.getSharedPreferences("map", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("latitude", (float)position.target.latitude);
		editor.putFloat("longitude", (float)position.target.longitude);
		editor.putFloat("zoom", position.zoom);
		editor.apply();

		final ArrayList<ItemSet> newClusters = new ArrayList<ItemSet>();
		final Projection projection = googleMap.getProjection();
        final LatLngBounds startBounds = projection.getVisibleRegion().latLngBounds;
		// Only venues whose projected screen point falls inside the map view's own rectangle are
		// clustered.
		final Rect rect = new Rect(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());

		synchronized (lock) {
			newClusters.clear();
			LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			// The loop also stops if the visible bounds drift from `startBounds`, since the
			// projected points would no longer match the camera.
			for (int i = 0; venues != null && i < venues.size() && sameBounds(visibleBounds, startBounds); i++) {
				Venue venue = venues.get(i);
				Point point = projection.toScreenLocation(new LatLng(venue.latitude, venue.longitude));
				if (rect.contains(point.x, point.y)) {
					ItemSet item = new ItemSet();
					item.location = new LatLng(venue.latitude, venue.longitude);
					item.venues = new ArrayList<>();
					item.venues.add(venue);
					// Each on-screen venue starts as a one-venue cluster at its own projected
					// pixel point.
					item.point = projection.toScreenLocation(item.location);

					boolean found = true;
					// Merging repeats: a merged cluster moves to its new centroid and may then be
					// close enough to another cluster, so the search for the nearest one runs
					// again.
					while (found) {
						// Find nearest cluster point
						found = false;
						float x = item.point.x;
						float y = item.point.y;
						// Sorting by distance to the current item puts the nearest existing
						// cluster first.
						Collections.sort(newClusters, (o1, o2) -> {
							double d1 = Math.sqrt(Math.pow(o1.point.x - x, 2) + Math.pow(o1.point.y - y, 2));
							double d2 = Math.sqrt(Math.pow(o2.point.x - x, 2) + Math.pow(o2.point.y - y, 2));
							if (d1 - d2 < 0) {
								return -1;
							}
							if (d1 - d2 > 0) {
								return 1;
							}
							return 0;
						});
						ItemSet nearest = null;
						if (newClusters.size() > 0) {
							nearest = newClusters.get(0);
						}
						// The merge threshold is 30 dp in screen pixels, e.g. 60 px at density 2,
						// so the clustering changes with zoom level.
						if (nearest != null && Math.sqrt(Math.pow(nearest.point.x - point.x, 2) + Math.pow(nearest.point.y - point.y, 2)) <= 30 * density) {
							// The new centre is the mean screen position of all member venues,
							// each re-projected. For example, members at x 100, 120 and 140 give x
							// 120.
							float total = nearest.venues.size() + item.venues.size();
							// Clearing `key` makes the merged cluster drop whatever key it held
							// before the merge.
							nearest.key = null;
							nearest.venues.addAll(item.venues);
							float sumX = 0.0f;
							float sumY = 0.0f;
							for (int c = 0; c < nearest.venues.size(); c++) {
								Venue member = nearest.venues.get(c);
								Point memberPoint = projection.toScreenLocation(new LatLng(member.latitude, member.longitude));
								sumX += memberPoint.x;
								sumY += memberPoint.y;
							}
							nearest.point = new Point((int) (sumX / total), (int) (sumY / total));
							nearest.location = projection.fromScreenLocation(nearest.point);
							// The merged cluster is taken out of the list and becomes the item, so
							// it is re-inserted only once no further merge applies.
							newClusters.remove(nearest);
							item = nearest;
							found = true;
						}
					}
					newClusters.add(item);
				}
			}
		}

		LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

		// Markers are updated only if the camera has not moved while clustering; a camera that did
		// move ends in another idle event and another refresh.
		if (sameBounds(visibleBounds, startBounds)) {
			// Every existing cluster is first marked unwanted; matches found below set `keep` back
			// to true, and the rest lose their markers at the end.
			for (int i = 0; i < clusters.size(); i++) {
				clusters.get(i).keep = false;
			}

			// The inner icon area is 57/70 of the marker width, centred. For example, width 70
			// gives an icon size of 57 and an offset of 6, so `dst` spans 6..64.
			final int iconSize = (int) ((markerBitmap.getWidth() * 57.0) / 70.0);
			final int offset = (markerBitmap.getWidth() - iconSize) / 2;
			final Rect dst = new Rect(offset, offset, markerBitmap.getWidth() - offset, markerBitmap.getWidth() - offset);
			final int colorBackground = ContextCompat.getColor(activity, R.color.systemBackground);
			final int colorLabel = ContextCompat.getColor(activity, R.color.labelColor);

			activity.runOnUiThread(() -> {
                synchronized (lock) {
                    LatLngBounds currentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                    for (int i = 0; i < newClusters.size() && sameBounds(currentBounds, startBounds); i++) {
                        currentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                        ItemSet group = newClusters.get(i);
                        // A new cluster that `indexOf` finds equal to an existing one keeps the
                        // existing marker, and only its screen point is updated.
                        int idx = clusters.indexOf(group);
                        if (idx != -1) {
                            ItemSet existing = clusters.get(idx);
                            existing.keep = true;
                            existing.point = group.point;
                        } else {
                            // Find if the marker is available

                            Bitmap icon = null;
                            // A single venue with a cover image uses that image as its marker;
                            // every other cluster gets a drawn icon.
                            if (group.venues.size() == 1 && group.venues.get(0).coverImage != null) {
                                icon = group.venues.get(0).coverImage;
                            }
                            if (icon == null) {
                                icon = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), markerBitmap.getConfig());
                                Canvas canvas = new Canvas(icon);
                                canvas.drawARGB(0, 0, 0, 0);

                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setColor(colorBackground);

                                // A background-coloured disc is drawn first. The SRC_ATOP logo
                                // below paints only where this disc already has pixels, which
                                // clips the logo to the circle.
                                canvas.drawCircle(icon.getWidth() / 2f, icon.getWidth() / 2f, iconSize / 2f, paint);

                                if (group.venues.size() == 1) {
                                    Bitmap logo = group.venues.get(0).logo;
                                    Rect src = new Rect(0, 0, logo.getWidth(), logo.getHeight());
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                                    canvas.drawBitmap(group.venues.get(0).logo, src, dst, paint);
                                    paint.setXfermode(null);
                                    // The tinted marker frame is drawn last, over the clipped
                                    // logo.
                                    canvas.drawBitmap(markerBitmap, new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), paint);
                                } else {
                                    paint.setXfermode(null);
                                    canvas.drawBitmap(markerBitmap, new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), paint);

                                    // Create the text
                                    paint.setTextSize((int) (searchField.getTextSize() * 0.6));
                                    paint.setColor(colorLabel);
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                    paint.setTextAlign(Paint.Align.CENTER);
                                    paint.setTypeface(searchTypeface);
                                    // The baseline is shifted so the text is centred on the disc.
                                    // With ascent -20 and descent 5, y is the centre plus 7.5.
                                    canvas.drawText(String.valueOf(group.venues.size()), icon.getWidth() / 2f, (icon.getWidth() / 2f) - ((paint.descent() + paint.ascent()) / 2), paint);
                                }
                            }
                            group.keep = true;
                            clusters.add(group);
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(group.location);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                            // Anchor (0.5, 1) puts the icon's bottom centre at the cluster
                            // location.
                            markerOptions.anchor(0.5f, 1);
                            group.marker = googleMap.addMarker(markerOptions);
                            // The tag lets the marker click handler find the cluster behind a
                            // tapped marker.
                            group.marker.setTag(group);
                        }
                    }
                }
                LatLngBounds currentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                // Clusters not re-marked by this refresh lose their markers. The walk runs
                // backwards so that removing by index does not skip entries, and it stops if the
                // camera has moved.
                for (int i = clusters.size() - 1; sameBounds(currentBounds, startBounds) && i >= 0; i--) {
                    if (!clusters.get(i).keep) {
                        clusters.get(i).marker.remove();
                        clusters.remove(i);
                    }
                }
            });
		}
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		// Reset so that a recreated view sizes the map padding again; cleared clusters hold
		// markers of the destroyed map.
		paddingApplied = false;
		clusters.clear();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The activity toolbar is hidden while this map screen is visible and shown again in
		// `onStop`.
		activity.setToolbarShown(false);
		if (mapView != null) {
			mapView.onStart();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		activity.setToolbarShown(true);
		if (mapView != null) {
			mapView.onStop();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// `onMapReady` may be called again from the load-error alert below, which registers its
		// listeners again and retries the shop load.
		SharedPreferences prefs = activity.getSharedPreferences("map", Context.MODE_PRIVATE);
		this.googleMap = map;

		final View searchBar = rootView.findViewById(R.id.searchbar);
		ViewTreeObserver vto = searchBar.getViewTreeObserver();
        // The padding waits for the search bar's first layout pass, because its measured height is
        // zero before then. Once applied, the listener removes itself and restores the saved
        // camera.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (searchBar.getMeasuredHeight() > 0 && mapView != null && !paddingApplied) {
                        // Top padding is the search bar's parent top margin, plus the bar's
                        // height, plus one marker height. This keeps the camera centre and fitted
                        // bounds below the bar, with room for markers anchored at their bottom.
                        googleMap.setPadding(0, ((FrameLayout.LayoutParams) ((View) searchBar.getParent()).getLayoutParams()).topMargin + searchBar.getMeasuredHeight() + markerBitmap.getHeight(), 0, 0);
                    paddingApplied = true;
                    ViewTreeObserver obs = searchBar.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);

                    if (prefs.contains("latitude") && prefs.contains("longitude") && prefs.contains("zoom")) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(prefs.getFloat("latitude", 0), prefs.getFloat("longitude", 0)), prefs.getFloat("zoom", 5)));
                    }
                } else if (mapView != null && paddingApplied) {
                    ViewTreeObserver obs = searchBar.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

		this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style));

        // Each time the camera stops moving, the clusters are rebuilt for the new view.
        googleMap.setOnCameraIdleListener(() -> {
            refreshClusters();
        });
        googleMap.setOnMarkerClickListener(marker -> {
            boolean consumed = false;

            ItemSet group = (ItemSet) marker.getTag();
            if (group != null) {
                consumed = true;

                if (group.venues.size() == 1) {
                    Venue venue = group.venues.get(0);

                    // Only venues with delivery or take-away can be opened from the map. The
                    // session URI is built from the venue's qrid as a query string, and the order
                    // is marked tableless.
                    if (venue.optionDelivery || venue.optionTakeAway) {
                        OrderManager.getInstance().isTableless = true;
                        OrderManager.getInstance().sessionUri =
                                Uri.parse("?" + venue.qrid);

                        activity.pushFragment(new MenuScanFragment());
                    } else {
                        activity.showAlertRes(R.string.order_error_scanCode);
                    }
                } else {
                    // Too close too zoom, expand the group into a circle
                    if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
                        Bitmap icon = null;
                        final int iconSize = (int) ((markerBitmap.getWidth() * 57.0) / 70.0);
                        final int offset = (markerBitmap.getWidth() - iconSize) / 2;
                        final Rect iconRect = new Rect(offset, offset, markerBitmap.getWidth() - offset, markerBitmap.getWidth() - offset);
                        final int colorBackground = ContextCompat.getColor(activity, R.color.systemBackground);
                        final int colorLabel = ContextCompat.getColor(activity, R.color.labelColor);
                        float density = getResources().getDisplayMetrics().density;
                        // Venues are placed 50 dp from the centre (100 px at density 2). The angle
                        // step is 2π divided by the venue count, but never more than the fixed
                        // cap, so small groups fill only part of the circle.
                        double radius = (50 * density);
                        double step = Math.min(0.8975979010256552, Math.PI * 2d / group.venues.size());
                        Projection proj = googleMap.getProjection();
                        double angle = -1.0471975511965976;
                        for (int i = 0; i < group.venues.size(); i++) {
                            icon = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), markerBitmap.getConfig());
                            Canvas canvas = new Canvas(icon);
                            canvas.drawARGB(0, 0, 0, 0);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setColor(colorBackground);

                            canvas.drawCircle(icon.getWidth() / 2f, icon.getWidth() / 2f, iconSize / 2f, paint);

                            Bitmap logo = group.venues.get(i).logo;
                            Rect logoRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                            canvas.drawBitmap(group.venues.get(i).logo, logoRect, iconRect, paint);
                            paint.setXfermode(null);
                            canvas.drawBitmap(markerBitmap, new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight()), paint);

                            ItemSet item = new ItemSet();
                            item.keep = true;
                            item.venues = new ArrayList<>();
                            item.venues.add(group.venues.get(i));
                            // Each spread-out venue gets a screen point on the circle, which is
                            // projected back to a map location. It is added to `clusters` with
                            // `keep` set, and the next camera-idle refresh re-clusters it.
                            item.point = new Point((int) (group.point.x + Math.cos(angle) * radius), (int) (group.point.y + Math.sin(angle) * radius));
                            item.location = proj.fromScreenLocation(item.point);
                            clusters.add(item);
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(item.location);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                            markerOptions.anchor(0.5f, 1);
                            item.marker = googleMap.addMarker(markerOptions);
                            item.marker.setTag(item);
                            angle += step;
                        }

                        // The group's own marker and entry are removed, leaving only the
                        // spread-out venues.
                        group.marker.remove();
                        clusters.remove(group);

                        consumed = true;
                    } else {
                        // Zoom to fit
                        zoomHistory.add(new Pair2<>(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom));
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Venue v : group.venues) {
                            builder.include(new LatLng(v.latitude, v.longitude));
                        }
                        LatLngBounds aBounds = builder.build();

                        // The camera fits the group's venues with 50 dp padding. The move ends in
                        // a camera-idle event, which re-clusters at the closer zoom.
                        int padding = (int) (50 * getResources().getDisplayMetrics().density);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(aBounds, padding));
                    }
                }
            }

            return consumed;
        });

		// Covers the case where the search bar was already laid out before the map was ready:
		// padding and camera restore happen here, and the layout listener above then just
		// unregisters.
		if (prefs.contains("latitude") && prefs.contains("longitude") && prefs.contains("zoom") && searchBar.getMeasuredHeight() > 0 && mapView != null && !paddingApplied) {
			googleMap.setPadding(0, ((FrameLayout.LayoutParams) ((View) searchBar.getParent()).getLayoutParams()).topMargin + searchBar.getMeasuredHeight() + markerBitmap.getHeight(), 0, 0);
			paddingApplied = true;
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(prefs.getFloat("latitude", 0), prefs.getFloat("longitude", 0)), prefs.getFloat("zoom", 5)));
		}

		// Shops are fetched only when the shared list is empty; otherwise the cached list is
		// reused below.
		if (OrderManager.getInstance().shops == null || OrderManager.getInstance().shops.size() == 0) {
			loadingView.show();
			// The load callback may run off the main thread, so all view and map work is posted
			// with `runOnUiThread`.
			OrderManager.getInstance().loadConsumerShops(activity, false, null, 0, (error, loadedVenues) -> {
                activity.runOnUiThread(() -> {
                    loadingView.hide();

                    if (error == null && loadedVenues != null) {
                        OrderManager.getInstance().shops = loadedVenues;
                        venues.addAll(OrderManager.getInstance().shops);
                        // A saved camera is already in place, so the loaded venues are clustered
                        // right away.
                        if (prefs.contains("latitude") || prefs.contains("longitude")) {
                            refreshClusters();
                        } else {
                            // With no saved camera, the map is fitted to the project's corner
                            // bounds with 10 dp padding, after the top padding is applied if still
                            // needed. The resulting camera-idle event triggers the first
                            // clustering.
                            if (OrderManager.getInstance().project != null) {
                                if (searchBar.getMeasuredHeight() > 0 && mapView != null && !paddingApplied) {
                                    googleMap.setPadding(0, ((FrameLayout.LayoutParams) ((View) searchBar.getParent()).getLayoutParams()).topMargin + searchBar.getMeasuredHeight() + markerBitmap.getHeight(), 0, 0);
                                    paddingApplied = true;
                                }

                                // Zoom to bounds
                                Bounds bounds = OrderManager.getInstance().project;
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(new LatLng(bounds.swLat, bounds.swLon));
                                builder.include(new LatLng(bounds.neLat, bounds.neLon));
                                LatLngBounds aBounds = builder.build();
                                int padding = (int) (10 * getResources().getDisplayMetrics().density);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(aBounds, padding));
                            } else {
                                refreshClusters();
                            }
                        }
                    } else {
                        // On failure the error is shown, and dismissing it runs `onMapReady` again
                        // to retry.
                        activity.showAlertWithListener(error, (dialog, which) -> {
                            onMapReady(MapFragment.this.googleMap);
                        });
                    }
                });
            });
		}
		else {
			// Venues are filled from the shared list only when empty, so a search result kept in
			// `venues` is not overwritten.
			if (venues.isEmpty()) {
				venues.addAll(OrderManager.getInstance().shops);
			}
			// Refreshing is deferred until the padding is applied; before that, the restored
			// camera's idle event takes care of it.
			if (paddingApplied) {
				refreshClusters();
			}
		}
	}

	public void search() {
        activity.hideKeyboard();
        if (searchField.hasFocus()) {
            searchField.clearFocus();
        }
        // Hyphens count as spaces and the query is lowercased. For example, "Pizza-Bar" becomes
        // the words "pizza" and "bar".
        String search = searchField.getText().toString().replace("-", " ").toLowerCase();
        String subSearches[] = search.split(" ");

        // While the venues are still loading there is nothing to search yet.
        if (OrderManager.getInstance().shops == null) {
            return;
        }
        ArrayList<Venue> venues = new ArrayList<Venue>();

        for (Venue venue : OrderManager.getInstance().shops) {
            boolean matches = true;

            // A venue matches only if every non-empty word occurs in its title, subtitle or
            // address. Empty words from repeated spaces are skipped, so an empty query matches all
            // shops.
            for (int s = 0; s < subSearches.length; s++) {
                if (!subSearches[s].isEmpty()) {
                    boolean wordMatches = venue.title.toLowerCase().indexOf(subSearches[s]) != -1 ||
                            venue.subtitle.toLowerCase().indexOf(subSearches[s]) != -1 ||
                            venue.address.toLowerCase().indexOf(subSearches[s]) != -1;

                    if (!matches || !wordMatches) {
                        matches = false;
                    } else {
                        matches = true;
                    }
                }
            }
            if (matches) {
                venues.add(venue);
            }
        }
        // Matches are ordered by lowercased title, with subtitle as the tie-breaker.
        Collections.sort(venues, (o1, o2) -> {
            int i = o1.title.toLowerCase().compareTo(o2.title.toLowerCase());
            if (i == 0) {
                i = o1.subtitle.toLowerCase().compareTo(o2.subtitle.toLowerCase());
            }
            return i;
        });
        this.venues.clear();
        this.venues.addAll(venues);

        if (this.venues.size() > 0) {
            // Clicking zoom-out pops the latest saved camera if there is one; otherwise it fits
            // the camera to the new results, and the idle event re-clusters them.
            rootView.findViewById(R.id.zoom_out).performClick();
        } else {
            activity.showAlertResWithListener(R.string.map_emptySearch, (dialog, which) -> {
                searchField.requestFocus();
            });
            // With no matches the list is now empty, so this refresh clears the markers;
            // dismissing the alert puts focus back in the search field.
            refreshClusters();
        }
    }
}
