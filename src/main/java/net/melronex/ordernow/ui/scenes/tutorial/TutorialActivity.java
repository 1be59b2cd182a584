/*
 * Runs a full-screen, swipeable onboarding sequence whose pages depend on
 * OrderManager.isTestBuild. A ViewPager adapter maps each position to a layout resource and gives
 * it to a new TutorialPageFragment through the "layout" argument. The fragment inflates that
 * layout and adjusts its images and texts for each page. On the name page, the fragment saves the
 * entered user name and calls the activity's onNavigationClick to advance. It also shares its
 * privacy tick button with the activity, so the tick state survives the page's view being rebuilt.
 */
package net.melronex.ordernow.ui.scenes.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.melronex.ordernow.api.OrderManager;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.scenes.TermsActivity;
import net.melronex.ordernow_taurus.R;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;

    private TutorialPagerAdapter adapter;

    /**
     * Tick button of the most recently built name page; each newly built name page copies this
     * button's selected state before replacing it. It stays null until that page exists, which
     * only happens in test builds.
     */
    private @Nullable
    Button privacyTickButton;

    /**
     * Left empty so the system back key does nothing; the tutorial ends only through onCloseClick
     * or onNavigationClick.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    /**
     * Finishes from any page. The transition override follows finish so the closing screen slides
     * out while the screen beneath gets R.anim.none.
     */
    public void onCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tutorial);

        // The primary colour is used in test builds or when the configured background colour
        // equals the primary colour; any other configuration gets a black backdrop.
        findViewById(R.id.tutorial_background).setBackgroundColor(OrderManager.isTestBuild || OrderManager.colorBackground == OrderManager.colorPrimary ? getResources().getColor(R.color.colorPrimary) : Color.BLACK);

        pager = findViewById(R.id.tutorial_pager);
        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Smoothly scrolls to the next page, or finishes when already on the last index, getCount() -
     * 1, which is 6 in test builds and 4 otherwise. The name page's button also calls this, so
     * saving a name moves on the same way.
     */
    public void onNavigationClick(View v) {
        if (pager.getCurrentItem() == adapter.getCount() - 1) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    //region PageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TutorialActivity.class.getName(), "onPageScrollStateChanged: " + state);
    }
    //endregion

    public class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Test builds show seven pages (0 to 6); other builds show five and skip layouts 01 and
            // 5.
            return (OrderManager.isTestBuild ? 5 + 2 : 5);
        }

        /**
         * Builds a new fragment on every call. Test builds map positions in order to layouts 0,
         * 01, 2, 3, 4, 5 and 6. Other builds skip layouts 01 and 5, so position 1 gets layout 2
         * and position 4 gets layout 6. getCount bounds the positions, so every requested position
         * matches a case.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            final TutorialPageFragment page = new TutorialPageFragment();
            final Bundle args = new Bundle();

            int layout = 0;

            if (OrderManager.isTestBuild) {
                switch (position) {
                    case 0:
                        layout = R.layout.fragment_tutorial_0;
                        break;
                    case 1:
                        layout = R.layout.fragment_tutorial_01;
                        break;
                    case 2:
                        layout = R.layout.fragment_tutorial_2;
                        break;
                    case 3:
                        layout = R.layout.fragment_tutorial_3;
                        break;
                    case 4:
                        layout = R.layout.fragment_tutorial_4;
                        break;
                    case 5:
                        layout = R.layout.fragment_tutorial_5;
                        break;
                    case 6:
                        layout = R.layout.fragment_tutorial_6;
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        layout = R.layout.fragment_tutorial_0;
                        break;
                    case 1:
                        layout = R.layout.fragment_tutorial_2;
                        break;
                    case 2:
                        layout = R.layout.fragment_tutorial_3;
                        break;
                    case 3:
                        layout = R.layout.fragment_tutorial_4;
                        break;
                    case 4:
                        layout = R.layout.fragment_tutorial_6;
                        break;
                }
            }

            // The layout id travels as a fragment argument, so it is still present when the
            // framework recreates the fragment.
            args.putInt("layout", layout);
            page.setArguments(args);

            return page;
        }
    }

    /**
     * Static, so the framework can recreate it without an outer instance. Its setup comes from the
     * "layout" argument plus casts of getActivity() to TutorialActivity or BaseActivity on the
     * name page.
     */
    public static class TutorialPageFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            int layout = getArguments().getInt("layout", R.layout.fragment_tutorial_0);
            final View rootView = inflater.inflate(layout, container, false);

            final ImageView image = rootView.findViewById(R.id.tutorial_image);
            // Only layouts that contain a tutorial_image view enter this block, so both the
            // first-page title and the whole name-page setup depend on that view being present.
            if (image != null) {
                if (layout == R.layout.fragment_tutorial_0) {
                    // Test builds show the logo drawable; other builds put the app name into the
                    // first page's title.
                    if (OrderManager.isTestBuild) {
                        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.logo));
                    } else {
                        ((TextView) rootView.findViewById(R.id.tutorial_0_title)).setText(getString(R.string.tutorial_0_title_custom, getString(R.string.app_name)));
                    }
                } else if (layout == R.layout.fragment_tutorial_01) {
                    image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big));

                    final Button button = rootView.findViewById(R.id.tutorial_button);
                    final EditText name = rootView.findViewById(R.id.tutorial_name);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

                            // Any non-empty text, spaces included, is stored through OrderManager
                            // and the pager advances. An empty field shows an alert and stays on
                            // the page. The keyboard is hidden first in both cases.
                            if (!name.getText().toString().isEmpty()){
                                OrderManager.getInstance().setUserName(getActivity(), name.getText().toString());
                                ((TutorialActivity)getActivity()).onNavigationClick(button);
                            } else {
                                ((BaseActivity)getActivity()).showAlert(getString(R.string.tutorial_insertName));
                            }
                        }
                    });
                    final Button tick = rootView.findViewById(R.id.privacy_tick);
                    // Copies the previous name page's tick state before the assignment below
                    // replaces that button with this one.
                    tick.setSelected(((TutorialActivity)getActivity()).privacyTickButton != null && ((TutorialActivity)getActivity()).privacyTickButton.isSelected());
                    if (name != null) {
                        // Prefills the field with the name already stored, so a rebuilt page shows
                        // it again.
                        name.setText(OrderManager.getInstance().getUserName(getContext()));
                        name.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The Go key acts as the save button only while the tick is
                                // selected; otherwise it just hides the keyboard. Either way the
                                // event is consumed, while every other action returns false.
                                if (actionId == EditorInfo.IME_ACTION_GO) {
                                    if(tick.isSelected()) {
                                        button.callOnClick();
                                    } else {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    rootView.findViewById(R.id.privacy_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivity(new Intent(getActivity(), TermsActivity.class));
                        }
                    });

                    ((TutorialActivity)getActivity()).privacyTickButton = tick;
                    // Each tap flips the selected state, which is what the Go key check and the
                    // next rebuilt name page read.
                    tick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tick.setSelected(!tick.isSelected());
                        }
                    });
                }
            }

            // Layout 6 hides two views in test builds; in other builds its text is replaced only
            // when the configured background colour equals the secondary colour.
            if(layout == R.layout.fragment_tutorial_6) {
                if(OrderManager.isTestBuild) {
                    rootView.findViewById(R.id.tutorial_6_app).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tutorial_6_anOrderNowApp).setVisibility(View.GONE);
                } else {
                    if(OrderManager.colorBackground == OrderManager.colorSecondary) {
                        ((TextView) rootView.findViewById(R.id.tutorial_6_text)).setText(R.string.tutorial_6_text);
                    }
                }

            } else if(layout == R.layout.fragment_tutorial_2) {
                // Other builds put the app name into page 2's text; test builds keep the layout's
                // own text.
                if(!OrderManager.isTestBuild) {
                    ((TextView) rootView.findViewById(R.id.tutorial_2_text)).setText(getString(R.string.tutorial_2_text_alt, getString(R.string.app_name)));
                }
            }

            return rootView;
        }
    }
}
