/*
 * Receives the intent that ends a Custom Tab flow, either a deep link coming back or an explicit
 * cancel action, and turns it into a CustomTabResult for the CustomTabManager singleton. It reads
 * the intent only once, when the activity is created.
 */
package net.talveren.gamelib.core.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.internal.CustomTabManager;
import net.talveren.gamelib.core.internal.CustomTabResult;

/**
 * カスタムタブからの deep link を受け取り、結果を CustomTabManager に渡す Activity。
 */
public class CustomTabActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri dataUri = intent.getData();
        GLog.i("CustomTabActivity", "onCreate: action=" + action + ", uri=" + dataUri);

        // 結果種別: 1 = deep link 受信, 2 = キャンセル
        if ("net.talveren.gamelib.core.customtabs.action.CANCEL".equals(action)) {
            CustomTabResult result = new CustomTabResult(2, null);
            CustomTabManager.getInstance().handleResult(this, result);
        } else {
            CustomTabResult result = new CustomTabResult(1, dataUri);
            CustomTabManager.getInstance().handleResult(this, result);
        }
    }
}
