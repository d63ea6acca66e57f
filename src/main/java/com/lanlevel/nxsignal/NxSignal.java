package com.lanlevel.nxsignal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the NxSignal API. Besides the events that NxSignal
 * generates itself, additional events can be reported with the following methods.
 */
public class NxSignal extends BroadcastReceiver {
	private final static String TAG = "NxSignal";

	/**
	 * Returns null when the INAPP_PURCHASE_DATA extra is missing or is not valid JSON.
	 */
	private static JSONObject getInAppPurchaseDataJson(Intent purchaseIntent) {
		JSONObject intentIappDataJson = null;
		String intentIappData = purchaseIntent.getStringExtra("INAPP_PURCHASE_DATA");
		if (intentIappData == null) {
			NxLogger.error(TAG, "[getInAppPurchaseDataJson] Intent receipt has no INAPP_PURCHASE_DATA");
			return null;
		}
		try {
			intentIappDataJson = new JSONObject(intentIappData);
		} catch (JSONException e) {
			NxLogger.error(TAG, "[getInAppPurchaseDataJson] Error converting receipt string to JSONObject.");
		}
		return intentIappDataJson;
	}
	/**
	 * Returns the first DETAILS_LIST entry whose productId matches ignoring case. Entries that
	 * fail to parse or lack productId are logged and skipped. Returns null when the list is absent
	 * or nothing matches.
	 */
	private static JSONObject getSkuDetailsJson(String productId, Bundle skuDetails) {
		JSONObject skuJson = null;
		ArrayList<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (skuDetailsList == null) {
			NxLogger.error(TAG, "[getSkuDetailsJson] SKUs bundle has no DETAILS_LIST array list.");
			return null;
		}
		for (String skuDetailsString : skuDetailsList) {
			try {
				JSONObject testSkuJson = new JSONObject(skuDetailsString);
				if (testSkuJson.getString("productId").equalsIgnoreCase(productId)) {
					skuJson = testSkuJson;
					break;
				}
			} catch (JSONException e) {
				NxLogger.error(TAG, "[getSkuDetailsJson] Error converting SKU string to JSONObject.");
			}
		}

		if (skuJson == null) {
			NxLogger.error(TAG, "[getSkuDetailsJson] SKUs bundle did not have any products that matched product ID " + productId);
		}
		return skuJson;
	}
	/**
	 * True only when the receipt's productId was read and a matching SKU entry exists with the
	 * same id, ignoring case.
	 */
	private static boolean receiptDataMatchesSkuDetails(Intent purchaseIntent, Bundle skuDetails) {
		JSONObject iappDataJson = getInAppPurchaseDataJson(purchaseIntent);
		String receiptProductId = null;
		if (iappDataJson != null) {
			try {
				receiptProductId = iappDataJson.getString("productId");
			} catch (JSONException e) {
				NxLogger.error(TAG, "[receiptDataMatchesSkuDetails] JSONObject of Intent receipt has no productId. "
						+ e.getLocalizedMessage());
			}
		}
		String skuProductId = null;
		if (receiptProductId != null) {
			JSONObject skuDetailsJson = getSkuDetailsJson(receiptProductId, skuDetails);
			if (skuDetailsJson != null) {
				try {
					skuProductId = skuDetailsJson.getString("productId");
				} catch (JSONException e) {
					NxLogger.error(TAG, "[receiptDataMatchesSkuDetails] JSONObject of retrieved sku from Bundle has no productId. "
							+ e.getLocalizedMessage());
				}
			}
		}
		if (receiptProductId != null && skuProductId != null && receiptProductId.equalsIgnoreCase(skuProductId)) {
			return true;
		}
		return false;
	}
	
    /**
     * Forwards every broadcast to the adapter manager unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NxActivityManager.onReceive(context, intent);
    }

    /**
     * Reports a custom event to NxSignal.
     * @param  eventType  The name of the custom event.
     * @param  params Parameters for event
     * @param  extras Extra data for event (Optional Param)
     */
    public static void reportCustomEvent(String eventType,
                                         Map<String, Object> params, Map<String, Object> extras)
    {
        // Only the event type is checked here; null values in params are dropped later in
        // eventInternal.
        if (eventType == null || eventType.isEmpty()){
            NxLogger.error(TAG, "[reportCustomEvent] Event type is null or an empty string. Dropping custom event.");
            return;
        } 

        NxActivityManager.getInstance().sendEvent(eventType, params, extras);
    }

