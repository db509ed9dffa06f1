/*
 * Holds one product option: a name and id, a list of selectable values, and flags for multiple
 * choice and required. Each value carries its own checked state. It is parsed from service JSON,
 * where the Values array is optional. Its values can be rendered as plain comma-joined text, as
 * strings with an alternate-currency surcharge, or as HTML-styled Spanned items headed by a prompt
 * entry.
 */
package com.velvidor.model;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.JSONHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.UserPreferences;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAttribute implements Serializable {


    private String name;
    private int id;
    private ArrayList<ProductAttributeValue> values;
    private boolean isMultiple;
    private boolean isRequired;


    /**
     * A missing Id, Name, IsMultiple or IsRequired key throws before values is created, leaving it
     * null. An error inside Values keeps the entries parsed so far.
     */
    public ProductAttribute (JSONObject json) {
        try {
            this.setId(json.getInt("Id"));
            this.setName(json.getString("Name"));
            this.setMultiple(json.getBoolean("IsMultiple"));
            this.setRequired(json.getBoolean("IsRequired"));
            values = new ArrayList<ProductAttributeValue>();
            if ( JSONHelper.IsNodeExist(json, "Values")) {
                JSONArray json_attr  = json.getJSONArray("Values");
                for (int i = 0; i < json_attr.length(); i++){
                    JSONObject item = json_attr.getJSONObject(i);
                    ProductAttributeValue attributeValue = new ProductAttributeValue (item) ;
                    values.add(attributeValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ProductAttribute(){values = new ArrayList<ProductAttributeValue>();}

    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean isMultiple) {

        this.isMultiple = isMultiple;
    }

    public boolean isRequired() {

        return isRequired;
    }

    /**
     * True as soon as one value is checked; an empty list gives false.
     */
    public boolean isMultiChecked(){
       boolean ret = false;
        for (ProductAttributeValue option : this.values) {
           if (option.isChecked())
           {
               ret =  option.isChecked();
               break;
           }
        }
        return ret;
    }

    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<ProductAttributeValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<ProductAttributeValue> values) {
    }

    public void addAttributeValue(ProductAttributeValue value) {
        values.add(value);
    }

    /**
     * Joins the values with ", " and cuts the final separator, so S, M, L gives "S, M, L". No
     * values gives "".
     */
    public String getValuesAsString(){
        String ret = "";
        if ((getValues() != null) && (getValues().size() > 0)) {
            for (ProductAttributeValue pa : getValues()) {
                ret = ret.concat(pa.getAttributeValue()).concat(", ");
            }
            ret = ret.substring(0,ret.length()-2 );
        }
        return ret;
    }

    /**
     * Builds one string per value: the value text, " - ", and the surcharge from
     * CurrencyHelper.showAltCurrency.
     */
    public String[] getAttributeValues()
    {
        String[] values = new String[getValues().size()];
        for (int i = 0; i < getValues().size(); i++) {
            values[i] = getValues().get(i).getAttributeValue() + " - " + CurrencyHelper.showAltCurrency(getValues().get(i).getAdditionalPrice());
        }
        return values;
    }

    /**
     * Index 0 holds the choose_option prompt, so value i sits at i + 1 and the array is one longer
     * than the list. Only values with a positive BTC surcharge get the two price lines, bitcoin in
     * blue and fiat in red; the others show just their text.
     */
    public Spanned[] getAttributeValuesWithPrompt(Activity activity, String currencySymbol)
    {
        Spanned[] values = new Spanned[getValues().size() + 1];
        values[0] = Html.fromHtml(activity.getResources().getString(R.string.choose_option));
        for (int i = 0; i < getValues().size(); i++) {
            String val = getValues().get(i).getAttributeValue();
            if (getValues().get(i).getAdditionalPriceBTC() != null && getValues().get(i).getAdditionalPriceBTC().compareTo(BigDecimal.ZERO) > 0) {
                val += "&nbsp; &nbsp;<small><font color=\"#0099ff\">" + StringHelper.getPriceStringBTC(getValues().get(i).getAdditionalPriceBTC(), UserPreferences.GetBitcoinPreference(activity)) + "</font><br />";
                val += "&nbsp; &nbsp;<font color=\"#FF0000\"><small>" + StringHelper.getPriceString(getValues().get(i).getAdditionalPrice(), currencySymbol) + "</small></font></small>";
            }
            values[i + 1] = Html.fromHtml(val);
        }
        return values;
    }

    /**
     * Gives "Multiple choice" or "Single choice", with ", Required" appended when required.
     */
    public CharSequence getAdditionalParamsAsString(){
        String ret = "";
        ret = ret.concat(isMultiple() ? "Multiple choice" : "Single choice");
        if(isRequired())
            ret = ret.concat(", Required");
        return ret;
    }


}
