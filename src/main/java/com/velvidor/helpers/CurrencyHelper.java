package com.velvidor.helpers;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seller currencies (ISO code to symbol) and the formatting of fiat, BTC and altcoin amounts.
 */
public class CurrencyHelper {
    public static Map<String, String> allCurrencies = new LinkedHashMap<String, String>();

    static {
        allCurrencies.put("USD", "$");
        allCurrencies.put("EUR", "\u20ac");
        allCurrencies.put("GBP", "\u00a3");
        allCurrencies.put("CAD", "C$");
        allCurrencies.put("AUD", "A$");
        allCurrencies.put("NZD", "NZ$");
        allCurrencies.put("CHF", "CHF ");
        allCurrencies.put("JPY", "\u00a5");
        allCurrencies.put("CNY", "\u00a5");
        allCurrencies.put("HKD", "HK$");
        allCurrencies.put("SGD", "S$");
        allCurrencies.put("INR", "\u20b9");
        allCurrencies.put("RUB", "\u20bd");
        allCurrencies.put("BRL", "R$");
        allCurrencies.put("MXN", "Mex$");
        allCurrencies.put("ZAR", "R");
        allCurrencies.put("SEK", "kr ");
        allCurrencies.put("NOK", "kr ");
        allCurrencies.put("DKK", "kr ");
        allCurrencies.put("PLN", "z\u0142 ");
        allCurrencies.put("CZK", "K\u010d ");
        allCurrencies.put("ILS", "\u20aa");
        allCurrencies.put("TRY", "\u20ba");
        allCurrencies.put("KRW", "\u20a9");
    }

    public static String[] getCurrencylist() {
        return allCurrencies.keySet().toArray(new String[allCurrencies.size()]);
    }

    public static String showAltCurrency(BigDecimal amountBTC) {
        return showAltCurrency(amountBTC, "BTC");
    }

    public static String showAltCurrency(BigDecimal amount, String coinCode) {
        return amount.stripTrailingZeros().toPlainString() + " " + coinCode;
    }

    public static String showCurrency(BigDecimal amount, String symbol) {
        return symbol + StringHelper.getPriceFormattedAmount(amount);
    }
}
