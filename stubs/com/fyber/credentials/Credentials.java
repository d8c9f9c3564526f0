// Stand-in for the Fyber SDK's Credentials.
package com.fyber.credentials;

public final class Credentials {
    private final String appId;
    private final String userId;
    private final String securityToken;

    public Credentials(String appId, String userId, String securityToken) {
        this.appId = appId;
        this.userId = userId;
        this.securityToken = securityToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public static boolean isAdvertiserAppId(String appId) {
        // The stand-in knows no advertiser app ids.
        return false;
    }
}
