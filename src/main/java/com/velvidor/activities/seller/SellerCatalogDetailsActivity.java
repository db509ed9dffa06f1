/*
 * Edits a Catalog object in place. Category adds and deletes change it at once and redraw the
 * list, while the name and default flag are copied in only when Save is pressed. Save runs
 * ManageCatalogAsyncTask, which calls the seller's ManageCatalog off the UI thread and, on
 * success, returns the seller to the caller and closes. For a catalog with a positive ID, the
 * product list is fetched once at start.
 */
package com.velvidor.activities.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.activities.listviewadapters.CatalogAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.ScannedCatalog;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

/**
 * Creates or edits a catalog: its name, the default flag and its categories, and lists the
 * products already in it. A catalog passed in as "catalog_obj" is edited; otherwise a new one is
 * built. On save the updated seller user goes back to the caller with RESULT_OK.
 */
public class SellerCatalogDetailsActivity extends BaseActionBarProtectedActivity {

    /**
     * The one object every handler reads and changes: the intent's catalog when editing, otherwise
     * a fresh Catalog.
     */
    Catalog catalog;
    EditText etCatalogName;
    CheckBox chCatalogDefault;
    EditText etNewCategory;
    ListView lvCatalogCategories;
    ListView lvCatalogProducts;
    TextView tvCatalogErrorReg;
    ArrayAdapter<String> categoriesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        // Null when the caller passes no catalog. The title is then left unchanged and a blank
        // catalog is built below.
        catalog = (Catalog) getIntent().getSerializableExtra("catalog_obj");

        if (catalog != null) {
            actionBar.setTitle("Edit catalog");
        } else {
            catalog = new Catalog();
        }

        etCatalogName = (EditText) findViewById(R.id.etCatalogName);
        etCatalogName.setText(catalog.Name);

        // The default catalog stays default; another catalog has to be made default instead.
        chCatalogDefault = (CheckBox) findViewById(R.id.chCatalogDefault);
        chCatalogDefault.setChecked(catalog.IsDefault);
        chCatalogDefault.setEnabled(!catalog.IsDefault);

        etNewCategory = (EditText) findViewById(R.id.etNewCategory);
        tvCatalogErrorReg = (TextView) findViewById(R.id.tvCatalogErrorReg);

        lvCatalogCategories = (ListView) findViewById(R.id.lvCatalogCategories);
        showCategories();
        lvCatalogCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row text is the category name, so tapping a row offers to delete that
                // category.
                askDeleteCategory(categoriesAdapter.getItem(position));
            }
        });

        lvCatalogProducts = (ListView) findViewById(R.id.lvCatalogProducts);
        // Products are fetched only when ID is positive. Otherwise no request is made and the
        // product list stays without an adapter.
        if (catalog.ID > 0) {
            loadProducts();
        }
    }

    private void showCategories() {
        // A new adapter is built on each call, not notified, so the list shows whatever
        // getCategories returns at that moment.
        categoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, catalog.getCategories());
        lvCatalogCategories.setAdapter(categoriesAdapter);
    }

    private void askDeleteCategory(final String categoryName) {
        new AlertDialog.Builder(this)
                .setTitle("Delete category")
                .setMessage(categoryName)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The catalog is changed first and the list rebuilt afterwards, so the
                        // removed name disappears at once.
                        catalog.DeleteNewCategory(categoryName);
                        showCategories();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Loads the first page of the catalog's products, out-of-stock ones included.
     */
    private void loadProducts() {
        if (Utils.isNetworkAvailable(this)) {
            Ion.with(getApplicationContext())
                    .load(Catalog.getCatalogUrl(new ScannedCatalog(catalog, true), true))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                // A missing header, a non-200 code or an exception is ignored
                                // silently, with no message to the user.
                                if (status != null && status.getResponseCode() == 200) {
                                    catalog.setProductList(result.getResult());
                                    lvCatalogProducts.setAdapter(new CatalogAdapter(SellerCatalogDetailsActivity.this,
                                            R.layout.buyer_catalog_products_item, catalog.getProductList(true)));
                                }
                            }
                        }
                    });
        } else {
            // Without a network, nothing is requested and only the network error message is shown.
            Utils.showMessage(this, getString(R.string.err_network));
        }
    }

    public void onClickAddCategory(View view) {
        // The text is trimmed, so input of only spaces counts as empty and is ignored. Names are
        // not checked against existing categories here.
        String name = etNewCategory.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            catalog.AddNewCategory(name);
            etNewCategory.setText("");
            showCategories();
        }
    }

    public void onSellerCatalogSave(View view) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the name passes the check.
        mgr.hideSoftInputFromWindow(etCatalogName.getWindowToken(), 0);

        // The raw, untrimmed text is checked and stored.
        if (!TextUtils.isEmpty(etCatalogName.getText().toString())) {
            catalog.Name = etCatalogName.getText().toString();
            // Only these two values are copied on save. Category changes were already made on the
            // catalog as they happened.
            catalog.IsDefault = chCatalogDefault.isChecked();
            new ManageCatalogAsyncTask(this).execute();
        } else {
            tvCatalogErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_5, SellerCatalogDetailsActivity.this));
        }
    }

    public void onSellerCatalogCancel(View view) {
        Intent returnIntent = new Intent();
        // An empty intent is returned. The caller gets no catalog or seller back on cancel.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_catalog_details;
    }

    /**
     * Saves the catalog off the UI thread. The seller is re-read from the reply, so a failed save
     * leaves it uninitialised.
     */
    public class ManageCatalogAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown from onPreExecute to onPostExecute. Both of those run on the UI thread, around
         * doInBackground.
         */
        ProgressDialog dialog;
        Activity activity;

        public ManageCatalogAsyncTask(Activity hostActivity) {
            activity = hostActivity;
            dialog = new ProgressDialog(activity);
            // Not cancelable, so the back key cannot dismiss the progress dialog while the save is
            // still running.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.updating));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();

            if (success) {
                // This static flag outlives the activity. It is set only after a successful save.
                BaseSellerTabActivity.mustRefreshSeller = true;
                Intent returnIntent = new Intent();
                // The same sellerUser object that doInBackground updated is returned, so the
                // caller receives the seller as it stands after the save.
                returnIntent.putExtra("sellerUser_obj", sellerUser);
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                // On failure the screen stays open, keeping the entered values, and shows the
                // error text.
                tvCatalogErrorReg.setText(StringHelper.getErrorMessage(R.string.error_code_7, activity));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread and uses the inherited sellerUser and localUser fields. The
            // params passed to execute are not read.
            sellerUser.getUserSeller().ManageCatalog(catalog, localUser);
            return sellerUser.getUserSeller().IsInit;
        }
    }
}
