// Stand-in for Facebook Account Kit's AccountKitError.
package com.facebook.accountkit;

public final class AccountKitError {
    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return errorType.getMessage();
    }

    public enum Type {
        LOGIN_INVALIDATED("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
