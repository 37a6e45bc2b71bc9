/*
 * Single-method receiver for a Custom Tab's outcome: a URI when one came back, null when none did.
 */
package net.talveren.gamelib.core.internal;

import android.net.Uri;

/**
 * Told by CustomTabCallbackActivity when a Custom Tab returns, with the returned URI or null.
 */
public interface CustomTabCompleteListener {
    void onComplete(Uri uri);
}
