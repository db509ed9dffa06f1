/*
 * Describes whether one supported altcoin is available, parsed from Gson JSON. GetNodes builds one
 * node per array element, and each node reads CoinName through SupportedAltcoins.fromString and
 * IsAvailable as a boolean.
 */
package com.velvidor.model;

import com.velvidor.enums.SupportedAltcoins;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CoinNode {
    public static List<CoinNode> GetNodes(JsonArray jArray) {

        List<CoinNode> nodes = new ArrayList<CoinNode>();

        // Each element must be an object with CoinName and IsAvailable; otherwise the conversion
        // throws.
        for(JsonElement obj : jArray) {
            JsonObject item = obj.getAsJsonObject();
            CoinNode node = new CoinNode(item);
            nodes.add(node);
        }

        return nodes;
    }

    /**
     * Leaves the coin null and availability false.
     */
    public CoinNode(JSONObject json) {

    }

    public CoinNode(JsonObject item) {
        this.setAltCoin(item.get("CoinName").getAsString());
        this.setAvailable(item.get("IsAvailable").getAsBoolean());
    }

    private SupportedAltcoins altCoin;
    private boolean isAvailable;

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public SupportedAltcoins getAltCoin() {
        return altCoin;
    }

    public void setAltCoin(String altCoin) {
        this.altCoin = SupportedAltcoins.fromString(altCoin);
    }
}