    /**
     * Reports an economy event.
     * @param  type Type of economy event
     * @param  currencyType Type of currency, e.g. in-game gold
     * @param  currencyAmount Amount of currency involved
     * @param  currencyBalance Currency balance
     * @param  source Item or action that gave the player currency, e.g. "new user"
     * @param  action Action that resulted in spending currency (optional param)
     * @param  target Target of the action (optional param)
     * @param  params Parameters for event (optional param)
     */
    public static void reportEconEvent(NxSignalEconType type, String currencyType,
                                       Long currencyAmount, Long currencyBalance, String source, String action,
            String target, Map<String, Object> params)
    {
        NxLogger.verbose(TAG, "[reportEconEvent] Function called.");

        // Copies the params so the caller's map is never modified.
        Map<String, Object> econParams = (params != null) ? new HashMap<>(params)
                : new HashMap< >();

        if (type == null) {
            NxLogger.error(TAG, "[reportEconEvent] Economy type given is not handled.");
            return;
        }
        // These fixed keys overwrite any same-named caller params. A null currency argument is
        // removed later with a warning.
        econParams.put("econ_type", type.toString());
        econParams.put("virtual_currency_type",	currencyType);
        econParams.put("virtual_currency_amount",currencyAmount);
        econParams.put("virtual_currency_balance", currencyBalance);
        econParams.put("source", source);

        // Optional fields are omitted when null, not sent as null.
        if (action != null) {
            econParams.put("action", action);
        }

        if (target != null) {
            econParams.put("target", target);
        }

        NxSignal.reportCustomEvent("econ_f", econParams, null);
    }

    /**
     * Reports a launch event
     * @param  type  The type of launch.
     */
    public static void reportLaunchEvent(NxLaunchType type)
    {
        reportLaunchEvent(type, null);
    }

    /**
     * Reports a launch event
     * @param  type  The type of launch.
     * @param  params Parameters for event
     */
    public static void reportLaunchEvent(NxLaunchType type, Map<String, Object> params)
    {
        NxLogger.verbose(TAG, "[reportLaunchEvent] Function called.");

        // Prevents duplicate launch_f events, since onResumeUpdate already reports them when
        // auto-tracking is on.
        if (NxAndroidHelper.getInstance().getOptions().isAutoTrackLaunchEvents())
        {
            NxLogger.warn(TAG, "[reportLaunchEvent] Auto-tracking of launch events already occurring. Ignoring manual launch event calls.");
            return;
        }

        Map<String, Object> launchParams = (params != null) ? new HashMap<>(params) : new HashMap< >();

        // A null type throws NullPointerException here.
        launchParams.put("launch_type", type.toString());
        NxSignal.reportCustomEvent("launch_f", launchParams, null);
    }

    /**
     * Report a revenue event.
     * @param  skuDetails  The SKUs bundle that has the details for this certain product.
     * @param  receipt  The receipt sent in the Intent when the purchase response was completed.
     */
    public static void reportRevenue(Bundle skuDetails, Intent receipt)
    {
        reportRevenue(skuDetails, receipt, null);
    }

