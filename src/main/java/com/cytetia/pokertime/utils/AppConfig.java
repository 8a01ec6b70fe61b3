/*
 * Holds the backend's Parse config in a process-wide singleton; the context argument is not used.
 * The constructor serves the cached config at once and fetches a fresh one in the background. On
 * success it replaces the config, rebuilds the store items and calls the listener only when an
 * activity has flagged a request and registered one. Each getter reads the current config and
 * falls back to its default when the key is missing.
 */
package com.cytetia.pokertime.utils;

import android.content.Context;
import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import objects.StoreObject;

/**
 * The values the backend's config gives (store items and texts, limits), fetched once per
 * process. Until they arrive the last fetched config, or else the defaults here, answer.
 */
public class AppConfig {

    private static final String TAG = "pokerTime";
    /**
     * Created on the first getInstance call.
     */
    private static AppConfig instance;

    private ParseConfig config;
    private ArrayList<StoreObject> storeItems;
    /**
     * Both this flag and the listener must be set before the fetch completes for the callback to
     * fire. An activity arriving later must read getStoreItems itself.
     */
    private boolean activityRequestedStoreItems;
    private storeItemsNotifyer storeItemsListener;

    public interface storeItemsNotifyer {
        void onStoreItemsReady();
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private AppConfig() {
        // The config cached from an earlier fetch answers until the background fetch completes.
        config = ParseConfig.getCurrentConfig();
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig newConfig, ParseException e) {
                // On failure the cached config stays in use and storeItems keeps its previous
                // value.
                if (e != null) {
                    Log.e(TAG, "Error getting config: " + e.getLocalizedMessage());
                    return;
                }
                config = newConfig;
                storeItems = StoreItemsFromConfig();
                if (activityRequestedStoreItems && storeItemsListener != null) {
                    storeItemsListener.onStoreItemsReady();
                }
            }
        });
    }

    private ArrayList<StoreObject> StoreItemsFromConfig() {
        ArrayList<StoreObject> items = new ArrayList<>();
        // Each entry needs a name, a sku and a numeric moneyReward; intValue turns 1000.0 into
        // 1000. A missing "storeItems" list gives an empty list.
        List<Map<String, Object>> list = config.getList("storeItems");
        if (list != null) {
            for (Map<String, Object> item : list) {
                items.add(new StoreObject((String) item.get("name"), (String) item.get("sku"),
                        ((Number) item.get("moneyReward")).intValue()));
            }
        }
        return items;
    }

    /**
     * Null until the backend's config has arrived.
     */
    public ArrayList<StoreObject> getStoreItems() {
        return storeItems;
    }

    /**
     * A linear search by sku, returning the first match or null.
     */
    public StoreObject GetStoreItemBySKU(String sku) {
        for (StoreObject item : storeItems) {
            if (item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    public void setActivityRequestedStoreItems(boolean requested) {
        activityRequestedStoreItems = requested;
    }

    public void setStoreItemsListener(storeItemsNotifyer listener) {
        storeItemsListener = listener;
    }

    public String getStoreMainTitle() {
        return config.getString("storeMainTitle", "Store");
    }

    public String getStoreMainDesc() {
        return config.getString("storeMainDesc", "Get more cash to play with");
    }

    /**
     * Defaults to 8 when the config has no value.
     */
    public int getTableMaxNumberOfPlayers() {
        return config.getInt("tableMaxNumberOfPlayers", 8);
    }

    public int getMain_max_value_to_not_format() {
        return config.getInt("main_max_value_to_not_format", 999999);
    }

    public int getTable_message_cash_max_value_for_soft_format() {
        return config.getInt("table_message_cash_max_value_for_soft_format", 99999);
    }

    public String getUserDetailsMainnoCashString() {
        return config.getString("userDetailsMainnoCashString", " (tap to get more)");
    }

    public String getError_table_with_strangers_no_money_title() {
        return config.getString("error_table_with_strangers_no_money_title", "No cash");
    }

    public String getError_table_with_strangers_no_money() {
        return config.getString("error_table_with_strangers_no_money", "You need cash to play with strangers. Open the store?");
    }
}
