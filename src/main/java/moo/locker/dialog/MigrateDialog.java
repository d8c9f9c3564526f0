package moo.locker.dialog;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import moo.locker.R;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.ScreenSize;

/**
 * Non-cancelable upgrade prompt whose close, cancel and upgrade controls report to a
 * MigrateListener. Clicks are wired only between onResume and onPause.
 */
public class MigrateDialog extends AppCompatDialogFragment implements View.OnClickListener {
    public static String dialogTypeKey = "dialog_type";
    private ImageView closeView;
    private Button upgradeButton;
    private Button cancelButton;
    private TextView contentText;

    private MigrateListener listener;
    private boolean forced;

    /**
     * The listener lives in a plain field, not in the arguments. A fragment the system recreates
     * therefore has a null listener until setListener or setContent is called again.
     */
    public static MigrateDialog newInstance(MigrateListener migrateListener, Bundle args) {
        MigrateDialog migrateDialog = new MigrateDialog();
        migrateDialog.setListener(migrateListener);
        migrateDialog.setStyle(STYLE_NO_TITLE, 0);
        migrateDialog.setArguments(args);
        return migrateDialog;
    }

    public void setListener(MigrateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle arguments = getArguments();
        // A missing bundle or key leaves forced false, which makes onCreateDialog show the dialog
        // as an overlay window.
        if(arguments != null)
            forced = getArguments().getBoolean(dialogTypeKey, false);

        // Runs before onCreateView and setContent, which both read strings and colours through
        // AppResources.
        AppResources.init(this.getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Prevent dismissing the dialog by back press or touching outside
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // Only shown as an overlay window when not opened from within the app
            if (!forced)
                window.setType(AppUtils.getOverlayWindowType());

            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_migrate, container);

        closeView = (ImageView) dialogView.findViewById(R.id.close);
        upgradeButton = (Button) dialogView.findViewById(R.id.upgrade);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel);
        contentText = (TextView) dialogView.findViewById(R.id.migrate_content);

        if(getContext() != null) {
            // The upper-cased app name fills the format string, and any resulting "++" collapses
            // to "+". For example, a name ending in "+" placed before a "+" in the template gives
            // "NAME++", shown as "NAME+".
            contentText.setText(String.format(AppResources.getString(R.string.migrate_dialog_content), AppUtils.getAppName(getContext()).toUpperCase()).replace("++", "+"));
        }

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null)
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (closeView != null)
            closeView.setOnClickListener(this);
        if (upgradeButton != null)
            upgradeButton.setOnClickListener(this);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);

        Window window = getDialog().getWindow();
        if (window != null) {
            // Portrait is requested again on every resume, as well as in onCreate.
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Dialog takes 80% of the screen width
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The cast truncates before subtracting. Example: width 1081 gives 1081 - 216 = 865.
            layoutParams.width = ScreenSize.getScreenWidth() - ((int) (ScreenSize.getScreenWidth() * 0.2));
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the listeners keeps clicks from reaching the listener while the dialog is not
        // resumed.
        if (closeView != null)
            closeView.setOnClickListener(null);
        if (upgradeButton != null)
            upgradeButton.setOnClickListener(null);
        if (cancelButton != null)
            cancelButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reported on every destroy, whichever button or path ended the dialog.
        if (listener != null)
            listener.onDestroyed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            // Close reports onDismiss(false). The "contact us" link reports onDismiss(true).
            listener.onDismiss(false);
        } else if (id == R.id.cancel) {
            listener.onCancel();
        } else if (id == R.id.upgrade) {
            listener.onUpgrade();
        }
    }

    /**
     * Replaces the listener and rewrites the text and buttons. Views still null before
     * onCreateView are skipped. firstTime hides the cancel button; otherwise it shows as "no
     * thanks".
     */
    public void setContent(boolean firstTime, String content, MigrateListener migrateListener) {
        this.listener = migrateListener;

        if(contentText != null && getContext() != null) {
            // Every capital "U" becomes "u", for example "Contact Us" becomes "contact us". The
            // leading space is why the span starts at index 1.
            String contactCue = " " + AppResources.getString(R.string.contact_us).replace("U", "u");
            SpannableString ss = new SpannableString(contactCue);

            // Clickable "contact us" link appended after the content, skipping the leading space
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onDismiss(true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 1, contactCue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentText.setText(content.replace("++", "+") + " ");
            contentText.append(ss);

            // Without LinkMovementMethod the ClickableSpan receives no taps.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            contentText.setLinkTextColor(AppResources.getColor(R.color.primary));
        }

        if(cancelButton != null && !firstTime) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(AppResources.getString(R.string.no_thanks));
        }
        else if(cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        if(upgradeButton != null)
            upgradeButton.setText(AppResources.getString(R.string.upgrade));
    }

    public interface MigrateListener {
        void onUpgrade();
        void onDismiss(boolean contactUs);
        void onCancel();
        void onDestroyed();
    }
}
