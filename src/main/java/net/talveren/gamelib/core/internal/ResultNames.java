/*
 * Maps result codes to log names: 1 gives SUCCESS, 2 gives CANCEL and any other code gives the
 * string "null".
 */
package net.talveren.gamelib.core.internal;

public final class ResultNames {
    public static String resultName(int resultCode) {
        if (resultCode == 1) {
            return "SUCCESS";
        }
        if (resultCode == 2) {
            return "CANCEL";
        }

        return "null";
    }

}
