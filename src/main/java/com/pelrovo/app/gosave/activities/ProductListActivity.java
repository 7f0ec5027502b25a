/*
 * Loads the product catalogue from the server and lets the user pick one product for a new goal.
 * `initView` wires the views and adapter, then calls `getProductsList`, which sends an
 * authenticated GET with headers read from shared preferences. The response's headers are saved
 * back, and its `products` array is parsed into `productList` and handed to the adapter. A tap on
 * a row is reported through `onClickListener` with its position. That product is stored in
 * `MainStorageUtils.selectedProduct`, then `AddGoalActivity` opens and this screen closes.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.adapters.ProductListAdapter;
import com.pelrovo.app.gosave.listeners.OnProductItemClickListener;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductListActivity extends AppCompatActivity implements View.OnClickListener, OnProductItemClickListener {

    TextView add;
    TextView back;
    private ProductListAdapter productListAdapter;
    private RecyclerView rvProducts;
    /**
     * Holds the list most recently parsed from the server. Positions reported by item clicks index
     * into this same list, so it must stay the list given to the adapter in `parseResponce`.
     */
    private List<Product> productList;
    LinearLayout contConfirmationButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is added before `setContentView` so the layout is first drawn
        // without the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_product_list);
        initView();
    }

    private void initView() {
        add = findViewById(R.id.add);
        back = findViewById(R.id.back);
        rvProducts = findViewById(R.id.rv_products);
        productListAdapter = new ProductListAdapter(this,this,rvProducts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvProducts.setLayoutManager(layoutManager);
        rvProducts.setAdapter(productListAdapter);
        // The fetch runs only after the adapter is attached, so the parsed list can be pushed
        // straight into it when the callback arrives.
        getProductsList();
        back.setOnClickListener(this);
        add.setOnClickListener(this);
    }

    private void getProductsList(){
        // Without a connection no request is made and the list stays empty; only an alert is
        // shown.
        if (NetworkUtil.isNetworkConnectionAvailable(ProductListActivity.this)) {
            AlertUtils.showProgress(ProductListActivity.this);
            Ion.with(ProductListActivity.this)
                    .load("GET", Constants.URLS.productList)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // The progress dialog is dismissed first, so it closes on every
                            // outcome, including a failed or missing response.
                            AlertUtils.dismissProgress();
                            if (response == null || response.equals("")) {
                            } else if (response.getResult() != null) {
                                try {
                                    // The response headers are stored before the body is parsed,
                                    // so refreshed credentials are kept even when the body reports
                                    // failure or is not valid JSON.
                                    GenaricUtils.saveUpdatedHeaders(ProductListActivity.this, response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    // A missing `success` key counts as false, and the server's
                                    // `message` is shown, or the generic error if that key is
                                    // absent too.
                                    if (jsonObject.optBoolean("success", false)) {
                                        parseResponce(jsonObject);
                                    } else {
                                        showAlert(jsonObject.optString("message", Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException exception) {
                                    showAlert(Constants.GenericErrorMsg);
                                }

                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });

        } else {
            AlertUtils.showAlert(ProductListActivity.this, Constants.noInternetAccess, Constants.verifyYourConnection);

        }
    }

    @Override
    public void onClick(View view) {
        // Only the back view has a case here; it closes the screen without choosing a product.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    private void parseResponce(JSONObject jsonObject){

        // A `TypeToken` subclass is needed because `List<Product>.class` cannot be written under
        // type erasure; it tells Gson which element type to build.
        productList =  new Gson().fromJson(jsonObject.optJSONArray("products").toString(),new TypeToken<List<Product>>(){}.getType());
        productListAdapter.setData(productList);
    }

    private void pickPorduct(Product p){
        // The choice is handed over through a static field, not an intent extra. Calling `finish`
        // means Back from `AddGoalActivity` skips this list.
        MainStorageUtils.selectedProduct = p;
        startActivity(new Intent(ProductListActivity.this,AddGoalActivity.class));
        finish();
    }

    private void showAlert(String message){
        AlertUtils.showAlert(ProductListActivity.this, Constants.ErrorAlertTitle, message);

    }

    @Override
    public void onClickListener(int position) {
        // For example, tapping the third row gives position 2, which picks `productList.get(2)`.
        pickPorduct(productList.get(position));
    }
}
