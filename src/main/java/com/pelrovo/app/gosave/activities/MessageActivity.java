/*
 * Shows the text passed in the "message" extra full screen for five seconds, then closes itself.
 * When the text is "Linked!", the next step depends on MainStorageUtils.KidAddedFromQRTHroughHome:
 * unless it equals "1", Home is opened; otherwise the child-updated flag is set before closing.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessageActivity extends AppCompatActivity {
    TextView message;
    String getMessage;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_message);
        getMessage = getIntent().getStringExtra("message");
        message = findViewById(R.id.message);
        // Without the extra, the layout's own text stays.
        if (getMessage != null) {
            message.setText(getMessage);
        }

        // The Runnable runs after 5000 ms on the main thread, since the Handler is created in
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("Linked!".equals(getMessage) && !MainStorageUtils.KidAddedFromQRTHroughHome.equals("1")) {
                    Intent i = new Intent(MessageActivity.this, HomeActivity.class);
                    // CLEAR_TOP brings an existing Home to the front and removes the activities
                    // above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    if ("Linked!".equals(getMessage)) {
                        MainStorageUtils.isChildUpdated = 1;
                    }
                    finish();
                }
            }
        }, 5000);

    }

    // Back navigation is disabled while the message is shown
    @Override
    public void onBackPressed() {
    }
}
