/*
 * Holds one alternative coin's name, code and rate, and keeps the user's set of highlighted coin
 * codes in app preferences. loadHighlightedCoins reads that saved set to flag each coin in a list
 * and move the flagged ones to the front. setCoinHighlighted adds or removes one coin's code and
 * writes the set back.
 */
package com.velvidor.model;

import android.content.Context;

import com.velvidor.utils.AppPreferences;
import com.service.ServiceURL;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AltCoins
{
	private String Name;
	private String Code;

	private BigDecimal Rate;
	/**
	 * True only when the flag is exactly 1; an unset flag counts as 0.
	 */
	public boolean isHighlighted() {
		return this.getHighlighted() == 1;
	}

    private Integer highlighted;

	public String getName()
	{
		return Name;
	}
	public void setName(String name)
	{
		Name = name;
	}
	public BigDecimal getRate()
	{
		return Rate;
	}
	public void setRate(BigDecimal rate)
	{
		Rate = rate;
	}
	public String getCode() {
		return Code;
	}
	public void setCode(String code) {
		Code = code;
	}

	public static ArrayList<AltCoins> getAltCoinCurrency() {
		return new ArrayList<AltCoins>();
	}

	public static String getUrl() {
		return ServiceURL.serverURL.concat("AltCoins/");
	}

	/**
	 * Builds the Bitcoin entry with a fixed rate of 1.
	 */
	public static AltCoins getBitcoinObj(BigDecimal lastRateFromDB) {
		AltCoins btc = new AltCoins();
		btc.Name = "Bitcoins";
		btc.Code = "BTC";
		btc.Rate = new BigDecimal(1);
		return btc;
	}

	public Integer getHighlighted() {
        return highlighted == null ? 0 : highlighted;
    }

    public void setHighlighted(Integer hl) {
        this.highlighted = hl;
    }

    public static String pref_coins_highlighted = "pref_coins_highlighted";

    public static List<AltCoins> loadHighlightedCoins(Context applicationContext, List<AltCoins> list) {

        ArrayList<String> hl = AppPreferences.getInstance(applicationContext).loadArrayList(pref_coins_highlighted);
        // With no saved codes the list comes back untouched, and its flags are not reset.
        if(hl != null && hl.size() > 0){
            for (AltCoins item : list) {
                item.setHighlighted(hl.contains(item.Code) ? 1 : 0);
            }

            // Sorting by flag in descending order puts highlighted coins first; Collections.sort
            // is stable, so each group keeps its order, e.g. A, B, C with only C saved becomes C,
            // A, B.
            Collections.sort(list, new Comparator<AltCoins>() {
                @Override
                public int compare(AltCoins o1, AltCoins o2) {
                    return o2.getHighlighted().compareTo(o1.getHighlighted());
                }
            });

            return list;
        }

        return list;
    }

    public void setCoinHighlighted(Context applicationContext, boolean isHighlighted) {
        ArrayList<String> hl = AppPreferences.getInstance(applicationContext).loadArrayList(pref_coins_highlighted);
        if(isHighlighted){
            // Checks membership first so the saved list never holds a code twice.
            if(!hl.contains(this.getCode())) {
                hl.add(this.getCode());
            }
        } else {
            if(hl.contains(this.getCode())) {
                hl.remove(this.getCode());
            }
        }
        AppPreferences.getInstance(applicationContext).saveArrayList(hl, pref_coins_highlighted);
    }
}
