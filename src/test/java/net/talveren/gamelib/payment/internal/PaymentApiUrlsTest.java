/*
 * Checks that PaymentApiUrls picks its host from the "region" setting and builds endpoint paths
 * and query strings. "bne" and "GLS" select one host and a null region selects the other. The
 * static PurchaseSettings flag changes the commit endpoints, so it is reset after each test.
 */
package net.talveren.gamelib.payment.internal;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;

import org.junit.After;
import org.junit.Test;

public class PaymentApiUrlsTest {

    @After
    public void resetSettings() {
        PurchaseSettings.sForceFailPurchaseCommit = false;
    }

    /**
     * The settings map holds only "region"; a null value is allowed.
     */
    private static PaymentApiUrls urls(String region) {
        return new PaymentApiUrls(Collections.singletonMap("region", region));
    }

    @Test
    public void baseUrlFollowsTheRegion() {
        assertEquals("https://bn-payment.studio.example/v1.0/payment/productlist", urls("bne").productListUrl());
        assertEquals("https://gl-payment.platform.example/v1.0/payment/balance", urls(null).balanceUrl());
    }

    @Test
    public void queriesAndForcedCommitFailure() {
        PaymentApiUrls urls = urls("GLS");
        // Query parameters come in a fixed order; true for the last argument adds sort=desc.
        assertEquals("https://bn-payment.studio.example/v1.0/payment/balance/unit/history?provider_id=3&offset=20&limit=10&sort=desc",
                urls.balanceUnitHistoryByProviderUrl(3, 20, 10, true));
        assertEquals("https://bn-payment.studio.example/v1.0/payment/history?offset=0&limit=5", urls.historyUrl(0, 5));

        // While this static flag is set, both commit URLs end in "commitfail".
        PurchaseSettings.sForceFailPurchaseCommit = true;
        assertEquals("https://bn-payment.studio.example/v1.0/payment/purchase/commitfail", urls.purchaseCommitUrl());
        assertEquals("https://bn-payment.studio.example/v1.0/payment/subscription/purchase/commitfail",
                urls.subscriptionCommitUrl());
    }
}
