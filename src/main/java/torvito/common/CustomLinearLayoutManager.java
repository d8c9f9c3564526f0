package torvito.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning false turns off predictive item animations, so layout runs a single pass without
     * pre-layout positions.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
