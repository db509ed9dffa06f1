/*
 * Shows a price as formatted altcoin text in blue and opens AltCoinsActivity with that price when
 * tapped. setText parses numeric text into price and replaces it with the string StringHelper
 * builds for the current altcoin, which is Bitcoin when none is set. The view always stays its own
 * click listener: the constructors register it through super, and setOnClickListener only stores
 * the caller's listener, which onClick runs before starting the activity.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velvidor.activities.common.AltCoinsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;

import java.math.BigDecimal;

public class BTCPriceTextView extends TextView implements View.OnClickListener {

    Context cntx;
    BitcoinLevel bitcoinLevelSetting;
    /**
     * Holds the last value parsed by setText; it stays null until numeric text arrives, and it is
     * kept when later text is the loading or not-available string.
     */
    BigDecimal price;
    private SupportedAltcoins altcoin;
    /**
     * Listener given by callers; onClick runs it, but it is never registered with the view itself.
     */
    View.OnClickListener _wrappedOnClickListener;
    public BTCPriceTextView(Context context) {
        super(context);
        // Calls super so that this view, not a wrapped listener, receives the clicks.
        super.setOnClickListener(this);
        this.cntx = context;
        bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(this.cntx);
        this.setTextColor(context.getResources().getColor(R.color.BLUE));
    }

    public BTCPriceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
        this.cntx = context;
        bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(this.cntx);
        this.setTextColor(context.getResources().getColor(R.color.BLUE));

    }

    /**
     * Text that is empty or equal to the loading or not-available string is shown unchanged. Any
     * other text must parse as a decimal, or the BigDecimal constructor throws
     * NumberFormatException. It reads getContext(), as the TextView constructor calls it with
     * the layout's text before cntx is set.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text.length() <= 0
            || text.toString().equalsIgnoreCase(getContext().getResources().getString(R.string.loading))
            || text.toString().equalsIgnoreCase(getContext().getResources().getString(R.string.btc_not_available))) {
            super.setText(text, BufferType.SPANNABLE);
            return;
        }

        price = new BigDecimal(text.toString());
        // The altcoin is read at this moment; setAltcoin alone does not reformat text already
        // shown.
        super.setText(StringHelper.getPriceStringAltcoin(getContext(), price, altcoin == null ? SupportedAltcoins.Bitcoin : altcoin), BufferType.SPANNABLE);
    }

    public BTCPriceTextView(
                            Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        super.setOnClickListener(this);
        this.cntx = context;
        bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(this.cntx);
        this.setTextColor(context.getResources().getColor(R.color.BLUE));
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);


    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        _wrappedOnClickListener = l;
    }


    @Override
    public void onClick(View v) {
        if(_wrappedOnClickListener != null)
            _wrappedOnClickListener.onClick(v);

        // With no parsed price, the tap only reaches the caller's listener.
        if (price == null) {
            return;
        }

        Intent i = new Intent(cntx, AltCoinsActivity.class);
        // The price travels as its decimal string under the key price.
        i.putExtra("price", String.valueOf(price));
        cntx.startActivity(i);
    }

    public SupportedAltcoins getAltcoin() {
        return altcoin;
    }

    public void setAltcoin(SupportedAltcoins altcoin) {
        this.altcoin = altcoin;
    }
}
