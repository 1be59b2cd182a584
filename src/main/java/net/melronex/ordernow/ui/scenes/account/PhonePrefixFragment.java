/*
 * Shows a searchable list of country dialing codes from OrderManager.countryCodes and passes the
 * chosen row to a PrefixListener. The search listener set in the constructor rebuilds two parallel
 * lists: the prefix and name pairs to display, and each pair's index into countryCodes.
 * PrefixAdapter renders the pairs, and the click handler maps a row back through those indexes.
 * Rows appear only after onTextChanged has run once onCreateView has created the adapter, because
 * the filter does nothing while the adapter is null.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_taurus.R;

public class PhonePrefixFragment extends BaseFragment {

	//////////////////////////////////////
	/// Sub Types
	//////////////////////////////////////

	public interface PrefixListener {
		/**
		 * Receives the whole countryCodes row, so the caller also gets index 0, which the search
		 * matches on but the list never shows.
		 */
		void onPrefixSelected(String[] country);
	}

	//////////////////////////////////////
	/// Variables
	//////////////////////////////////////

	private PrefixListener                 prefixListener;
	private PrefixAdapter                  prefixAdapter;
	/**
	 * Parallel to matchIndexes: row i shows entries[i] (index 1 as prefix, index 2 as name) and
	 * came from countryCodes[matchIndexes[i]]; both lists are cleared and refilled together.
	 */
	private ArrayList<Pair<String,String>> entries      = new ArrayList<>();
	private ArrayList<Integer>             matchIndexes = new ArrayList<>();
	/**
	 * When false, each row hides its prefix and shows only the name.
	 */
	private boolean                        showPrefixes;

	//////////////////////////////////////
	/// Methods
	//////////////////////////////////////

	public PhonePrefixFragment() {
		this(null);
	}

	public PhonePrefixFragment( PrefixListener listener ) {
		this(listener, true);
	}

	public PhonePrefixFragment(PrefixListener listener, boolean showPrefixes) {

		// save variables
		this.prefixListener = listener;
		this.showPrefixes = showPrefixes;

		// init listener
		this.listener = new BaseFragment.TextInputListener() {
			@Override public boolean setUpSearchField(EditText editText) {
				return true;
			}
			@Override public void onSearchSubmitted(String text) {}
			@Override public void onTextChanged(String text) {

				// update entries with matching prefixes or countries depending on text
				if ( PhonePrefixFragment.this.prefixAdapter != null ) {
					entries.clear();
					matchIndexes.clear();
					// Each space becomes a gap that may hold any text, so the words must appear in
					// order: "united k" becomes .*\Qunited\E.*\Qk\E.* and matches "united
					// kingdom". A null text leaves regex null and lets every country through.
					String regex = text == null ? null : ".*" + Pattern.quote(text.toLowerCase()).replace(" ", "\\E.*\\Q") + ".*";
					int    index = 0;
					for ( String[] country : OrderManager.getInstance().countryCodes ) {
						// A row matches when its lowercased index 0, prefix or name fits the
						// pattern.
						if ( text == null || country[0].toLowerCase().matches( regex ) || country[1].toLowerCase().matches( regex ) || country[2].toLowerCase().matches( regex ) ) {
							entries.add( new Pair<>(country[1], country[2]));
							matchIndexes.add( index );
						}
						// index counts every country, not just the matches, so matchIndexes holds
						// positions in the full array.
						index++;
					}
					prefixAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	//////////////////////////////////////
	/// From BaseFragment
	//////////////////////////////////////

	@Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// init fragment
		title = activity.getString(R.string.account_register_phonePrefix);
		activity.setTitle(title);

		View view = inflater.inflate(R.layout.fragment_account_phone_prefix, container, false);

		// set up prefix list
		CustomRecyclerView prefixList = view.findViewById(R.id.list);
		prefixList.setLayoutManager( new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) );
		prefixAdapter = new PrefixAdapter();
		prefixList.setAdapter( prefixAdapter );

		// handle clicks
		prefixList.setOnItemClickListener( (v, position) -> {
			// Only view type 0 rows are countries; the position is looked up in matchIndexes to
			// pass on the original countryCodes row.
			if ( prefixAdapter.getItemViewType( position ) == 0 ) {
				activity.hideKeyboard();
				prefixListener.onPrefixSelected( OrderManager.getInstance().countryCodes[matchIndexes.get( position )] );
			}
		});

		// enable search
		activity.setSearchHint(getString(R.string.account_register_phonePrefix_search));

		// preset search with the country of the current dialing code
		String prefix = OrderManager.getInstance().dialingCode;
		if ( prefix != null && !prefix.isEmpty() ) {
			for ( String[] country : OrderManager.getInstance().countryCodes ) {
				// Exact string match; the break keeps the first country listed when several share
				// a dialing code.
				if ( country[1].compareTo( prefix ) == 0 ) {
					activity.setSearchText( country[2] );
					break;
				}
			}
		}

		return view;
	}

	@Override public void onResume() {
		super.onResume();
		activity.hideKeyboard();
	}

	//////////////////////////////////////
	/// Adapter
	//////////////////////////////////////

	public class PrefixAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.SimpleViewHolder> {

		private LayoutInflater inflater;

		public PrefixAdapter() {
			this.inflater = LayoutInflater.from( getContext() );
		}

		@Override public void onBindViewHolder(CustomRecyclerView.SimpleViewHolder holder, int position) {
			if ( getItemViewType( position ) == 0 ) {
				// entries is read at the adapter position itself, so country rows are expected at
				// positions equal to their list index.
				Pair<String,String> pair = entries.get( position );
				// show prefix
				holder.itemView.findViewById( R.id.country_prefix ).setVisibility(showPrefixes ? View.VISIBLE : View.GONE );
				((TextView)holder.itemView.findViewById( R.id.country_prefix )).setText( pair.first );
				// show country name
				((TextView)holder.itemView.findViewById( R.id.country_name )).setText( pair.second );
			}
		}

		@Override public CustomRecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CustomRecyclerView.SimpleViewHolder holder = super.onCreateViewHolder( parent, viewType);
			// The base adapter builds the holder for other view types; type 0 gets the country row
			// layout instead.
			if ( viewType == 0 ) {
				holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate( R.layout.view_phone_prefix_list_item, parent, false));
			}
			return holder;
		}

		@Override public int getItemCount() {
			// Items counted by the base adapter plus one row per filtered country.
			return super.getItemCount() + entries.size();
		}
	}
}
