/*
 * Immutable pair of a result code and a URI, consumed by CustomTabManager.handleResult.
 */
package net.talveren.gamelib.core.internal;

import android.net.Uri;

/**
 * Custom Tab からの結果コードと URI を保持するデータクラス。
 */
public final class CustomTabResult {

    public final int code;
    public final Uri uri;

    public CustomTabResult(int code, Uri uri) {
        this.code = code;
        this.uri = uri;
    }

}
