/*
 * A GridLayoutManager that passes each constructor straight to its parent and changes only one
 * behaviour: it turns off predictive item animations.
 */
package moo.locker.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass that predictive animations need,
     * so it animates item changes from the final layout alone.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
