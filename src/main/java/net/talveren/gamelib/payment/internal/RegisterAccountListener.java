/*
 * First step of registering a third-party account link. On success the result is taken as an ID
 * token and passed, with the player id and type 7, to the core's register call, which reports to
 * the same callback. Errors go straight to the callback if one is set.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.payment.Payment;

public final class RegisterAccountListener implements CallbackListener {
    public final CallbackListener callback;
    public final GameAccountManager manager;

    public RegisterAccountListener(GameAccountManager manager, Payment.Register3rdPartyUserAccountCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public final void onError(int stateCode, String statusMessage) {
        CallbackListener callbackListener = this.callback;
        if (callbackListener != null) {
            callbackListener.onError(stateCode, statusMessage);
        }
    }

    public final void onSuccess(Object result) {
        String idToken = (String) result;
        this.manager.core.register3rdPartyUserAccount(7, this.manager.gamesAccount.player.getPlayerId(), idToken, this.callback);
    }
}
