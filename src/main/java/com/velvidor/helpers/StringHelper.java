/*
 * Formatting and null-handling helpers: price text for BTC, fiat and altcoins as HTML-styled
 * Spanned, empty checks that also treat the text "null" as empty, and small conversions for URLs,
 * array lookup and first-line truncation.
 */
package com.velvidor.helpers;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class StringHelper 
{
	public static Spanned getPriceString(BigDecimal amt, String symbol)
	{
		Spanned ret;
		// Any symbol containing "BTC" shows the raw amount followed by a non-breaking space and
		// the unit in smaller type. Any other symbol is prefixed to a two-decimal amount; for
		// example, "$" with 3.456 gives "$3.46".
		if (symbol.contains("BTC"))
		{
			ret = Html.fromHtml(String.format("%1s&nbsp;<small>%2s</small>", amt.toString(), symbol));
		}
		else
		{
			ret = Html.fromHtml(String.format("%1s%2s", symbol, getPriceFormattedAmount(amt)));
		}
		
		return ret;
	}

	public static Spanned getPriceFiat(BigDecimal amt, String symbol)
	{
		Spanned ret;
		ret = Html.fromHtml(String.format("%1s%2s", symbol, getPriceFormattedAmount(amt)));

		return ret;
	}
	
	public static CharSequence getPriceStringAltcoin(Context context, BigDecimal price, SupportedAltcoins coin)
	{
		CharSequence ret;
		if (coin == null || coin == SupportedAltcoins.Bitcoin)
		{
			ret = getPriceStringBTC(price, UserPreferences.GetBitcoinPreference(context));
		}
		else
		{
			ret = Html.fromHtml(String.format("%1s&nbsp;<small>%2s</small>", price.toString(), coin.getText().toUpperCase()));
		}
		return ret;
	}
	
	public static String getPriceFormattedAmount(BigDecimal bd)
	{
		// DecimalFormat follows the default locale, so a decimal comma is replaced with a dot; for
		// example, "3,50" becomes "3.50".
		return new DecimalFormat("0.00").format(bd).replace(',', '.');
	}

	public static Spanned getPriceStringBTC(BigDecimal amt, BitcoinLevel btcLevel)
	{
		// The amount is scaled by the level's Rate and trailing zeros are stripped; for example,
		// 0.0015 × 1000 = 1.5000 is shown as 1.5 with the level's Unit.
		return (getPriceString(amt.multiply(new BigDecimal(btcLevel.Rate)).stripTrailingZeros(), btcLevel.Unit));
	}
	
	public static String getStringOrEmpty(final String str) {
		String ret = "";
		// A null, zero-length or literal "null" string all map to "".
		if (str == null || 
				str.equals("null") ||
				str == "null" ||
				str.length() == 0)
		{
			ret = "";
		}
		else ret = str;
		
		
		return ret;
	}
	
	public static Boolean isNullOrEmpty(final String str) {
		String ret = StringHelper.getStringOrEmpty(str);
		// The identity check works because getStringOrEmpty returns the literal "" constant in
		// every empty case.
		if(ret == "") return true;
		else return false;
	}
	
	public static String getErrorMessage(int resourceID, Context context)
	{
		String ret = "ERROR";
		if(context != null)
		{
			// Without a context the fallback text "ERROR" is returned.
			ret = context.getResources().getString(resourceID);
		}
		return ret;
	}
	
	public static Boolean CheckScannedString(String str)
	{
		return true;
	}
	
	public static int getArrayPosition(String[] currencylist, String currencyCode)
	{
		int ret = -1;
		int pos = 0;
		for(String s : currencylist)
		{
			// Substring match, where the first entry containing the code wins; for example, "USD"
			// in ["EUR - Euro", "USD - Dollar"] gives 1, and no match gives -1.
			if(s.indexOf(currencyCode) >= 0)
			{
				ret = pos;
				break;
			}
			pos++;
		}
		
		return ret;
	}
	
	public static Boolean getTurnOnOffBoolean(String turnONOFF) 
	{
		// Only "Turn Off", ignoring case, gives false; any other text gives true, and null throws
		// NullPointerException.
		if (turnONOFF.equalsIgnoreCase("Turn Off"))
		{
			return false;
		}
			else return true;
		
	}
	
	public static String cutStringFirstLine(String desciption, int length)
	{
		String ret = "";
		
		if (isNullOrEmpty(desciption)) ret = "";
		else
		{
			String[] lines;
			lines = desciption.split("\n");
		
			// Only the first line is kept, and "..." is added if it was cut or more lines follow;
			// for example, "Hello world\nmore" with length 20 gives "Hello world...".
			if (lines[0].length() <= length)
			{
				ret = lines[0] + (lines.length > 1 ? "..." : "");
			}
			else ret = lines[0].substring(0, length) + "...";
		}

		return ret;
	}
	
	public static String convertToURL(String url)
	{
		String ret = "";
		
		if (isNullOrEmpty(url)) ret = "";
		else
		{
			ret = url;
			if (!url.startsWith("http://www") && !url.startsWith("http://") && !url.startsWith("https://"))
				ret = "http://" + url;
		}
			
		return ret;
	}
	
	public static String getURLEncode(String url)
	{
		String ret = url;
		try 
		{
			// Encodes the whole string as a form value, so spaces become "+" and "/" becomes
			// "%2F"; on failure the input is returned unchanged.
			ret = URLEncoder.encode(ret, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return ret;
	}


}
