package moo.locker.common;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Listens for a fingerprint and shows the system's help and error texts in the given text view.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final TextView statusText;
    private final FingerprintCallback callback;

    public interface FingerprintCallback {
        void onFingerprintSuccess();

        void onFingerprintError();
    }

    public static class FingerprintHandler {
        private final FingerprintManager fingerprintManager;

        public FingerprintHandler(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        /**
         * Null without a fingerprint service.
         */
        public FingerprintAuthenticator build(ImageView icon, TextView text, FingerprintCallback callback) {
            return fingerprintManager == null ? null : new FingerprintAuthenticator(fingerprintManager, text, callback);
        }
    }

    private FingerprintAuthenticator(FingerprintManager fingerprintManager, TextView statusText, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.statusText = statusText;
        this.callback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        fingerprintManager.authenticate(null, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onFingerprintSuccess();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        statusText.setText(helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        statusText.setText(errString);
        callback.onFingerprintError();
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFingerprintError();
    }
}
