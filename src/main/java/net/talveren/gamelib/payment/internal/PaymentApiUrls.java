/*
 * Builds payment and linked-account endpoint URLs by appending fixed paths to mBaseUrl from
 * RequestUrl, plus offset, limit, sort and provider_id query parameters for the paged ones. The
 * region overrides choose the host suffix and the domain. BNE and GLS, in any letter case, map to
 * the secondary pair; every other region, null included, maps to the default pair. The two commit
 * URLs also react to PurchaseSettings.sForceFailPurchaseCommit.
 */
package net.talveren.gamelib.payment.internal;

import java.util.Map;

import net.talveren.gamelib.core.http.RequestUrl;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;

public final class PaymentApiUrls extends RequestUrl {
	public static final int DEFAULT_OFFSET = 0;

	public PaymentApiUrls(Map<String, String> urls) {
		super(urls);
	}

	@Override
	public String getProductionUrlSuffix(String region) {
		// equalsIgnoreCase on a literal returns false for a null region, so null gets the default
		// suffix.
		boolean isSecondaryRegion =
				"BNE".equalsIgnoreCase(region)
				|| "GLS".equalsIgnoreCase(region);
		return isSecondaryRegion ?
				"studio.example" : "platform.example";
	}

	public String productListUrl() {
		// Each path starts with "/" and is appended to mBaseUrl unchanged.
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/productlist");
		return builder.toString();
	}

	public String balanceUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/balance");
		return builder.toString();
	}

	/**
	 * Offset 20 and limit 10 give .../v1.0/payment/history?offset=20&limit=10. Neither number is
	 * range-checked, so negative values pass through.
	 */
	public String historyUrl(int offset, int limit) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/history");
		builder.append("?offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		return builder.toString();
	}

	/**
	 * Offset 0, limit 50 and isDescending true give ?offset=0&limit=50&sort=desc; false gives
	 * sort=asc.
	 */
	public String balanceUnitHistoryUrl(int offset, int limit, boolean isDescending) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/balance/unit/history");
		builder.append("?offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		builder.append("&sort=");
		builder.append(isDescending ? "desc" : "asc");
		return builder.toString();
	}

	/**
	 * Same path as balanceUnitHistoryUrl, with provider_id placed first. Provider 3, offset 0,
	 * limit 10 and false give ?provider_id=3&offset=0&limit=10&sort=asc.
	 */
	public String balanceUnitHistoryByProviderUrl(int providerId,
			int offset, int limit, boolean isDescending) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/balance/unit/history");
		builder.append("?provider_id=");
		builder.append(providerId);
		builder.append("&offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		builder.append("&sort=");
		builder.append(isDescending ? "desc" : "asc");
		return builder.toString();
	}

	/**
	 * List counterpart of the unit history URL, taking the same offset, limit and sort parameters.
	 */
	public String balanceUnitListUrl(int offset, int limit, boolean isDescending) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/balance/unit/list");
		builder.append("?offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		builder.append("&sort=");
		builder.append(isDescending ? "desc" : "asc");
		return builder.toString();
	}

	/**
	 * Puts provider_id ahead of the paging parameters, in the same order as
	 * balanceUnitHistoryByProviderUrl.
	 */
	public String balanceUnitListByProviderUrl(int providerId, int offset, int limit, boolean isDescending) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/balance/unit/list");
		builder.append("?provider_id=");
		builder.append(providerId);
		builder.append("&offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		builder.append("&sort=");
		builder.append(isDescending ? "desc" : "asc");
		return builder.toString();
	}

	public String purchaseUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/purchase");
		return builder.toString();
	}

	public String purchaseAlertUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/purchase/alert");
		return builder.toString();
	}

	public String purchaseCommitUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/purchase/commit");

		String commitUrl = builder.toString();
		// With the flag set, the URL ends in .../purchase/commitfail instead of
		// .../purchase/commit. The flag is read on every call, so changing it affects the next URL
		// built.
		if (PurchaseSettings.sForceFailPurchaseCommit) {
			commitUrl += "fail";
		}
		return commitUrl;
	}

	public String ageVerificationUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/ageverification");
		return builder.toString();
	}

	public String alertSettingUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/purchase/alert/setting");
		return builder.toString();
	}

	public String alertSettingUpdateUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/purchase/alert/setting/update");
		return builder.toString();
	}

	public String refundBalanceUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/refund/balance");
		return builder.toString();
	}

	/**
	 * This path and the next one sit under /v1.0/linked rather than /v1.0/payment.
	 */
	public String linkedActiveInfoUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/linked/active/info");
		return builder.toString();
	}

	public String linkedActiveUpdateUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/linked/active/update");
		return builder.toString();
	}

	public String subscriptionProductListUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/subscription/productlist");
		return builder.toString();
	}

	public String subscriptionPurchaseUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/subscription/purchase");
		return builder.toString();
	}

	public String subscriptionCommitUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/subscription/purchase/commit");

		String commitUrl = builder.toString();
		// Same switch as purchaseCommitUrl, giving .../subscription/purchase/commitfail when the
		// flag is set.
		if (PurchaseSettings.sForceFailPurchaseCommit) {
			commitUrl += "fail";
		}
		return commitUrl;
	}

	public String subscriptionStatusUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/subscription/status");
		return builder.toString();
	}

	public String ticketStatusUrl() {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/ticket/status");
		return builder.toString();
	}

	/**
	 * Paged like historyUrl, with no sort parameter.
	 */
	public String subscriptionHistoryUrl(int offset, int limit) {
		final StringBuilder builder = new StringBuilder(mBaseUrl);
		builder.append("/v1.0/payment/subscription/history");
		builder.append("?offset=");
		builder.append(offset);
		builder.append("&limit=");
		builder.append(limit);
		return builder.toString();
	}

	@Override
	public String getDomain(String region) {
		// Uses the same region test as getProductionUrlSuffix, so a region's host suffix and
		// domain come from the same pair.
		boolean isSecondaryRegion =
				"BNE".equalsIgnoreCase(region)
				|| "GLS".equalsIgnoreCase(region);
		return isSecondaryRegion ?
				"bn-payment" : "gl-payment";
	}

}
