/*
 * A single keypad button inflated from a layout, showing either text or an image from its XML
 * attributes, with a ripple effect behind it. loadAttributes reads the attributes, inflates the
 * layout into this view, fills in the text or image and registers this view as the ripple's
 * completion listener. onInterceptTouchEvent passes each touch to this view's own onTouchEvent
 * while the children still receive it. A finished ripple is reported to the KeyboardListener as
 * onDismiss.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;

import moo.locker.R;
import moo.locker.listener.KeyboardListener;

public class KeyboardButtonView extends RelativeLayout implements RippleView.OnRippleCompleteListener {
    private KeyboardListener listener;
    private TextView textView;
    private ImageView imageView;

    public KeyboardButtonView(Context context) {
        this(context, null);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);

    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        // Without attributes, or in the layout editor, nothing is inflated, so textView and
        // imageView stay null and setColor does nothing.
        if (attrs == null || isInEditMode()) {
            return;
        }
        TypedArray viewAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.KeyboardButtonView, defStyle, 0);
        String text = viewAttributes.getString(R.styleable.KeyboardButtonView_lp_keyboard_button_text);
        Drawable image = viewAttributes.getDrawable(R.styleable.KeyboardButtonView_lp_keyboard_button_image);
        // The ripple stays enabled when the attribute is absent.
        boolean rippleEnabled = viewAttributes.getBoolean(R.styleable.KeyboardButtonView_lp_keyboard_button_ripple_enabled, true);
        viewAttributes.recycle();
        // Inflating with this view as root attaches the layout's children to it and returns this
        // view, which is why the cast holds.
        KeyboardButtonView rootView = (KeyboardButtonView)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_keyboard_button,
                this);
        if (text != null) {
            textView = (TextView) rootView.findViewById(R.id.keyboard_button_textview);
            if (textView != null) {
                textView.setText(text);
            }
        }
        if (image != null) {
            imageView = (ImageView) rootView.findViewById(R.id.keyboard_button_imageview);
            if (imageView != null) {
                imageView.setImageDrawable(image);
                imageView.setVisibility(VISIBLE);
            }
        }
        RippleView view =((RippleView)rootView.findViewById(R.id.pin_code_keyboard_button_ripple));
        view.setOnRippleCompleteListener(this);
        if (!rippleEnabled) {
            // INVISIBLE rather than GONE keeps the ripple's space in the layout, and its listener
            // stays set.
            view.setVisibility(INVISIBLE);
        }
    }


    /**
     * Text takes priority over the image: when both are set, only the text is tinted. SRC_IN
     * repaints the image's opaque pixels in the given colour.
     */
    public void setColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        } else if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setOnRippleAnimationEndListener(KeyboardListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This view handles the event as well, but returning false lets it carry on to the child
        // views.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        if (listener != null) {
            listener.onDismiss();
        }

    }
}
