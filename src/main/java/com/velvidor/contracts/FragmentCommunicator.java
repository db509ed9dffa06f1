package com.velvidor.contracts;

import com.velvidor.model.Catalog;
import com.velvidor.model.SellerUser;

/**
 * Callbacks that hand a catalog or a seller to a fragment.
 */
public interface FragmentCommunicator {

    void passCatalogToFragment(Catalog catalog);

    void passSellerToFragment(SellerUser seller);
}
