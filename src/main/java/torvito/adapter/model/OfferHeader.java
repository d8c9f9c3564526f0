/*
 * Binds a section header whose text and tap behaviour depend on an integer type. bindView first
 * hides the more link and clears the tap tag, then sets the name for the types that have a fixed
 * title. Clickable types 1, 2, 3, 6 and 10 show the more link and tag the tap area with the
 * position. Types 2, 3 and 6 keep whatever name text the layout holds, and unlisted types only get
 * the reset.
 */
package torvito.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.util.ResourcesUtil;

import com.moolocker.R;

public class OfferHeader {
	private int type;
	/**
	 * Only types 1, 2, 3, 6 and 10 use this flag; for other types it has no effect.
	 */
	private boolean clickable = false;

	public OfferHeader(int type){
		this(type, false);
	}

	public OfferHeader(int type, boolean clickable) {
		this.type = type;
		this.clickable = clickable;
	}

	public int getType(){
		return type;
	}

	/**
	 * The FAQ section that a clickable header's link opens: the pending apps header leads to the
	 * install answers; an empty link opens the tip dialog instead.
	 */
	public String getFilterLink(){
		return type == 1 ? "focus_install" : "";
	}

	public void bindView(ViewHolder holder, int position){

		if(holder.more != null){
			// INVISIBLE rather than GONE keeps the header's layout the same whether or not the
			// link shows.
			holder.more.setVisibility(View.INVISIBLE);
		}

		if(holder.tap != null){
			// A null tag marks the header as not tappable; click code can read the position tag
			// set below.
			holder.tap.setTag(null);
		}

		switch (type) {
			case 1:
            case 2:
            case 3:
				// Types 2 and 3 share the clickable handling but do not set a title.
				if(holder.name != null && type == 1){
					holder.name.setText(R.string.pending_app);
				}
				if(clickable){
					if(holder.more != null){
						holder.more.setVisibility(View.VISIBLE);
					}
					if(holder.tap != null){
						holder.tap.setTag(position);
					}
				}
				break;
            case 5:
	        	if(holder.name != null){
	        		holder.name.setText(ResourcesUtil.getString(R.string.earn_title_install));
	        	}
	        	break;
            case 6:
				if(clickable){
					if(holder.more != null){
						holder.more.setVisibility(View.VISIBLE);
					}
					if(holder.tap != null){
						holder.tap.setTag(position);
					}
				}
				break;
            case 7:
	        	if(holder.name != null){
	        		holder.name.setText(R.string.earn_title_more);
	        	}
	        	break;
            case 8:
	        	if(holder.name != null){
	        		holder.name.setText(R.string.earn_title_partner);
	        	}
	        	break;
        	case 9:
	        	if(holder.name != null){
	        		holder.name.setText(R.string.fb_sponsored);
	        	}
	        	break;
        	case 4:
	        	if(holder.name != null){
	        		holder.name.setText(R.string.invite_header_complete);
	        	}
	        	break;
        	case 10:
	        	if(holder.name != null){
	        		holder.name.setText(R.string.offer_gigs_header);
	        	}
	        	if(clickable){
					if(holder.more != null){
						holder.more.setVisibility(View.VISIBLE);
					}
					if(holder.tap != null){
						holder.tap.setTag(position);
					}
				}
	        	break;
		}
	}

	public static class ViewHolder {
	    public LinearLayout tap;
	    public TextView name;
	    public AppCompatTextView more;

	    public ViewHolder(View v) {
	    	View tapView = v.findViewById(R.id.tap);
	    	// tap stays null when the view is missing or is not a LinearLayout.
	    	if(tapView != null && tapView instanceof  LinearLayout){
	    		tap = (LinearLayout) tapView;
	    	}
	    	name = (TextView) v.findViewById(R.id.name);
	    	more = (AppCompatTextView) v.findViewById(R.id.more);
        }
    }
}
