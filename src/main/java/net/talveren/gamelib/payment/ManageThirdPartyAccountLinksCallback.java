/*
 * Wraps a completion listener for managing third-party account links. The result object carries
 * its own error code, so the single onComplete path chooses between a failure entry and a success
 * entry before passing the same result on.
 */
package net.talveren.gamelib.payment;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.WGLCompleteListener;
import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;

public final class ManageThirdPartyAccountLinksCallback implements WGLCompleteListener {

    public final WGLCompleteListener delegate;

    public ManageThirdPartyAccountLinksCallback(WGLCompleteListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onComplete(Object response) {

        ThirdPartyLinkResult result = (ThirdPartyLinkResult)response;
        if (GLDev.isEnabled()) {
            // A non-zero code counts as failure and logs that code and message. For example, code
            // 0 logs success with the result's string form.
            if (result.getErrorCode() != 0) {
                GLDev.findTransactionLog("Payment.manage3rdPartyAccountLinks")
                        .failure(result.getErrorCode(), result.getErrorMessage());
            } else {
                GLDev.findTransactionLog("Payment.manage3rdPartyAccountLinks").success(result.toString());
            }
        }

        // The delegate receives the result whether it failed or succeeded, and it must be
        // non-null.
        delegate.onComplete(result);
    }
}
