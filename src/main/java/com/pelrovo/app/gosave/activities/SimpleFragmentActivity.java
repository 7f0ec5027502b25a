/*
 * Shows one fragment at a time under a title bar, starting with the fragment stored in the
 * SharedData singleton. Each changeFragment call replaces the container and pushes a back stack
 * entry. The same fragment is also appended to a parallel list, which is kept only to restore the
 * title on back. Both the hardware back and the on-screen back button go through
 * onBackButttonPressed. That method pops the stack and the list together, or closes the activity
 * when one fragment is left.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.utils.SharedData;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SimpleFragmentActivity extends AppCompatActivity {

    /**
     * Grows and shrinks in step with the fragment back stack; its last element is always the
     * fragment on screen.
     */
    List<BaseFragment> fragments;
    BaseFragment currentFragment;
    TextView tvTitle;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: initView adds the selected fragment again, so the back
        // stack and the list of fragments start over together, one entry each.
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_simple_fragment);
        initView();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_head);
        fragments = new ArrayList<>();
        BaseFragment fragment = SharedData.getInstance().getSelectedFragment();
        changeFragment(fragment);
    }

    public void changeFragment(BaseFragment fragment) {
        // A null fragment, for example when none was stored in SharedData, leaves the title, the
        // back stack and the list untouched.
        if(fragment == null){
            return;
        }
        tvTitle.setText(fragment.getTitle());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.cont_fragment, fragment);
        // The fragment's tag names the back stack entry, and each call adds exactly one entry,
        // matching the single list add below.
        ft.addToBackStack(fragment.getFragmentTag());
        ft.commit();
        currentFragment = fragment;
        fragments.add(fragment);
    }

    public void onClick(View view) {
        onBackButttonPressed();

    }

    public void onBackButttonPressed() {
        // With only the first fragment left there is nothing to go back to, so the activity closes
        // instead of popping to an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            int size = fragments.size();
            // With the list [A, B, C], size is 3, so B at index 1 becomes current and C at index 2
            // is removed, keeping the list aligned with the popped stack.
            currentFragment = fragments.get(size - 2);
            fragments.remove(size - 1);
            tvTitle.setText(currentFragment.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        onBackButttonPressed();
    }

}
