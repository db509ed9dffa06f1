/*
 * Base fragment whose helpers cast the host activity to BuyerActivity and delegate to it, giving
 * subclasses the cart indicator, the order, the bitcoin level setting, the title and navigation.
 */
package com.velvidor.fragments;

import android.support.v4.app.Fragment;

import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.model.Order;
import com.velvidor.utils.BitcoinLevel;

public class BuyerBaseFragment extends Fragment {
	
	public BuyerActivity getBuyerActivity() {
		// Needs the fragment attached to a BuyerActivity; otherwise the cast fails or the result
		// is null, and every helper fails.
		return (BuyerActivity) getActivity();
	}

	protected BuyerActivity.CartIndicator getCartIndicator() {
		return getBuyerActivity().getCartIndicator();
	}

	protected void setActionBarTitle(CharSequence title) {
		getBuyerActivity().getSupportActionBar().setTitle(title);
	}
	
	protected Order getOrder() {
		return getBuyerActivity().getOrder();
	}

	protected BitcoinLevel getBitcoinLevelSetting() {
		return getBuyerActivity().getBitcoinLevelSetting();
	}
	
	protected void navigate(Fragment fragment, boolean addToBackStack) {
		getBuyerActivity().navigate(fragment, addToBackStack);
	}
	
	protected void clearBackStack() {
		getBuyerActivity().clearBackStack();
	}
	
	
}
