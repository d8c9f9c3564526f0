/*
 * The unlock panel of the lock screen, built for the security level stored in SharedSettingsStore:
 * level 0 shows the default layout, level 1 a PIN pad, and any other level nothing. In PIN mode,
 * KeyboardView key presses arrive at onKeyPressed, which edits the PIN field. afterTextChanged
 * checks the PIN once four characters are entered. A match, or a fingerprint success, calls the
 * PinUnlockListener, so setListener must be called before either can happen.
 * updateFingerprintState shows the fingerprint controls and starts listening only on Android M or
 * later, with hardware present and an authenticator available.
 */
package moo.locker.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import moo.locker.R;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.common.FingerprintAuthenticator;
import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardListener;
import moo.locker.util.AppResources;
import moo.locker.util.PrefsStore;

public class SecurityView extends RelativeLayout implements TextWatcher, FingerprintAuthenticator.FingerprintCallback, KeyboardListener {
    public interface PinUnlockListener {
        public void onPinCorrect();
    }
    private PrefsStore preferenceStore;
    private PinUnlockListener listener;
    private EditText pinPassword;
    private TextView pinTutorial;
    /**
     * The source of both the security level and the stored PIN.
     */
    private final SharedSettingsStore pinStore;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    public SecurityView(Context context) {
        this(context, null, 0);
    }

    public SecurityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecurityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        preferenceStore = new PrefsStore(context);
        pinStore = new SharedSettingsStore(context);
        // 0: default lock screen, 1: PIN code
        switch(pinStore.getLevel()) {
            case 0: {
                addDefaultLayout();
                break;
            }

            case 1: {
                addPinLayout();
                break;
            }

            default: {
                //Unknown level, do nothing.
            }
        }
    }

    private void addDefaultLayout() {
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.fragment_lockscreen_default, this, false);
        addView(contentView);
    }

    private void addPinLayout() {
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_pin_lockscreen, this, false);
        pinTutorial = (TextView) contentView.findViewById(R.id.pin_tutorial);
        pinTutorial.setText(AppResources.getText(R.string.pin_code_validate));

        KeyboardView keyboardView = (KeyboardView) contentView.findViewById(R.id.pin_keyboard);
        // Makes this view the receiver of both key presses and ripple ends.
        keyboardView.setKeyboardButtonClickedListener(this);

        pinPassword = (EditText) contentView.findViewById(R.id.pin_password);
        pinPassword.getBackground().setColorFilter(AppResources.getColor(R.color.white),
                PorterDuff.Mode.SRC_IN);
        // With no key listener the field takes no typed input; digits arrive only through
        // onKeyPressed.
        pinPassword.setKeyListener(null);
        pinPassword.addTextChangedListener(this);

        fingerprintIcon = (ImageView) contentView.findViewById(R.id.pin_code_fingerprint_imageview);
        fingerprintText = (TextView) contentView.findViewById(R.id.pin_code_fingerprint_textview);

        addView(contentView);
    }

    public void setListener(PinUnlockListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A length of 1 means a new attempt has started, so an earlier incorrect message goes back
        // to the white prompt.
        if(pinPassword.length() == 1) {
            pinTutorial.setText(AppResources.getText(R.string.pin_code_validate));
            pinTutorial.setTextColor(AppResources.getColor(R.color.white));
        }
        // Example: the fourth digit pressed brings the length to 4, and checkPin runs with the
        // whole entry.
        if(pinPassword.length() == 4) {
            if (!pinPassword.getText().toString().isEmpty()) {
                checkPin(pinPassword.getText().toString());
            }
        }
    }

    private void checkPin(String pin) {
        String storedPass = pinStore.getCode();
        // The field is cleared before comparing, so each attempt starts empty whether it passes or
        // fails; this setText re-enters afterTextChanged at length 0, which does nothing.
        pinPassword.setText("");
        // A null or empty stored code never matches any entry.
        if (storedPass != null && !storedPass.isEmpty() && storedPass.equals(pin)) {
            listener.onPinCorrect();
        } else {
            //Incorrect
            pinTutorial.setText(AppResources.getText(R.string.pin_code_incorrect));
            pinTutorial.setTextColor(AppResources.getColor(R.color.red));
        }
    }

    public void updateFingerprintState() {
        // Only the PIN layout sets these views, so at other levels this returns at once.
        if (fingerprintIcon == null || fingerprintText == null) {
            return;
        }
        // FingerprintManager exists from API 23 (M); on older devices the controls are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintAuthenticator.FingerprintHandler handler = new FingerprintAuthenticator.FingerprintHandler(fingerprintManager);
            FingerprintAuthenticator authenticator = handler.build(fingerprintIcon, fingerprintText, this);
            try {
                // Missing hardware, a missing authenticator or unavailable fingerprint auth hides
                // the controls; otherwise they are shown and listening starts.
                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                        || authenticator == null || !authenticator.isFingerprintAuthAvailable()) {
                    fingerprintIcon.setVisibility(GONE);
                    fingerprintText.setVisibility(GONE);
                } else {
                    fingerprintIcon.setVisibility(VISIBLE);
                    fingerprintText.setVisibility(VISIBLE);
                    authenticator.startListening();
                }
            } catch (SecurityException e) {
                // A SecurityException from these checks also hides the controls.
                fingerprintIcon.setVisibility(GONE);
                fingerprintText.setVisibility(GONE);
            }
        } else {
            fingerprintIcon.setVisibility(GONE);
            fingerprintText.setVisibility(GONE);
        }
    }

    @Override
    public void onFingerprintSuccess() {
        listener.onPinCorrect();
    }

    @Override
    public void onFingerprintError() {
    }

    @Override
    public void onKeyPressed(KeyboardButtonEnum button) {
        // -1 marks the clear button
        if(button.getButtonValue() == -1) {
            // Clear removes only the last character and does nothing on an empty field.
            int length = pinPassword.getText().length();
            if(length > 0) {
                pinPassword.getText().delete(length -1, length);
            }
        } else {
            // Digits are inserted at the cursor; e.g. with 12 entered and the cursor at the end,
            // pressing 3 gives 123.
            pinPassword.getText().insert(pinPassword.getSelectionStart(), String.valueOf(button.getButtonValue()));
        }
    }

    @Override
    public void onDismiss() {

    }
}
