package com.velvidor.tabs;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.velvidor.contracts.FragmentCommunicator;
import com.velvidor.model.Catalog;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;

/**
 * Base of the seller's catalog tabs: holds the catalog and seller pushed in by the host.
 */
public abstract class BaseTabFragment extends Fragment implements FragmentCommunicator {
    protected Activity _activity;
    protected Context _context;
    protected Catalog _catalog;
    protected SellerUser _sellerUser;
    protected LocalUser localUser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
        _context = activity;
        localUser = new LocalUser(activity.getApplicationContext());
    }

    @Override
    public void passCatalogToFragment(Catalog catalog) {
        _catalog = catalog;
    }

    @Override
    public void passSellerToFragment(SellerUser seller) {
        _sellerUser = seller;
    }
}
