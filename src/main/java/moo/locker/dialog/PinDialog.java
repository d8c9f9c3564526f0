package moo.locker.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import moo.locker.R;
import moo.locker.backend.SharedSettingsStore;
import moo.locker.common.FingerprintAuthenticator;
import moo.locker.core.Logger;
import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardListener;
import moo.locker.util.AppResources;
import moo.locker.util.PrefsStore;
import moo.locker.view.KeyboardView;

/**
 * Four-digit PIN entry with three modes: 0 creates, 1 confirms and 2 validates. Reaching four
 * digits submits through afterTextChanged.
 */
public class PinDialog extends AppCompatDialogFragment implements TextWatcher, FingerprintAuthenticator.FingerprintCallback, KeyboardListener {
    private int mode;
    private String firstPin;
    private SharedSettingsStore pinStore;

    /**
     * Static, so every instance shares it and the last newInstance call wins. It also outlives
     * fragment recreation.
     */
    private static PinListener mListener;
    private TextView tutorialText;
    private EditText pinField;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    private KeyboardView keyboard;


    private PrefsStore prefs;

    public PinDialog() {
    }

    public static PinDialog newInstance(Bundle args, PinListener pinListener) {
        PinDialog pinDialog = new PinDialog();
        // An empty bundle stands in for null, so getArguments() is never null.
        if(args == null)
            args = new Bundle();

        mListener = pinListener;

        pinDialog.setArguments(args);

        return pinDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, before onCreateDialog builds the dialog.
        this.setStyle(STYLE_NO_TITLE, this.getTheme());
        prefs = new PrefsStore(getContext());
        pinStore = new SharedSettingsStore(getContext());
        // An empty stored code means no PIN exists yet, so the dialog starts in creation.
        if(pinStore.getCode().isEmpty()) {
            mode = 0; // Mode 0 -> Creation Stage
        }
        else {
            mode = 2; // Mode 2 -> Validation Stage
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.layout_pin, container, false);

        tutorialText = (TextView) mView.findViewById(R.id.pin_tutorial);
        keyboard = (KeyboardView) mView.findViewById(R.id.pin_keyboard);
        pinField = (EditText) mView.findViewById(R.id.pin_password);
        pinField.getBackground().setColorFilter(AppResources.getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        // With no key listener the system keyboard cannot edit the field. Digits arrive only
        // through onKeyPressed.
        pinField.setKeyListener(null);

        // The fingerprint views are looked up only in validation mode. checkFingerprint runs only
        // in that mode, so they are non-null there.
        if(mode == 2) {
            fingerprintIcon = (ImageView) mView.findViewById(R.id.pin_code_fingerprint_imageview);
            fingerprintText = (TextView) mView.findViewById(R.id.pin_code_fingerprint_textview);
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        switch (mode) {
            case 0: {
                tutorialText.setText(R.string.pin_code_create);
                break;
            }
            // onCreate sets only 0 or 2, so mode 1 never reaches this switch. Case 2 is last and
            // needs no break.
            case 2: {
                tutorialText.setText(R.string.pin_code_validate);

                //Check fingerprints
                checkFingerprint();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        keyboard.setKeyboardButtonClickedListener(this);
        // This watcher drives submission through afterTextChanged.
        pinField.addTextChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        keyboard.setKeyboardButtonClickedListener(null);
        pinField.removeTextChangedListener(this);
    }

    private void onPinEntered(String code) {
        if(mode == 0) {
            // The first entry is held only in memory. Confirmation compares against it.
            firstPin = code;
            tutorialText.setText(AppResources.getText(R.string.pin_code_confirm));
            pinField.setText("");
            mode = 1; // Mode 1 -> Confirmation Stage
        }
        else if(mode == 1) {
            // On a mismatch the mode stays 1, so the user retries the confirmation against the
            // same first PIN rather than starting over.
            if(firstPin.equals(code)) {
                pinStore = new SharedSettingsStore(getContext());
                pinStore.setCode(code);
                // The dialog is dismissed before the listener is told.
                dismiss();
                Logger.debug("PinDialog:mListener:" + (mListener != null));
                if(mListener != null)
                    mListener.onPinCreated();
            }
            else {
                tutorialText.setText(AppResources.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(AppResources.getColor(R.color.red));
                pinField.setText("");
            }
        }
        else if(mode == 2) {
            pinStore = new SharedSettingsStore(getContext());
            // The stored code is read fresh on every attempt. An empty stored code never matches.
            if(!pinStore.getCode().isEmpty() && pinStore.getCode().equals(code)) {
                dismiss();

                if(mListener != null)
                    mListener.onPinValidated();
            }
            else {
                tutorialText.setText(AppResources.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(AppResources.getColor(R.color.red));
                pinField.setText("");
            }
        }
    }

    /**
     * The fingerprint UI is shown and listening starts only on API 23+ with hardware detected and
     * authentication available. Every other path, including a SecurityException from the
     * fingerprint service, hides both views.
     */
    private void checkFingerprint() {
        // Check if OS has Marshmallow

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if device has fingerprint
            FingerprintManager mFingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintAuthenticator.FingerprintHandler fingerprintHandler = new FingerprintAuthenticator.FingerprintHandler(mFingerprintManager);
            FingerprintAuthenticator mAuthenticator = fingerprintHandler.build(fingerprintIcon, fingerprintText, this);
            try {
                if(mFingerprintManager != null && mFingerprintManager.isHardwareDetected() && mAuthenticator != null && mAuthenticator.isFingerprintAuthAvailable()) {


                    // Show stuff
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    fingerprintText.setVisibility(View.VISIBLE);

                    // Start authentication
                    mAuthenticator.startListening();
                }
                else {
                    try {
                        fingerprintIcon.setVisibility(View.GONE);
                        fingerprintText.setVisibility(View.GONE);
                    }
                    catch (SecurityException ex){
                        fingerprintIcon.setVisibility(View.GONE);
                        fingerprintText.setVisibility(View.GONE);
                    }

                }
            } catch (SecurityException ex) {
                try {
                    fingerprintIcon.setVisibility(View.GONE);
                    fingerprintText.setVisibility(View.GONE);
                } catch (SecurityException e) {
                    fingerprintIcon.setVisibility(View.GONE);
                    fingerprintText.setVisibility(View.GONE);
                }
            }
        }
        else {
            fingerprintIcon.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyPressed(KeyboardButtonEnum button) {
        // A value of -1 deletes the last digit
        if (button.getButtonValue() == -1) {
            int length = pinField.getText().length();
            if (length > 0)
                pinField.getText().delete(length - 1, length);
        } else {
            // Any value other than -1 is inserted as a digit at the cursor.
            if (pinField != null && pinField.getText() != null)
                pinField.getText().insert(pinField.getSelectionStart(), String.valueOf(button.getButtonValue()));
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onFingerprintSuccess() {
        // A fingerprint match skips the PIN comparison and reports the same outcome as a correct
        // PIN.
        dismiss();

        if(mListener != null)
            mListener.onPinValidated();
    }

    @Override
    public void onFingerprintError() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Restore the hint text once the user starts typing again
        if(mode == 1 && pinField.length() == 1) {
            tutorialText.setText(AppResources.getText(R.string.pin_code_confirm));
            tutorialText.setTextColor(AppResources.getColor(R.color.text_black));
        }
        else if(mode == 2 && pinField.length() == 1) {
            tutorialText.setText(AppResources.getText(R.string.pin_code_validate));
            tutorialText.setTextColor(AppResources.getColor(R.color.text_black));
        }

        // The PIN length is fixed at four. After submission the field is cleared or the dialog
        // dismissed.
        if (pinField.length() == 4 && !pinField.getText().toString().isEmpty()) {
            onPinEntered(pinField.getText().toString());
        }
    }

    public interface PinListener {
        void onPinCreated();
        void onPinValidated();
    }
}
