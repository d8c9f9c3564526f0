// Small stand-in for BubbleView's BubbleImageView (com.github.lguipeng:BubbleView, not served):
// a plain ImageView without the bubble outline.
package com.github.library.bubbleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BubbleImageView extends ImageView {

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
