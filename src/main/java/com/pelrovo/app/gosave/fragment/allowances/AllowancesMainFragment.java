/*
 * Shows a three-tab allowance screen and puts the matching child fragment into
 * allowance_fragment_container through the child fragment manager. initView sets up the tabs in a
 * fixed order: it inflates the custom tab views, then attaches the selection listener, then loads
 * the first child. Tab selection changes the icon tints and swaps the child. The visibility of the
 * host's add button follows whether a kid is selected. onResume reads static flags on
 * MainStorageUtils to refresh the header data and the visible child.
 */
package com.pelrovo.app.gosave.fragment.allowances;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

/**
 * Hosts a tab bar and one child container; each of the three tabs swaps the child, each time
 * with a fresh fragment instance.
 */
public class AllowancesMainFragment extends BaseFragment {

    SwipeRefreshLayout swipeRefreshLayout;
    private TabLayout tabLayout;

    public AllowancesMainFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_allowances_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs here rather than in onCreateView because the tab views must already be
        // inflated.
        initView(view);
    }

    private void initView(View view) {

        // The add button is hidden while no kid is selected and shown otherwise; changeFragment
        // repeats this check on every swap.
        if(MainStorageUtils.getSelectedKid(getContext())==null){
            ((HomeActivity)getContext()).setAddButtonVisibility(View.GONE);
        }else{
            ((HomeActivity)getContext()).setAddButtonVisibility(View.VISIBLE);
        }

        tabLayout = view.findViewById(R.id.tabs);
        // This must come before setClickListtener, which reads tab 0's custom view and would find
        // none if the tabs had not been set up yet.
        setupTabIcons();
        setClickListtener();
        // The first child matches tab 0, so the screen opens on the transaction list without a tab
        // event.
        changeFragment(new TransactionFragment());
    }

    private void setClickListtener() {
        // Tab 0 is tinted directly because the listener below only reacts to selection changes
        // made after it is attached.
        ImageView iv = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.iv_tab_image);
        iv.setColorFilter(Color.parseColor("#AF85F3"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ImageView iv = tab.getCustomView().findViewById(R.id.iv_tab_image);
                iv.setColorFilter(Color.parseColor("#AF85F3"));
                // Delegates to the int overload, so each selection builds a new child instance.
                changeFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ImageView iv = tab.getCustomView().findViewById(R.id.iv_tab_image);
                // Restores the same unselected tint that setupTabIcons applies at start.
                iv.setColorFilter(Color.parseColor("#b0b0b0"));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });



    }


    /**
     * Used by OneOffAllowanceFragment to jump to the suggestions tab; select() fires
     * onTabSelected, which recolors the icons and swaps in SuggestionsAllowanceFragment.
     */
    public void setSuggestionFragment(){
        tabLayout.getTabAt(2).select();
    }

    /**
     * Any position other than 0, 1 or 2 leaves the current child in place.
     */
    private void changeFragment(int position) {

        switch (position) {
            case 0:
                changeFragment(new TransactionFragment());
                break;
            case 1:
                changeFragment(new RecurranceAllowanceFragment());
                break;
            case 2:
                changeFragment(new SuggestionsAllowanceFragment());
                break;
            default:
                break;
        }
    }

    private void setupTabIcons() {
        // Each tab needs its own inflated custom_tab view, because one view cannot be attached to
        // two tabs.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView tabOne = (TextView) view.findViewById(R.id.tv_tab_title);
        ImageView ivTabOne = (ImageView) view.findViewById(R.id.iv_tab_image);
        tabOne.setText("All");
        ivTabOne.setImageResource(R.drawable.tabcircle);
        ivTabOne.setColorFilter(Color.parseColor("#b0b0b0"));
        tabLayout.getTabAt(0).setCustomView(view);

        View view1 = LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView tabTwo = (TextView) view1.findViewById(R.id.tv_tab_title);
        ImageView ivTabTwo = (ImageView) view1.findViewById(R.id.iv_tab_image);
        tabTwo.setText("Recurring");
        ivTabTwo.setImageResource(R.drawable.tabcircle);
        ivTabTwo.setColorFilter(Color.parseColor("#b0b0b0"));
        tabLayout.getTabAt(1).setCustomView(view1);

        View view2 = LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        ((TextView) view2.findViewById(R.id.tv_tab_title)).setText("Suggestions");
        ((ImageView) view2.findViewById(R.id.iv_tab_image)).setColorFilter(Color.parseColor("#b0b0b0"));
        tabLayout.getTabAt(2).setCustomView(view2);
    }

    public void changeFragment(BaseFragment fragment) {
        // commit() is asynchronous, so getCurrentFragment can still return the previous child
        // right after this call.
        FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.allowance_fragment_container, fragment);
        fragmentTransaction.commit();
        if(MainStorageUtils.getSelectedKid(getContext())==null){
            ((HomeActivity)getContext()).setAddButtonVisibility(View.GONE);
        }else{
            ((HomeActivity)getContext()).setAddButtonVisibility(View.VISIBLE);
        }
        ((HomeActivity) getContext()).setHeadertitle("Transaction");
    }

    /**
     * Returns null before the first child has been committed.
     */
    public Fragment getCurrentFragment(){
        return this.getChildFragmentManager().findFragmentById(R.id.allowance_fragment_container);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The flags are static and are set outside this class. Because of the else-if, only the
        // one-off flag is handled when both are set; the recurring flag stays set until a later
        // resume. A flag is cleared only when a kid is selected, so without a kid it persists.
        if(MainStorageUtils.isAllowanceAdded){
            if (MainStorageUtils.getSelectedKid(getContext()) != null) {
                MainStorageUtils.isAllowanceAdded = false;
                ((HomeActivity)getContext()).setHomeData();
                // Only a visible TransactionFragment is told to reload; other children are left as
                // they are.
                if(getCurrentFragment() instanceof TransactionFragment){
                    ((TransactionFragment)getCurrentFragment()).getTransactionsChore();
                }
            }
        }else if(MainStorageUtils.isRecurringAllowanceAdded){
            if (MainStorageUtils.getSelectedKid(getContext()) != null) {
                MainStorageUtils.isRecurringAllowanceAdded = false;
                ((HomeActivity)getContext()).setHomeData();
               if(getCurrentFragment() instanceof RecurranceAllowanceFragment){
                   ((RecurranceAllowanceFragment) getCurrentFragment()).getTransactionsChore();
               }
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return "allownanceMainFragment";
    }

    @Override
    public String getTitle() {
        return "Allowance Main Fragment";
    }
}
