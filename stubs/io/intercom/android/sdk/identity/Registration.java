// Stand-in for the Intercom SDK's Registration.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withUserAttributes(UserAttributes userAttributes) {
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
