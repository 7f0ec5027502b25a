/*
 * Empty AppCompatActivity subclass; it declares no members and adds no behaviour.
 */
package com.pelrovo.app.gosave.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
