/*
 * A PIN keypad made from a layout of eleven KeyboardButtonViews: the digits 0 to 9 and clear.
 * loadAttributes reads the button colour and inflates the layout into this view. bindButtons then
 * collects the buttons, makes this view their click listener and applies the colour. onClick maps
 * the id of the clicked button to a KeyboardButtonEnum value and passes it to the listener.
 * setKeyboardButtonClickedListener walks the button list, which is only built when the view comes
 * from XML attributes outside edit mode.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import moo.locker.R;
import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardListener;

public class KeyboardView extends LinearLayout implements View.OnClickListener {
    private KeyboardListener listener;
    private List<KeyboardButtonView> buttons;
    /**
     * Read from the keyboard_button_color attribute, and 0 when that is absent; 0 as a colour int
     * is fully transparent.
     */
    private int buttonColor;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    private void loadAttributes(AttributeSet attrs, int defStyle){
        if(attrs == null || isInEditMode()) {
            return;
        }
        TypedArray viewAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.KeyboardView, defStyle, 0);
        // The recycle in finally releases the TypedArray even if reading the colour throws.
        try {
            buttonColor = viewAttributes.getColor(R.styleable.KeyboardView_keyboard_button_color, 0);
        } finally {
            viewAttributes.recycle();
        }
        KeyboardView rootView = (KeyboardView)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_keyboard,
                this);
        bindButtons(rootView);
    }

    private void bindButtons(KeyboardView rootView){
        // Digit n sits at index n and clear is last; onClick does not rely on this order but
        // matches view ids.
        buttons = new ArrayList<>();
        buttons.add((KeyboardButtonView) rootView.findViewById(R.id.pin_code_button_0));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_1));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_2));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_3));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_4));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_5));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_6));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_7));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_8));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_9));
        buttons.add((KeyboardButtonView)rootView.findViewById(R.id.pin_code_button_clear));
        for(KeyboardButtonView view : buttons) {
            // Each button's click reaches onClick with that button as the view, so its id
            // identifies the key.
            view.setOnClickListener(this);
            view.setColor(buttonColor);
        }

    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while no listener is set.
        if(listener != null) {
            int viewId = view.getId();
            // Example: a tap on pin_code_button_7 sends BUTTON_7; an id that is none of the eleven
            // sends nothing.
            if(viewId == R.id.pin_code_button_0) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_0);
            } else if(viewId == R.id.pin_code_button_1) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_1);
            } else if(viewId == R.id.pin_code_button_2) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_2);
            } else if(viewId == R.id.pin_code_button_3) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_3);
            } else if(viewId == R.id.pin_code_button_4) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_4);
            } else if(viewId == R.id.pin_code_button_5) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_5);
            } else if(viewId == R.id.pin_code_button_6) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_6);
            } else if(viewId == R.id.pin_code_button_7) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_7);
            } else if(viewId == R.id.pin_code_button_8) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_8);
            } else if(viewId == R.id.pin_code_button_9) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_9);
            } else if(viewId == R.id.pin_code_button_clear) {
                listener.onKeyPressed(KeyboardButtonEnum.BUTTON_CLEAR);
            }

        }
    }

    public void setKeyboardButtonClickedListener(KeyboardListener listener) {
        this.listener = listener;
        // The same listener then receives key presses through onClick and ripple ends through each
        // button's onDismiss call.
        for(KeyboardButtonView view : buttons) {
            view.setOnRippleAnimationEndListener(this.listener);
        }
    }
}
