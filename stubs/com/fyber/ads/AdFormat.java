// Stand-in for the Fyber SDK's AdFormat.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO
}
