/*
 * Grid layout manager whose constructors pass straight through to GridLayoutManager, whose
 * setSpanCount also keeps the inherited mSet view array the same length as the span count, and
 * which reports no support for predictive item animations.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CustomGridLayoutManager extends GridLayoutManager {

	public CustomGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	public CustomGridLayoutManager(final Context context, final int spanCount, final int orientation, final boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		//Resize the cached view array so it matches the new span count
		if(mSet != null && mSet.length != spanCount){
			View[] newSet = new View[spanCount];
			// Copies as many entries as both sizes allow: going from 4 spans to 2 keeps entries 0
			// and 1, and going from 2 to 4 leaves entries 2 and 3 null.
			System.arraycopy(mSet, 0, newSet, 0, Math.min(mSet.length, spanCount));
			mSet = newSet;
		}
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Returning false makes RecyclerView skip the pre-layout pass used for predictive item
		// animations.
		return false;
	}
}
