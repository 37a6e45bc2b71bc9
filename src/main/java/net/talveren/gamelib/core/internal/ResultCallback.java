/*
 * Empty marker type for CustomTabManager's listener; on notification the listener is cast to
 * BrowserViewHelper.CustomTabCallback.
 */
package net.talveren.gamelib.core.internal;

public interface ResultCallback {
}
