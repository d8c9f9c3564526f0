// Stand-in for the Fyber SDK's TPNVideoValidationResult.
package com.fyber.ads.videos.mediation;

public enum TPNVideoValidationResult {
    Success,
    Error
}
