// Stand-in for the NativeX ads SDK's NativeXSDKFactory.
package com.nativex.msdk.out;

import com.nativex.msdk.NativeXSDK;

public class NativeXSDKFactory {
    private static final NativeXSDK sdk = new NativeXSDK();

    public static NativeXSDK getNativeXSDK() {
        return sdk;
    }
}
