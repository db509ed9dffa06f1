/*
 * Lists alternative coins priced against an amount passed in by the launching intent. init
 * replaces the action bar with a custom layout whose drawer icon closes the screen. It then parses
 * the "price" extra and fetches the coin list as JSON with Ion. showList narrows the result to the
 * highlighted coins, puts a Bitcoin entry built from the same price at the top, and binds them to
 * the list view.
 */
package com.velvidor.activities.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.activities.listviewadapters.AltCoinsItemsAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.model.AltCoins;
import com.velvidor.utils.Utils;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.util.List;

public class AltCoinsActivity extends BaseActionBarActivity {

    /**
     * Parsed from the "price" extra and used both for the Bitcoin row and by the adapter for every
     * row.
     */
    BigDecimal price;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_alt_coins;
    }

    @Override
    protected void init() {

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Passing only DISPLAY_SHOW_CUSTOM turns off the title and home icon, so only the inflated
        // custom layout is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LinearLayout actionBarLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.altcoin_actionbar_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        ImageView drawerImageView = (ImageView) actionBarLayout.findViewById(R.id.drawer_imageview);
        drawerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer icon acts as a back button here: it closes this screen instead of
                // opening a drawer.
                AltCoinsActivity.this.finish();
            }
        });
        actionBar.setCustomView(actionBarLayout, params);
        actionBar.setDisplayHomeAsUpEnabled(false);

// Get the intent that started this activity - Currency info
        Intent intent = getIntent();
        // The extra must be a decimal string such as "432.10". A missing or non-numeric value
        // throws here and the screen fails to open.
        price = new BigDecimal(intent.getExtras().getString("price"));


        if (Utils.isNetworkAvailable(this)) {
            final ProgressDialog dialog = ControlHelper.showCustomDialog(this, R.string.loading);

            Ion.with(cntx)
                    .load(AltCoins.getUrl()).as(new TypeToken<List<AltCoins>>() {
            }).setCallback(new FutureCallback<List<AltCoins>>() {
                @Override
                public void onCompleted(Exception e, List<AltCoins> result) {
                    // Dismissed before showList, so a failed request still closes the dialog. The
                    // null result then leaves the list empty.
                    dialog.dismiss();
                    showList(result);
                }
            });
        } else
            Utils.showMessage(this, getString(R.string.err_network));

    }

    /**
     * Builds the rows shown on screen: only the coins AltCoins.loadHighlightedCoins keeps from the
     * full download, with Bitcoin prepended.
     */
    private void showList(List<AltCoins> allCoins) {
        if (allCoins == null)
            return;
        List<AltCoins> highLightedCoins = AltCoins.loadHighlightedCoins(getApplicationContext(), allCoins);
        // Index 0 keeps the Bitcoin row first, above every highlighted coin.
        highLightedCoins.add(0, AltCoins.getBitcoinObj(price));
        AltCoinsItemsAdapter adapter = new AltCoinsItemsAdapter(cntx, R.layout.altcoins_list_item, highLightedCoins, price);
        ListView lvAltCurrencies = (ListView) findViewById(R.id.lvAltCurrencies);
        lvAltCurrencies.setAdapter(adapter);
    }
}
