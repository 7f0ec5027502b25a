/*
 * Shows the home screen for the selected kid: a circular row of kid avatars, that kid's chores and
 * goal lists, totals for savings, chores done and goals achieved, and a profile picture. setData
 * draws all of it from the shared state in MainStorageUtils, which it reads rather than loads, and
 * it reruns when the view is created, on resume and on an updateHomeForKid local broadcast.
 * Reloading is delegated to HomeActivity, which the context is cast to, so the fragment only works
 * inside that activity. Tapping an avatar hands that kid's index to HomeActivity, and the add
 * button opens SetupKidActivity.
 */
package com.pelrovo.app.gosave.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.andreilisun.circular_layout.CircularLayout;
import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.SetupKidActivity;
import com.pelrovo.app.gosave.adapters.ChoreMainScreenAdapter;
import com.pelrovo.app.gosave.adapters.GoalMainScreenAdapter;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.models.KidProfileMain;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 *HomeFragment Screen
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private CircleImageView profile_image;
    TextView tvName, tvEmail, tvKnownAs, tvKidsCount, noChoreLayout, savings, choresDone, goalAcheived;
    RecyclerView choresRecyclerView, goalsRecyclerView;
    RoundRectView noGoalLayout;

    private ImageButton btnAddKid;
    private CircularLayout circularLayout;

    SwipeRefreshLayout swipeRefreshLayout;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intitView(view);
        // Sets the circular avatar layout's capacity to 6 before the following setData call adds
        // the avatars again.
        circularLayout.setCapacity(6);
        setData();
        // Pull to refresh asks HomeActivity to reload its home data and hides the spinner after a
        // fixed 1000 ms, whether or not that reload has finished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                ((HomeActivity) getContext()).setHomeData();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);


            }
        });
    }

    private void intitView(View view) {
        // The header shows the selected kid's first name, or No Kid Found when MainStorageUtils
        // has no selected kid.
        Kid kid = MainStorageUtils.getSelectedKid(getContext());
        String name = null;
        if (kid != null) {
            name = kid.getFirst_name();
            ((HomeActivity) getContext()).setHeadertitle(name);
        } else {
            ((HomeActivity) getContext()).setHeadertitle("No Kid Found");
        }
        ((HomeActivity) getContext()).setAddButtonVisibility(View.VISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        btnAddKid = (ImageButton) view.findViewById(R.id.btn_add_kid);
        circularLayout = (CircularLayout) view.findViewById(R.id.circular_layout);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvKidsCount = (TextView) view.findViewById(R.id.tv_kid);
        tvKnownAs = (TextView) view.findViewById(R.id.tv_relation);

        profile_image = (CircleImageView) view.findViewById(R.id.profile_image);

        choresRecyclerView = (RecyclerView) view.findViewById(R.id.choresRecyclerView);
        goalsRecyclerView = (RecyclerView) view.findViewById(R.id.goalsRecyclerView);
        noChoreLayout = (TextView) view.findViewById(R.id.noChoreLayout);
        savings = (TextView) view.findViewById(R.id.savings);
        choresDone = (TextView) view.findViewById(R.id.choresDone);
        goalAcheived = (TextView) view.findViewById(R.id.goalAcheived);
        noGoalLayout = (RoundRectView) view.findViewById(R.id.noGoalLayout);

        // Each updateHomeForKid local broadcast redraws the screen through setData; the receiver
        // is removed in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter("updateHomeForKid"));

        setOnClickListener();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);

        choresRecyclerView.setLayoutManager(linearLayoutManager);
        goalsRecyclerView.setLayoutManager(linearLayoutManager2);
        // Returning true marks every touch that reaches the chores list as handled, which keeps
        // RecyclerView's own touch handling, and with it scrolling, from running.
        choresRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setData();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setData();
        }
    };


    private void setOnClickListener() {
        btnAddKid.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_kid:
                goToAddKid();
                break;
            case R.id.cont_kid:
                setKid(v);
                break;
        }

    }

    /**
     * The tag is the avatar's index in MainStorageUtils.kidLists, set in addKid, and HomeActivity
     * receives it to switch the selected kid.
     */
    private void setKid(View v) {
        ((HomeActivity) getActivity()).onKidClickListner((Integer) (v).getTag());

    }

    /**
     * Started with HomeActivity.KIDSCHANGE as the request code, so the result of SetupKidActivity
     * comes back tagged with it.
     */
    private void goToAddKid() {
        Intent setupkidIntent = new Intent(getActivity(), SetupKidActivity.class);
        startActivityForResult(setupkidIntent, HomeActivity.KIDSCHANGE);

    }

    /**
     * Redraws the screen from MainStorageUtils without loading anything itself, so it shows
     * whatever was last stored there; the views found in intitView must already exist when it
     * runs.
     */
    public void setData() {
        List<KidProfileMain.Chores> choresList = null;
        KidProfileMain.Goal goal = null;
        // Clearing first keeps repeated calls from stacking duplicate avatars; a null kidLists
        // leaves the circle empty.
        circularLayout.removeAllViews();
        for (int i = 0; MainStorageUtils.kidLists != null && i < MainStorageUtils.kidLists.size(); i++) {
            addKid(MainStorageUtils.kidLists.get(i), i);
        }

        if (MainStorageUtils.selectedKidData != null) {
            // Once selectedKidData is set, its chores list must be non-null because its size is
            // read directly; an empty list shows noChoreLayout instead of the list.
            choresList = MainStorageUtils.selectedKidData.getChores();
            goal = MainStorageUtils.selectedKidData.getGoal();

            if (choresList.size() > 0) {
                choresRecyclerView.setVisibility(View.VISIBLE);
                choresRecyclerView.setAdapter(new ChoreMainScreenAdapter(getContext(), choresList));
                noChoreLayout.setVisibility(View.GONE);
            } else {
                choresRecyclerView.setVisibility(View.GONE);
                noChoreLayout.setVisibility(View.VISIBLE);
            }
            // A single goal is still shown through a RecyclerView with GoalMainScreenAdapter; a
            // null goal shows noGoalLayout instead.
            if (goal != null) {
                goalsRecyclerView.setVisibility(View.VISIBLE);
                goalsRecyclerView.setAdapter(new GoalMainScreenAdapter(getContext(), goal));
                noGoalLayout.setVisibility(View.GONE);

            } else {
                goalsRecyclerView.setVisibility(View.GONE);
                noGoalLayout.setVisibility(View.VISIBLE);
            }
            // Savings goes through Double.valueOf and GenaricUtils.getFormatedPrice, while the
            // chore and goal counts are shown as plain numbers; getTotal must be non-null here.
            savings.setText(GenaricUtils.getFormatedPrice(Double.valueOf(MainStorageUtils.selectedKidData.getTotal().getTotal_savings())));
            choresDone.setText(String.valueOf(MainStorageUtils.selectedKidData.getTotal().getTotal_chores_done()));
            goalAcheived.setText(String.valueOf(MainStorageUtils.selectedKidData.getTotal().getTotal_goals_completed()));

            // Picasso shows the thmb drawable while loading and again if the load fails.
            Picasso.with(getContext()).load(MainStorageUtils.selectedKidData.getKid().getImage()).placeholder(R.drawable.thmb).error(R.drawable.thmb).into(profile_image);


        } else {
            // No kid data: show the empty state
            choresRecyclerView.setVisibility(View.GONE);
            noChoreLayout.setVisibility(View.VISIBLE);

            goalsRecyclerView.setVisibility(View.GONE);
            noGoalLayout.setVisibility(View.VISIBLE);

            savings.setText("$ 0.00");
            choresDone.setText("0");
            goalAcheived.setText("0");
            profile_image.setImageResource(R.drawable.thmb);
        }


    }

    /**
     * Inflates one avatar, tags it with its list index and routes its taps to onClick; the
     * selected kid is fully opaque and the others are drawn at half alpha, so with three kids and
     * selected index 1, indexes 0 and 2 show at 0.5.
     */
    private void addKid(Kid kid, int tag) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_rounded_img, null);
        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.iv_kid);
        Picasso.with(getContext()).load(kid.getImage()).placeholder(R.drawable.ic_profile).into(imageView);
        view.setTag(tag);
        view.setOnClickListener(this);
        if (tag != MainStorageUtils.getSelectedKidIndex(getContext())) {
            imageView.setAlpha(0.5f);

        } else {
            imageView.setAlpha(1f);


        }
        circularLayout.addView(view);
    }

    /**
     * Redraws right away from stored data, then asks HomeActivity to refresh its home data.
     */
    @Override
    public void onResume() {
        super.onResume();
        setData();
        ((HomeActivity) getContext()).setHomeData();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public String getFragmentTag() {
        return "home";
    }
}