    /**
     * Report a revenue event.
     * @param  skuDetails  The SKUs bundle that has the details for this certain product.
     * @param  receipt  The receipt sent in the Intent when the purchase response was completed.
     * @param params Parameters for event
     */
    public static void reportRevenue(Bundle skuDetails, Intent receipt, Map<String, Object> params)
    {
        NxLogger.verbose(TAG, "[reportRevenue] Function called.");

        // Check for null Bundle skuDetails and receipt
        if (skuDetails == null) {
            NxLogger.error(TAG, "[reportRevenue] Bundle SKUs is null. Dropping revenue event.");
            return;
        }
        if (receipt == null) {
            NxLogger.error(TAG, "[reportRevenue] Intent receipt is null. Dropping revenue event.");
            return;
        }

        // Check if sku and receipt have the same product ID
        if (!receiptDataMatchesSkuDetails(receipt, skuDetails)) {
            NxLogger.error(TAG, "[reportRevenue] Provided Bundle of skuDetails did not match what was in the Intent receipt data. Dropping revenue event.");
            return;
        }

        // Now we are sure that skuDetailsBundle and receipt are a match. We can safely extract the key-values
        // into the parameters map that will be sent when we report the event.
        String keyAccessed = "";
        // The match check above guarantees both lookups return non-null objects. keyAccessed
        // records the last key tried, for the error log.
        try {
            JSONObject iappDataJson = getInAppPurchaseDataJson(receipt);
            JSONObject skuDetailsJson = null;

            keyAccessed = "productId";
            String productId = iappDataJson.getString(keyAccessed);
            skuDetailsJson = getSkuDetailsJson(productId, skuDetails);

            keyAccessed = "price";
            String displayedPrice = skuDetailsJson.getString(keyAccessed);
            keyAccessed = "price_currency_code";
            String priceLocale = skuDetailsJson.getString(keyAccessed);
            keyAccessed = "orderId";
            String receiptId = iappDataJson.getString(keyAccessed);

            Map<String, Object> revenueParams = new HashMap<>();
            // populate the revenue parameters that are explicit fields
            revenueParams.put("store_id", "Google Play");
            revenueParams.put("payment_type", "currency");
            revenueParams.put("displayed_price", displayedPrice);
            revenueParams.put("price_locale", priceLocale);
            revenueParams.put("iap_sku", productId);
            revenueParams.put("receipt_id", receiptId);

            // add all params to send with the purchase event
            if (params != null) {
                // Caller params are added after the explicit fields, so the same keys (for example
                // "store_id") are replaced.
                revenueParams.putAll(params);
            }

            // populate the revenue parameters that won't be sent to the server
            Map<String, Object> revenueExtras = new HashMap<>();

            revenueExtras.put("nx_revenue_sku_details", skuDetails);
            revenueExtras.put("nx_revenue_receipt", receipt);

            // numeric price converted from micros
            String numericPrice = skuDetailsJson.getString("price_amount_micros");
            // For example, 990000 micros becomes 0.99.
            Double price = Double.parseDouble(numericPrice) / 1_000_000d;
            revenueExtras.put("numeric_price", price);
            NxSignal.reportCustomEvent("purchase_f", revenueParams, revenueExtras);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[reportRevenue] Error extracting value from JSONObject with key " + keyAccessed + " Dropping revenue event.");
        }
    }

    /**
     * Set global default values for events
     * @param  values  Default values to use for events
     */
    public static void setGlobalDefaultValues(Map<String, Object> values)
    {
        NxActivityManager.getInstance().setFieldDefaultValues(values);
    }

    /**
     * Set optional values for NxSignal. 
     * @param  options Options to set for NxSignal
     */
    public static void setOptions(NxSignalOptions options) {
        // The console-logging flag is copied into the stored options, and the logger takes the
        // level and the flag from then on.
        if (options == null) {
            NxLogger.fatal(TAG, "[setOptions] NxSignalOptions option can not be null!!!");
            throw new NullPointerException("NxSignalOptions option can not be null!!!");
        }
        NxAndroidHelper.getInstance().getOptions().setOutputLoggingToConsole(options.isOutputLoggingToConsole());
        NxLogger.setCurrentLogLevelFromString(options.getLogLevel());
        NxLogger.setIsOutputLoggingToConsole(options.isOutputLoggingToConsole());
    }

    /**
     * Initialize NxSignal with an api key.
     * @param  mainActivity Currently active Android Activity
     * @param  apiKey API key for NxSignal
     * @param  options Options for NxSignal
     */
    public static void start(Activity mainActivity, String apiKey, NxSignalOptions options) {
        // The API key is stored before the null checks, so a throw below leaves it set.
        NxAndroidHelper nxAndroidHelper = NxAndroidHelper.getInstance();

        nxAndroidHelper.setApiKey(apiKey);

        if (mainActivity == null) {
            NxLogger.fatal(TAG, "[start] Activity mainActivity can not be null!!!");
            throw new NullPointerException("Activity mainActivity can not be null!!!");
        }
        nxAndroidHelper.setMainActivity(mainActivity);

        if (options == null) {
            NxLogger.fatal(TAG, "[start] NxSignalOptions option can not be null!!!");
            throw new NullPointerException("NxSignalOptions option can not be null!!!");
        }
        nxAndroidHelper.setOptions(options);

        // Logging is configured before the managers are created, so their startup logs use this
        // level.
        NxLogger.setCurrentLogLevelFromString(options.getLogLevel());
        NxLogger.setIsOutputLoggingToConsole(options.isOutputLoggingToConsole());

        // Call getInstance()'s in order to ensure instance creation and register application's Lifecycle
        NxActivityManager.getInstance();
        // Creating the activity manager registers the lifecycle callbacks, which requires the main
        // activity set above.
        NxConfigurationManager.getInstance();
    }
}
