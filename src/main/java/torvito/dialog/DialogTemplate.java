/*
 * Dialog fragment that renders a server-described dialog from JSON held in the "dialog_data"
 * argument. onCreate parses that JSON into a DialogResponse. onCreateView fills in the optional
 * cover, markdown title and content, a numbered table of list rows and one button per button
 * entry. A button reports its callback string to the shared Listener, runs the action named by its
 * type and then dismisses the dialog. onResume locks the host activity to portrait, sizes the
 * window to 80% of the screen width and wires the close icon, which onPause unwires.
 */
package torvito.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.model.DialogButtonResponse;
import torvito.backend.model.DialogResponse;
import torvito.core.App;
import torvito.util.ResourcesUtil;
import moo.locker.util.ScreenSize;
import torvito.util.Utils;

import com.moolocker.R;

import ru.noties.markwon.Markwon;

public class DialogTemplate extends AppCompatDialogFragment implements View.OnClickListener {
    private DialogResponse response;
    private ImageView closeButton;
    /**
     * The listener is static, so every DialogTemplate instance shares the one passed to the most
     * recent newInstance call.
     */
    private static Listener listener;

    /**
     * Besides building the fragment, this overwrites the shared static listener.
     */
    public static DialogTemplate newInstance(Bundle args, Listener listener) {
        DialogTemplate frag = new DialogTemplate();
        frag.setArguments(args);
        DialogTemplate.listener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the bundle or its "dialog_data" entry is missing, response stays null and
        // onCreateView falls back to the default view.
        Bundle bundle = getArguments();
        if(bundle != null) {
            String data = bundle.getString("dialog_data");
            if(data != null) {
                response = App.getGson().fromJson(data, DialogResponse.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_template, container);
        if(view != null && response != null) {
            View coverContainer = view.findViewById(R.id.cover_container);
            if(response.cover != null) {
                ImageView cover = (ImageView) view.findViewById(R.id.cover);
                App.getPicasso().load(response.cover).into(cover);
                coverContainer.setVisibility(View.VISIBLE);
                // closeButton is only assigned when a cover is shown, so without a cover onResume
                // never attaches a click handler to the close icon.
                this.closeButton = (ImageView) view.findViewById(R.id.close);
            }

            TextView titleTv = (TextView) view.findViewById(R.id.title);
            if(response.title != null && !response.title.isEmpty()) {
                Markwon.setMarkdown(titleTv, response.title);
                titleTv.setVisibility(View.VISIBLE);
            }

            TextView contentTv = (TextView) view.findViewById(R.id.content);
            if(response.content != null && !response.content.isEmpty()) {
                Markwon.setMarkdown(contentTv, response.content);
                contentTv.setVisibility(View.VISIBLE);
            }

            TableLayout list = (TableLayout) view.findViewById(R.id.list);
            if(response.list != null && response.list.size() > 0) {
                // Rows are added in the order the map's key set iterates. Each key is shown as the
                // row label, and its value is rendered as markdown.
                String[] numbers = response.list.keySet().toArray(new String[response.list.keySet().size()]);
                for(String number : numbers) {
                    TableRow parent = new TableRow(getContext());
                    TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_template_row, parent, false);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // An 8 dp bottom margin separates the rows; lp is also the layout the row is
                    // added with.
                    lp.setMargins(0, 0, 0, Utils.dpToPx(8));
                    parent.setLayoutParams(lp);

                    TextView numberDisplay = (TextView) row.findViewById(R.id.number);
                    // Purely numeric keys get a red circle background
                    if(number.matches("^[0-9]*$")) {
                        RelativeLayout numberContainer = (RelativeLayout) row.findViewById(R.id.number_container);
                        numberContainer.setBackground(ResourcesUtil.getDrawable(R.drawable.red_circle));
                    }
                    numberDisplay.setText(number);
                    Markwon.setMarkdown((TextView) row.findViewById(R.id.message), response.list.get(number));

                    list.addView(row, lp);
                }

                list.setVisibility(View.VISIBLE);
            }

            if(response.buttons != null && response.buttons.length > 0) {
                for(final DialogButtonResponse buttonResponse : response.buttons) {
                    ViewGroup buttonLayout = (ViewGroup) view.findViewById(R.id.buttons);
                    Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.dialog_template_button, buttonLayout, false);
                    button.setText(buttonResponse.name);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no listener set, a button click does nothing at all: no
                            // callback, no action and no dismiss.
                            if(DialogTemplate.listener != null) {
                                if(buttonResponse.callback != null && !buttonResponse.callback.isEmpty()) {
                                    DialogTemplate.listener.onCallback(buttonResponse.callback);
                                }
                                // The callback is delivered before the action runs, and both
                                // happen before the dialog is dismissed.
                                performAction(buttonResponse.type, buttonResponse.message);
                                DialogTemplate.this.dismiss();
                            }
                        }
                    });
                    buttonLayout.addView(button);
                }
            }

            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            Window window = getDialog().getWindow();
            if(window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }else{
            // Reached when the inflated view or the response is null, so none of the template
            // content is shown.
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        Window window = getDialog().getWindow();
        if(window != null) {
            // This forces the host activity into portrait whenever the dialog resumes.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is the screen width minus 20%, truncated. For example, 1080 px gives 1080
            // - 216 = 864 px.
            params.width = ScreenSize.getScreenWidth() - (int) (ScreenSize.getScreenWidth() * 0.2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This undoes the handler set in onResume, so the close icon is only live while the dialog
        // is resumed.
        if(closeButton != null) {
            closeButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close:
                dismiss();
                break;
        }
    }

    private void performAction(String type, String message) {
        // Only the "share" type does anything, and only with a non-empty message. A null or
        // unknown type is ignored.
        if(type == null) return;
        switch(type) {
            case "share":
                if(message != null && !message.isEmpty()) {
                    Utils.shareText(getContext(), message);
                }
                break;
        }
    }

    public interface Listener {
        public void onCallback(String callback);
    }
}
