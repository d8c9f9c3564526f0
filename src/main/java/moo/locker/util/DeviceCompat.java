package moo.locker.util;

import java.lang.reflect.Method;

public class DeviceCompat {

    /**
     * True when the device does not run MIUI, whose floating-window permission is checked apart.
     */
    public static boolean isCompatible() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            String miuiVersion = (String) get.invoke(null, "ro.miui.ui.version.name");
            return miuiVersion == null || miuiVersion.isEmpty();
        } catch (Exception e) {
            return true;
        }
    }
}
