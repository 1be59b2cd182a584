/*
 * Edits one address that arrives as JSON in the "address" intent extra and returns the edited
 * address as JSON on a successful save. onCreate parses it into originalAddress, copies it into
 * editedAddress and fills the inputs. Each later edit updates editedAddress, recomputes
 * addressChanged and schedules a one-second debounced geocode that moves the map. The country
 * comes from CountriesActivity through onActivityResult. onSubmitClick rereads every field and
 * geocodes with a callback, which may first ask the user to accept the geocoder's version of the
 * address. It then saves through OrderManager and finishes with RESULT_OK.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.model.ConsumerAddress;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_taurus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAddressActivity extends BaseActivity implements TextWatcher {
    /**
     * Request code that lets onActivityResult recognise the answer from CountriesActivity.
     */
    static private final int countryRequestCode = 433;

    private LoadingView loadingView;

    private EditText nameInput;
    private EditText addressInput;
    private EditText zipCodeInput;
    private EditText cityInput;
    private EditText provinceInput;
    private EditText countryInput;
    private EditText notesInput;

    /**
     * Entry from OrderManager countryCodes: index 0 is the code stored in the address, and index 2
     * is the text shown in the country field.
     */
    private String[] selectedCountry;

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * Baseline for change detection. Geocoded coordinates are copied into it only when the street
     * matches or the user accepts the suggestion, so accepted coordinates stop counting as a
     * change.
     */
    private ConsumerAddress originalAddress;
    /**
     * Copy of originalAddress, made in onCreate by a JSON round trip, so edits never touch the
     * baseline.
     */
    private ConsumerAddress editedAddress;

    /**
     * Incremented on every text edit; a delayed geocode runs only if no later edit has moved it
     * on.
     */
    private int changeCounter;
    /**
     * Result of the last checkAddressChanged call; onCancelClick uses it to decide whether to ask
     * before discarding.
     */
    private boolean addressChanged;

    @Override
    public void afterTextChanged(Editable s) {
        // Finds the edited field by comparing the Editable's reference with each input's own
        // Editable. The country input is not watched, so it never reaches this method.
        if(s == nameInput.getText())
            editedAddress.name = s.toString().trim();
        else if(s == addressInput.getText())
            editedAddress.address = s.toString().trim();
        else if(s == zipCodeInput.getText())
            editedAddress.zipCode = s.toString().trim();
        else if(s == cityInput.getText())
            editedAddress.city = s.toString().trim();
        else if(s == provinceInput.getText())
            editedAddress.province = s.toString().trim();
        else if(s == notesInput.getText())
            editedAddress.notes = s.toString().trim();

        this.checkAddressChanged();

        // Example: three quick keystrokes raise the counter to 3. The runnables captured with 1
        // and 2 find a mismatch and do nothing, so only one geocode runs, a second after the last
        // keystroke.
        int change = ++this.changeCounter;

        // Geocode only once the text has not changed for a second
        Handler h = new Handler();
        h.postDelayed(() -> {
            // Without a callback the lookup only recentres the map and shows no dialogs.
            if(change == this.changeCounter)
                this.geocodeAddress(null);
        },1000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void centerMapOnAddress()
    {
        // Zoom level 16 on the edited coordinates. googleMap must already be set, so callers check
        // it or call from the map-ready callback.
        this.googleMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                new LatLng(this.editedAddress.latitude,this.editedAddress.longitude),
                16
            )
        );
    }

    /**
     * Synchronized because the geocoding thread writes the same coordinates under this lock; the
     * temporary truncation below must not interleave with those writes.
     */
    public synchronized void checkAddressChanged()
    {
        double originalLatitude = this.originalAddress.latitude;
        double originalLongitude = this.originalAddress.longitude;
        double editedLatitude = this.editedAddress.latitude;
        double editedLongitude = this.editedAddress.longitude;

        // Compare with coordinates truncated, then restore the exact values
        this.originalAddress.latitude = Math.floor(this.originalAddress.latitude * 10000);
        // Scaling by 10000 and flooring ignores differences below 0.0001 degree: 45.46421 and
        // 45.46429 both become 454642.0 and compare equal.
        this.originalAddress.longitude = Math.floor(this.originalAddress.longitude * 10000);
        this.editedAddress.latitude = Math.floor(this.editedAddress.latitude * 10000);
        this.editedAddress.longitude = Math.floor(this.editedAddress.longitude * 10000);

        // Compares the two toJson strings, so every field that toJson writes takes part in the
        // comparison.
        this.addressChanged = this.originalAddress.toJson().toString().compareTo(this.editedAddress.toJson().toString()) != 0;

        this.originalAddress.latitude = originalLatitude;
        this.originalAddress.longitude = originalLongitude;
        this.editedAddress.latitude = editedLatitude;
        this.editedAddress.longitude = editedLongitude;
    }

    public void geocodeAddress(OrderManager.ResultCallback<Boolean> callback)
    {
        // Street and city must both be non-empty; otherwise nothing runs and the callback is never
        // invoked.
        if(this.editedAddress.address != null && !this.editedAddress.address.isEmpty() && this.editedAddress.city != null && !this.editedAddress.city.isEmpty())
        {
            // Builds a single query such as "street, city zip, province, country" from the edited
            // fields.
            String address = String.format(
                Locale.getDefault(),
                "%s, %s %s, %s, %s",
                this.editedAddress.address,
                this.editedAddress.city,
                this.editedAddress.zipCode,
                this.editedAddress.province,
                this.editedAddress.getCountryName()
            );

            // The Geocoder lookup blocks, so it runs on a new thread, and each UI step is posted
            // back with runOnUiThread.
            Thread thread = new Thread(() -> {
                Geocoder geocoder = new Geocoder(this);
                Address location;
                List<Address> addresses;
                Runnable task;

                try
                {
                    // Asks for at most one match and uses only the first.
                    addresses = geocoder.getFromLocationName(address,1);

                    if (addresses != null && addresses.size() > 0 && (location = addresses.get(0)) != null)
                    {
                        synchronized(this)
                        {
                            this.editedAddress.latitude = location.getLatitude();
                            this.editedAddress.longitude = location.getLongitude();
                        }

                        // The map, once loaded, centres itself on the found position.
                        this.runOnUiThread(() -> { if(this.googleMap != null) this.centerMapOnAddress(); });

                        // The debounced typing path passes no callback and ends here after moving
                        // the map.
                        if(callback == null) return;

                        // Every whitespace-separated word of the typed street must appear,
                        // case-insensitively, in the geocoded "street plus number" text. When the
                        // result has no thoroughfare that text is empty, so any non-empty word
                        // fails.
                        boolean streetMatches = true;

                        for(String keyword : this.editedAddress.address.toLowerCase().split("\\s"))
                        {
                            String result = "";

                            if(location.getSubThoroughfare() != null)
                                result = this.getString(R.string.profile_address_street, location.getThoroughfare(), location.getSubThoroughfare());
                            else if(location.getThoroughfare() != null)
                                result = location.getThoroughfare();

                            if(!result.toLowerCase().contains(keyword))
                            {
                                streetMatches = false;
                                break;
                            }
                        }

                        // Exact match means the street check passed and city, postal code and
                        // country code all equal the geocoded values, ignoring case. The user is
                        // not asked, and the callback receives true.
                        if(streetMatches && this.editedAddress.city != null && location.getLocality() != null && this.editedAddress.city.toLowerCase().compareTo(location.getLocality().toLowerCase()) == 0 && this.editedAddress.zipCode != null && location.getPostalCode() != null && this.editedAddress.zipCode.toLowerCase().compareTo(location.getPostalCode().toLowerCase()) == 0 && this.editedAddress.country != null && location.getCountryCode() != null && this.editedAddress.country.toLowerCase().compareTo(location.getCountryCode().toLowerCase()) == 0)
                        {
                            synchronized(this)
                            {
                                // Accepts the geocoded coordinates into the baseline so they no
                                // longer count as an unsaved change.
                                this.originalAddress.latitude = this.editedAddress.latitude;
                                this.originalAddress.longitude = this.editedAddress.longitude;
                            }
                            task = () -> callback.onResult(null, true);
                        }
                        else if(location.getThoroughfare() != null && location.getLocality() != null && location.getPostalCode() != null && location.getCountryCode() != null)
                        {
                            // The result differs but is complete, so the geocoded street (with its
                            // number when present) is offered to the user for confirmation.
                            String result;

                            if(location.getSubThoroughfare() != null)
                                result = this.getString(R.string.profile_address_street, location.getThoroughfare(), location.getSubThoroughfare());
                            else
                                result = location.getThoroughfare();

                            // Copy the lambda below can capture, because result is assigned in two
                            // branches.
                            String finalResult = result;

                            String message = this.getString(
                                R.string.profile_myAddresses_confirm,
                                result,
                                location.getLocality(),
                                location.getPostalCode(),
                                location.getCountryName()
                            );

                            // Confirming replaces the typed street, city, zip code and country
                            // with the geocoded ones, storing the country code in lower case,
                            // before continuing. Cancelling only hides the loading view, so the
                            // user stays on the form.
                            task = () -> showConfirmDialog(message, R.string.label_submit, (dialog, index) -> {
                                this.editedAddress.address = finalResult;
                                this.editedAddress.city = location.getLocality();
                                this.editedAddress.zipCode = location.getPostalCode();
                                this.editedAddress.country = location.getCountryCode().toLowerCase();

                                this.originalAddress.latitude = this.editedAddress.latitude;
                                this.originalAddress.longitude = this.editedAddress.longitude;

                                callback.onResult(null, true);
                            }, R.string.label_cancel, (dialog, index) -> this.loadingView.hide());
                        }
                        else
                            task = () -> this.showAlertResWithListener(R.string.profile_myAddresses_geocodeFailed, (dialog, index) -> this.loadingView.hide());
                    }
                    else if(callback == null)
                        return;
                    else
                        task = () -> this.showAlertResWithListener(R.string.profile_myAddresses_geocodeFailed, (dialog, index) -> loadingView.hide());

                    // Every branch except the early returns assigns task, so exactly one UI action
                    // follows each lookup that has a callback.
                    this.runOnUiThread(task);
                }
                catch(IOException error)
                {
                    // On a lookup IOException the error is only logged when no callback is given.
                    // With a callback its message is shown and the loading view is hidden, but the
                    // callback is not called.
                    Log.e(AccountAddressActivity.class.getName(), "Unable to geocode location: " + error.toString(), error);
                    if(callback != null) this.runOnUiThread(() -> this.showAlertWithListener(error.getLocalizedMessage(), (dialog, index) -> this.loadingView.hide()));
                }
            });

            // Returns at once; any callback runs later on the UI thread.
            thread.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns a country code, which is matched case-insensitively against index 0
        // of each countryCodes entry.
        if(requestCode == countryRequestCode && resultCode == RESULT_OK && data != null && data.hasExtra("country"))
        {
            String countryName = data.getStringExtra("country");

            for(String[] country : OrderManager.getInstance().countryCodes)
                if(country[0].toLowerCase().compareTo(countryName.toLowerCase()) == 0)
                {
                    this.selectedCountry = country;
                    this.countryInput.setText(country[2]);

                    this.editedAddress.country = country[0];

                    // The country field has no text watcher, so the change state is recomputed
                    // here. No geocode is scheduled for a country change.
                    this.checkAddressChanged();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the cancel button.
        this.onCancelClick(null);
    }

    public void onCancelClick(View view)
    {
        // Asks before leaving when there are edits or when the address is new (empty uid). The
        // dialog's cancel button has no listener, so choosing it only closes the dialog.
        if(this.addressChanged || this.originalAddress.uid == null || this.originalAddress.uid.isEmpty())
        {
            this.showConfirmDialog(getString(R.string.profile_myAddresses_cancelConfirm), R.string.label_close, (dialog, index) -> {
                this.setResult(RESULT_CANCELED);
                this.finish();
                this.overridePendingTransition(R.anim.none, R.anim.slide_out);
            }, R.string.label_cancel, null);
        }
        else
        {
            this.setResult(RESULT_CANCELED);
            this.finish();
            this.overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_address);

        Intent intent = this.getIntent();

        // Without an "address" extra there is nothing to edit, so the screen closes immediately.
        if(intent != null && intent.hasExtra("address"))
        {
            try {
                // A JSONException or NullPointerException from here on is caught below, shown to
                // the user and followed by finish.
                this.originalAddress = ConsumerAddress.fromJson(new JSONObject(intent.getStringExtra("address")));

                FrameLayout mapHolder;
                LinearLayout.LayoutParams contentParams;

                this.loadingView = this.findViewById(R.id.address_loading);

                ImageView markerImage, closeImage;
                Drawable markerDrawable, closeDrawable;

                // A null from fromJson is treated like a missing extra.
                if(this.originalAddress != null)
                {
                    markerImage = this.findViewById(R.id.address_marker);
                    closeImage = this.findViewById(R.id.address_close);

                    mapHolder = this.findViewById(R.id.address_map_holder);
                    contentParams = (LinearLayout.LayoutParams)mapHolder.getLayoutParams();

                    markerDrawable = ContextCompat.getDrawable(this, R.drawable.icon_map_center);
                    // MULTIPLY tints the marker icon with the primary colour; the close icon below
                    // is darkened to black the same way.
                    markerDrawable.setColorFilter(ContextCompat.getColor(this,
                        R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    markerImage.setImageDrawable(markerDrawable);

                    closeDrawable = ContextCompat.getDrawable(this, R.drawable.icon_down);
                    closeDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                    closeImage.setImageDrawable(closeDrawable);

                    this.nameInput = this.findViewById(R.id.address_name);
                    this.addressInput = this.findViewById(R.id.address_address);
                    this.zipCodeInput = this.findViewById(R.id.address_zipCode);
                    this.cityInput = this.findViewById(R.id.address_city);
                    this.provinceInput = this.findViewById(R.id.address_province);
                    this.countryInput = this.findViewById(R.id.address_country);
                    this.notesInput = this.findViewById(R.id.address_notes);

                    this.nameInput.setText(originalAddress.name);
                    this.addressInput.setText(originalAddress.address);
                    this.zipCodeInput.setText(originalAddress.zipCode);
                    this.cityInput.setText(originalAddress.city);
                    this.provinceInput.setText(originalAddress.province);
                    this.countryInput.setText(originalAddress.getCountryName());
                    this.notesInput.setText(originalAddress.notes);

                    // The shown country text is replaced with the countryCodes display name, or
                    // cleared when no entry matches, so it agrees with what the picker returns.
                    this.selectedCountry = originalAddress.findCountryEntry();
                    if(this.selectedCountry != null) this.countryInput.setText(this.selectedCountry[2]);
                    else this.countryInput.setText("");

                    // Watchers are attached only after the fields are filled, so the initial
                    // setText calls do not run afterTextChanged. No text may change before
                    // editedAddress is created further down, or afterTextChanged would dereference
                    // null.
                    this.nameInput.addTextChangedListener(this);
                    this.addressInput.addTextChangedListener(this);
                    this.zipCodeInput.addTextChangedListener(this);
                    this.cityInput.addTextChangedListener(this);
                    this.provinceInput.addTextChangedListener(this);

                    // The country is picked from a list instead of being typed
                    this.countryInput.setOnFocusChangeListener((v, hasFocus) -> {
                        if(hasFocus)
                        {
                            Intent countriesIntent;

                            // Dropping focus at once means the field is never typed into, and the
                            // next tap gains focus again and reopens the picker.
                            this.countryInput.clearFocus();

                            countriesIntent = new Intent(this, CountriesActivity.class);
                            // Passes the current code so the picker opens already filtered to it.
                            if(this.selectedCountry != null) countriesIntent.putExtra("country", this.selectedCountry[0]);
                            this.startActivityForResult(countriesIntent, countryRequestCode);

                            this.overridePendingTransition(R.anim.none, R.anim.slide_in);
                        }
                    });

                    this.notesInput.addTextChangedListener(this);

                    // JSON round trip, so editedAddress shares no object with originalAddress.
                    this.editedAddress = ConsumerAddress.fromJson(originalAddress.toJson());

                    ViewGroup scrollView = this.findViewById(R.id.scrollView);

                    // This runs on every layout pass, but the null check limits map setup to the
                    // first pass, after the scroll view has a measured size.
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        if(this.mapFragment == null)
                        {
                            this.mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);

                            FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams)this.findViewById(R.id.map).getLayoutParams();

                            // The height is the smaller of 30% of the scroll view height and 9/16
                            // of the smaller of its width and 500dp. Example: density 2, width
                            // 1080, height 1800 gives min(540, 1000 / 16 * 9 = 562.5) = 540.
                            mapParams.height = (int)Math.min(scrollView.getMeasuredHeight() * 0.3, Math.min(scrollView.getMeasuredWidth(), (this.getResources().getDisplayMetrics().density * 500)) / 16 * 9);

                            this.mapFragment.getMapAsync(map -> {
                                this.googleMap = map;

                                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

                                map.getUiSettings().setMyLocationButtonEnabled(false);
                                map.getUiSettings().setMapToolbarEnabled(false);

                                // A new address still at (0, 0) leaves the camera where it is. A
                                // saved address is centred even at (0, 0).
                                if((this.editedAddress.latitude == 0 && this.editedAddress.longitude == 0) && (this.originalAddress.uid == null || this.originalAddress.uid.isEmpty()))
                                    return;

                                this.centerMapOnAddress();
                            });
                        }
                    });
                }
                else
                {
                    this.finish();
                    this.overridePendingTransition(R.anim.none, R.anim.slide_out);
                }
            }
            catch (JSONException | NullPointerException error)
            {
                Log.e(AccountAddressActivity.class.getName(), error.getLocalizedMessage(), error);

                this.showAlertWithListener(error.getLocalizedMessage(), (dialog, index) -> {
                    this.finish();
                    this.overridePendingTransition(R.anim.none, R.anim.slide_out);
                });
            }
        }
        else
        {
            this.finish();
            this.overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onSubmitClick(View view)
    {
        // Rereads every input instead of trusting the watcher, and takes the country from
        // selectedCountry as a lower-case code or "".
        this.editedAddress.name = this.nameInput.getText().toString().trim();
        this.editedAddress.address = this.addressInput.getText().toString().trim();
        this.editedAddress.zipCode = this.zipCodeInput.getText().toString().trim();
        this.editedAddress.city = this.cityInput.getText().toString().trim();
        this.editedAddress.province = this.provinceInput.getText().toString().trim();
        this.editedAddress.country = (this.selectedCountry != null ? this.selectedCountry[0].toLowerCase() : "").trim();
        this.editedAddress.notes = this.notesInput.getText().toString().trim();

        // Name and notes are optional; the other five fields are required.
        if(this.editedAddress.address.isEmpty() || this.editedAddress.zipCode.isEmpty() || this.editedAddress.city.isEmpty() || this.editedAddress.province.isEmpty() || this.editedAddress.country.isEmpty())
            this.showAlertRes(R.string.error_fillForm);
        else
        {
            this.loadingView.showWithMessage(R.string.profile_myAddresses_checking);
            // The geocode callback runs on the UI thread, either from a posted task or from the
            // confirm dialog. It is only ever called with true, so its result is not checked.
            this.geocodeAddress((error, result) -> {
                this.loadingView.showWithMessage(R.string.profile_myAddresses_submitting);

                // The save callback is wrapped in runOnUiThread before it touches views.
                OrderManager.getInstance().saveAddress(this, this.editedAddress, (saveError, saved) -> this.runOnUiThread(() -> {
                    this.loadingView.hide();

                    // saved is checked for null before it is unboxed. On success the edited
                    // address goes back as JSON in the "address" extra.
                    if(saveError == null && saved != null && saved)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("address", this.editedAddress.toJson().toString());
                        this.setResult(RESULT_OK, intent);
                        this.finish();
                        this.overridePendingTransition(R.anim.none, R.anim.slide_out);
                    }
                    else
                        this.showAlert(saveError);
                }));
            });
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
