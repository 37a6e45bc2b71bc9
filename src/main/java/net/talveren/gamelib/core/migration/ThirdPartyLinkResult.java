/*
 * Immutable pair of error code and message that callers compare against 0; toString joins both, so
 * code 0 with a null message reads "errorCode=0, errorMessage=null".
 */
package net.talveren.gamelib.core.migration;

/**
 * The outcome of managing third-party account links: error code 0 means success.
 */
public final class ThirdPartyLinkResult {
    private final int errorCode;
    private final String errorMessage;

    public ThirdPartyLinkResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", errorMessage=" + errorMessage;
    }
}
