/*
 * Shows a searchable list of OrderManager countryCodes and returns the chosen entry's code (index
 * 0) in the "country" extra with RESULT_OK. onTextChanged rebuilds two parallel lists:
 * filteredCountries feeds the adapter rows, and filteredIndexes maps each row back to its
 * countryCodes position for the click handler. A "country" extra in the launch intent prefills the
 * search with that country's display name, so the list opens already filtered.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow_taurus.R;

public class CountriesActivity extends BaseActivity implements TextWatcher {
    private EditText searchInput;
    private Button searchCancelButton;
    private CountriesAdapter adapter;
    private CustomRecyclerView countriesList;

    /**
     * Parallel to filteredIndexes: the same position holds an entry's index-1 and index-2 strings
     * here and its countryCodes index there.
     */
    private ArrayList<Pair<String, String>> filteredCountries = new ArrayList<>();
    private ArrayList<Integer> filteredIndexes = new ArrayList<Integer>();

    /**
     * Assigned only here, so the prefix column in each row stays hidden.
     */
    private boolean showPrefix = false;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_out, R.anim.none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_countries);
        this.setupToolbar();

        CustomToolbar toolbar = this.findViewById(R.id.toolbar);
        if(toolbar != null && toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().setColorFilter(OrderManager.colorWarning, PorterDuff.Mode.SRC_ATOP);

        this.countriesList = this.findViewById(R.id.menu_countries_list);
        this.countriesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        this.adapter = new CountriesAdapter();
        this.countriesList.setAdapter(this.adapter);
        this.countriesList.setOnItemClickListener((view, position) -> {
            // Only country rows (view type 0) react; other view types are ignored.
            if(this.adapter.getItemViewType(position) == 0)
            {
                Intent intent;

                this.hideKeyboard();

                // The bounds checks keep a click on a stale position from indexing past either
                // list.
                if(position < this.filteredIndexes.size() && this.filteredIndexes.get(position) < OrderManager.getInstance().countryCodes.length)
                {
                    intent = new Intent();
                    intent.putExtra("country", OrderManager.getInstance().countryCodes[this.filteredIndexes.get(position)][0]);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                    this.overridePendingTransition(R.anim.slide_out, R.anim.none);
                }
            }
        });

        this.searchCancelButton = this.findViewById(R.id.title_searchCancel);
        this.searchInput = this.findViewById(R.id.title_search);
        this.searchInput.setHint(R.string.account_register_phonePrefix_search);
        this.searchInput.addTextChangedListener(this);
        // The search key hides the keyboard and consumes the event; other actions return false and
        // keep their default handling.
        this.searchInput.setOnEditorActionListener((textView, actionId, event) -> {
            boolean out = false;
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                this.hideKeyboard();
                out = true;
            }
            return out;
        });

        Intent intent = this.getIntent();

        if(intent.hasExtra("country"))
        {
            // The watcher is already attached, so setText below runs onTextChanged and filters the
            // list.
            String initCountry = intent.getStringExtra("country");

            for(String[] country : OrderManager.getInstance().countryCodes)
                if(country[0].toLowerCase().compareTo(initCountry.toLowerCase()) == 0)
                {
                    this.searchInput.setText(country[2]);
                    break;
                }
        }

        // With no prefill, onTextChanged has not run yet; calling it with null lists every
        // country.
        if(this.searchInput.getText().toString().isEmpty()) this.onTextChanged(null, 0, 0, 0);

        this.adapter.notifyDataSetChanged();

        Button cancelButton = this.findViewById(R.id.title_searchCancel);
        cancelButton.setOnClickListener(view -> {
            this.searchInput.setText("");
            this.hideKeyboard();
        });
    }

    /**
     * Clearing the text runs onTextChanged with an empty string, whose pattern matches everything,
     * so the full list returns.
     */
    public void onSearchCancel(View view)
    {
        this.hideKeyboard();
        this.searchInput.clearFocus();
        this.searchInput.setText("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.filteredCountries.clear();
        this.filteredIndexes.clear();

        // Search text is matched literally, spaces act as wildcards
        String withoutSpaces = s == null ? null : Pattern.quote(s.toString().toLowerCase()).replace(" ", "\\E.*\\Q");
        String filter = s == null ? null : ".*" + withoutSpaces + ".*";

        int i = 0;
        for(String[] country : OrderManager.getInstance().countryCodes)
        {
            if(s == null || country[0].toLowerCase().matches(filter) || country[1].toLowerCase().matches(filter) || country[2].toLowerCase().matches(filter))
            {
                this.filteredCountries.add(new Pair<>(country[1], country[2]));
                this.filteredIndexes.add(i);
            }
            i++;
        }

        // The cancel button is greyed out and disabled while the search is empty.
        if(s == null || s.toString().isEmpty())
        {
            this.searchCancelButton.setTextColor(ContextCompat.getColor(this, R.color.secondaryLabelColor));
            this.searchCancelButton.setEnabled(false);
        }
        else
        {
            this.searchCancelButton.setTextColor(OrderManager.colorBackground);
            this.searchCancelButton.setEnabled(true);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Rows of view type 0 come from filteredCountries; any other type is left to the base
     * header/footer adapter.
     */
    public class CountriesAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder>
    {
        private LayoutInflater inflater = LayoutInflater.from(CountriesActivity.this);

        @Override
        public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
            if(this.getItemViewType(position) == 0)
            {
                Pair<String,String> entry = CountriesActivity.this.filteredCountries.get(position);

                holder.itemView.findViewById(R.id.country_prefix).setVisibility(CountriesActivity.this.showPrefix ? View.VISIBLE : View.GONE);

                ((TextView)holder.itemView.findViewById(R.id.country_prefix)).setText(entry.first);
                ((TextView)holder.itemView.findViewById(R.id.country_name)).setText(entry.second);
            }
        }

        @Override
        public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.SimpleViewHolder out;

            // The base adapter builds holders for its own view types; type 0 gets the country row
            // layout instead.
            out = super.onCreateViewHolder(parent, viewType);

            if(viewType == 0)
            {
                out = new CustomRecyclerView.SimpleViewHolder(this.inflater.inflate(R.layout.view_phone_prefix_list_item, parent, false));
            }

            return out;
        }

        @Override
        public int getItemCount() {
            // The base count is added so the base adapter's own rows are counted.
            return super.getItemCount() + CountriesActivity.this.filteredCountries.size();
        }
    }
}
