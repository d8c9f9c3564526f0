// Stand-in for Facebook Account Kit's AccountKitLoginResult.
package com.facebook.accountkit;

public final class AccountKitLoginResult {
    private final AccessToken accessToken;

    AccountKitLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return false;
    }
}
