// Stand-in for OneSignal's OSPermissionSubscriptionState.
package com.onesignal;

public class OSPermissionSubscriptionState {
    private final OSPermissionState permissionStatus = new OSPermissionState();

    public OSPermissionState getPermissionStatus() {
        return permissionStatus;
    }
}
