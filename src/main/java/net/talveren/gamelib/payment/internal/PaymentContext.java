/*
 * Holds the Android context and the library core together, so payment classes can receive both as
 * one object.
 */
package net.talveren.gamelib.payment.internal;

import android.content.Context;

import net.talveren.gamelib.core.Core;

public class PaymentContext {
    public final Context context;
    public final Core core;

    public PaymentContext(Context context, Core core) {
        this.context = context;
        this.core = core;
    }
}
