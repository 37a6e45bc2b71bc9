/*
 * Closes an automatic migration request by calling finishMigration on the handler's manager with a
 * success flag, a result code and a message. Error code 1000 counts as a timeout and ends with
 * 210005. Any other error is first reported once through the core log channel and ends with
 * 210003. Success ends with 210002.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.GLog;

public final class AutoMigrationListener implements CallbackListener {
    public final GameAccountManager.MigrationHandler callback;

    public AutoMigrationListener(GameAccountManager.MigrationHandler migrationHandler) {
        this.callback = migrationHandler;
    }

    /**
     * Each branch calls finishMigration once, so the migration is closed whatever error code
     * arrives.
     */
    public final void onError(int stateCode, String statusMessage) {
        GLog.i("h", "[AutoMigration] FAIL (requestMigration)." + "code=" + stateCode + ", message=" + statusMessage);
        // Timeout
        if (stateCode == 1000) {
            this.callback.manager.finishMigration(false, 210005, "Timeout automatic migration of gamelib authentication data by google-play-games.");
        } else {
            this.callback.manager.core.sendLogOnce("WGL_AND_AUTO_MIGRATION_FAIL_02", "code=" + stateCode + ", message=" + statusMessage, "<!subteam^SUBTEAM_ID>");
            this.callback.manager.finishMigration(false, 210003, "Failed automatic migration of gamelib authentication data by google-play-games. code=" + stateCode + ", message=" + statusMessage);
        }
    }

    public final void onSuccess(Object result) {
        GLog.i("h", "[AutoMigration] SUCCESS");
        this.callback.manager.finishMigration(true, 210002, "Successful automatic migration of gamelib authentication data by google-play-games.");
    }
}
