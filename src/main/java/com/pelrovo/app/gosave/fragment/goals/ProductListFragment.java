/*
 * Loads the product catalogue from the server and lets the user pick one item to start a goal.
 * onCreateView inflates the layout, and initView wires a vertical RecyclerView to a
 * ProductListAdapter. onViewCreated then calls getProductsList, which sends an authenticated GET
 * and, on a successful JSON reply, parses the products array into productList and hands it to the
 * adapter. A tap reported back through onClickListener indexes that same productList and opens
 * AddGoalFragment with the chosen Product as an argument. A failure at any stage of the request
 * ends in an error alert.
 */
package com.pelrovo.app.gosave.fragment.goals;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.SimpleFragmentActivity;
import com.pelrovo.app.gosave.adapters.ProductListAdapter;
import com.pelrovo.app.gosave.fragment.BaseFragment;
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

public class ProductListFragment extends BaseFragment implements View.OnClickListener, OnProductItemClickListener {
    LinearLayout contConfirmationButton;
    private RecyclerView rvProducts;
    private ProductListAdapter productListAdapter;
    /**
     * Set only in parseResponce, which passes the same list to the adapter; onClickListener
     * indexes it with the adapter's position.
     */
    private List<Product> productList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_product_list, container, false);

        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so initView has already created productListAdapter by the time
        // the response callback calls setData.
        getProductsList();
    }

    private void getProductsList() {


        // Without a connection no request is sent and only the no-internet alert appears.
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());

            // Auth values stored in default shared preferences are sent as headers, with the same
            // Constants strings serving as both preference keys and header names.
            Ion.with(ProductListFragment.this)
                    .load("GET", Constants.URLS.productList)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            // Dismissed first so the spinner goes away on every completion,
                            // whatever the outcome.
                            AlertUtils.dismissProgress();

                            if (result.getResult() != null) {
                                try {

                                    // Response headers are saved before the body is parsed, so
                                    // this happens even when success is false.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());


                                    JSONObject jsonObject = new JSONObject(result.getResult());

                                    // A missing success field counts as false; the server message
                                    // is then shown, or the generic text when there is none.
                                    if (jsonObject.optBoolean(Constants.SUCCESS, false)) {

                                        parseResponce(jsonObject);


                                    } else {
                                        showAlert(jsonObject.optString(Constants.MESSAGE, Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException e1) {
                                    // A body that is not valid JSON falls back to the generic
                                    // error.
                                    showAlert(Constants.GenericErrorMsg);
                                }

                            } else {
                                // A null body, as when the request itself failed, also gets the
                                // generic error; the exception e is not inspected.
                                showAlert(Constants.GenericErrorMsg);
                            }


                        }
                    });
        } else {
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    private void parseResponce(JSONObject jsonObject) {

        // Gson maps the products array onto a List<Product>, replacing any earlier list.
        productList = new Gson().fromJson(jsonObject.optJSONArray("products").toString(), new TypeToken<List<Product>>() {
        }.getType());
        productListAdapter.setData(productList);
    }


    private void initView(View view) {
        rvProducts = (RecyclerView) view.findViewById(R.id.rv_products);
        // Passing this registers the fragment as the item-click listener, which is how taps reach
        // onClickListener.
        productListAdapter = new ProductListAdapter(getContext(),this,rvProducts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvProducts.setLayoutManager(layoutManager);
        rvProducts.setAdapter(productListAdapter);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public String getFragmentTag() {
        return "selectProduct";
    }

    @Override
    public String getTitle() {
        return "Select a product";
    }

    @Override
    public void onClickListener(int position) {
        pickPorduct(productList.get(position));


    }

    private void pickPorduct(Product product) {
        AddGoalFragment addGoalFragment = new AddGoalFragment();
        Bundle bundle = new Bundle( );
        // The Product travels as a Serializable under Constants.PRODUCT; the cast below requires
        // the host activity to be a SimpleFragmentActivity.
        bundle.putSerializable(Constants.PRODUCT, product);
        addGoalFragment.setArguments(bundle);
        ((SimpleFragmentActivity) getActivity()).changeFragment(addGoalFragment);
    }

    private void showAlert(String errorMessage) {

        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, errorMessage);

    }
}
