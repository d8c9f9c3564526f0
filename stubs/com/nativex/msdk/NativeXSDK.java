// Stand-in for the NativeX (Mobvista) ads SDK's NativeXSDK; no ad network is reached.
package com.nativex.msdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class NativeXSDK {

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configurationMap, Application application) {
    }
}
