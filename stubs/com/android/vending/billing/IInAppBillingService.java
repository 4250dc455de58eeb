// Stand-in for the Play Store's in-app billing service (billing API v3), absent from this machine.
// The store answers unpaid: billing is supported, it lists no product, owns nothing and refuses every
// purchase (response 4). Only a test's own calls (Stub.addProduct/addOwned/reset) change what it lists or owns.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    class Stub implements IInAppBillingService {
        private static final Stub STORE = new Stub();
        private static final Map<String, String> products = new LinkedHashMap<>();
        private static final ArrayList<String> ownedData = new ArrayList<>();
        private static final ArrayList<String> ownedSignatures = new ArrayList<>();

        private Stub() {}

        /** The one store of this machine; the binder is not needed. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        public static void addProduct(String sku, String price) {
            products.put(sku, price);
        }

        public static void addOwned(String purchaseJson, String signature) {
            ownedData.add(purchaseJson);
            ownedSignatures.add(signature);
        }

        public static void reset() {
            products.clear();
            ownedData.clear();
            ownedSignatures.clear();
        }

        private static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }

        @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        /**
         * Each entry carries only productId and price, fewer fields than the store's SKU details
         * JSON.
         */
        @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String price = products.get(sku);
                if (price != null) details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(price) + "}");
            }
            Bundle b = response(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(4);
        }

        /**
         * Every owned purchase comes in one page, with no continuation token or
         * INAPP_PURCHASE_ITEM_LIST, unlike the store; type and token are ignored.
         */
        @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = response(0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
            return b;
        }
    }
}
