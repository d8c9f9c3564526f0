// Stand-in for OneSignal's OSPermissionState: notifications are taken as allowed.
package com.onesignal;

public class OSPermissionState {

    public boolean getEnabled() {
        return true;
    }
}
