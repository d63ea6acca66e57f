/*
 * Builds SKU details and purchase receipts and reports revenue four times. Only a receipt whose
 * productId matches a details entry, ignoring case, must produce purchase_f. That event takes
 * iap_sku from the receipt, price fields from the details and the receipt id from orderId. Extra
 * parameters are passed through.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class RevenueTest {

    /**
     * Every receipt uses orderId GPA.1, so receipt_id in the event is always "GPA.1".
     */
    private static Intent receipt(String productId) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"" + productId + "\", \"orderId\": \"GPA.1\"}");
    }

    /** purchase_f from the SKU details and the receipt; a receipt that does not match is dropped. */
    @Test
    public void aMatchingReceiptReportsAPurchase() throws Exception {
        NxSignalServer server = startServer();
        startApp(options(server, false));
        await("signature", () -> NxSDKGeneratedValues.getInstance().isReady());
        Bundle skuDetails = new Bundle();
        // The unparseable first entry must be skipped without stopping the search for gem_pack.
        skuDetails.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList("not json",
                "{\"productId\": \"gem_pack\", \"price\": \"$0.99\", \"price_currency_code\": \"USD\", \"price_amount_micros\": \"990000\"}")));

        // No details entry for sword_pack; dropped.
        NxSignal.reportRevenue(skuDetails, receipt("sword_pack"));
        // Intent without INAPP_PURCHASE_DATA; dropped.
        NxSignal.reportRevenue(skuDetails, new Intent());
        // Details bundle without DETAILS_LIST; dropped.
        NxSignal.reportRevenue(new Bundle(), receipt("gem_pack"));
        // GEM_PACK matches gem_pack regardless of case; the event keeps the receipt's uppercase
        // spelling and adds payment_type.
        NxSignal.reportRevenue(skuDetails, receipt("GEM_PACK"), Collections.singletonMap("payment_type", "gems"));

        await("purchase_f", () -> events(server, "purchase_f").size() == 1);
        JSONObject purchase = events(server, "purchase_f").get(0);
        assertEquals("GEM_PACK", purchase.getString("iap_sku"));
        assertEquals("$0.99", purchase.getString("displayed_price"));
        assertEquals("USD", purchase.getString("price_locale"));
        assertEquals("GPA.1", purchase.getString("receipt_id"));
        assertEquals("Google Play", purchase.getString("store_id"));
        assertEquals("gems", purchase.getString("payment_type"));
        // Confirms that none of the three dropped reports turns up late.
        Thread.sleep(500);
        assertEquals(1, events(server, "purchase_f").size());
        server.stop();
    }
}
