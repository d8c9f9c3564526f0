package torvito.fragment;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView fails on restoreState(null), which every web fragment calls on first
 * creation (Fragment.onViewStateRestored); a device's WebView returns null there. Registered for
 * all tests in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewStateShadow extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
