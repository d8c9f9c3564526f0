// Stand-in for the Fyber SDK's MapUtils.
package com.fyber.utils;

import java.util.Map;

public class MapUtils {

    public static boolean isNotEmpty(Map map) {
        return map != null && !map.isEmpty();
    }
}
