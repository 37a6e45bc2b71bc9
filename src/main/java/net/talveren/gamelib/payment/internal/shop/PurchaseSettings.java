/*
 * Both flags are mutable statics, false until some code assigns them, and shared across the
 * process.
 */
package net.talveren.gamelib.payment.internal.shop;

/**
 * Switches for the purchase flow, set by developer builds.
 */
public final class PurchaseSettings {
	public static boolean sForceFailPurchaseCommit = false;
	public static boolean sPrioritizeGameLibProductList = false;
}
