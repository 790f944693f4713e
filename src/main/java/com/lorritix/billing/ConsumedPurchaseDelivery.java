/*
 * Runnable that BillingHelper queues on the activity's event queue; when run, it passes its stored
 * SKU to native delivery.
 */
package com.lorritix.billing;

public class ConsumedPurchaseDelivery implements Runnable {

    public final String sku;

    public ConsumedPurchaseDelivery(BillingHelper billingHelper, String sku) {
        this.sku = sku;
    }

    @Override
    public void run() {
        BillingInterface.nativeDeliverConsumedPurchase(sku);
    }
}
