package com.velvidor.utils;

/**
 * Unit in which BTC amounts are shown: Rate is the number of units in one BTC.
 */
public enum BitcoinLevel {
    BTC("1", "BTC"), mBTC("1000", "mBTC"), uBTC("1000000", "uBTC");

    public final String Rate;
    public final String Unit;

    BitcoinLevel(String rate, String unit) {
        this.Rate = rate;
        this.Unit = unit;
    }
}
