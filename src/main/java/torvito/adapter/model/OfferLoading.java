/*
 * Binds a placeholder row that shows a progress spinner when there is no message, or otherwise a
 * message. For action 5 or 10 the message gets an extra clickable phrase that reports the action
 * to the listener.
 */
package torvito.adapter.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moolocker.R;

import moo.locker.util.AppResources;

public class OfferLoading{
	private String message;
	private int action;
	private OnClickListener listener;

	/**
	 * No message means only the spinner is shown.
	 */
	public OfferLoading() {
		this(null);
	}

	/**
	 * With only a message, action stays 0 and no listener is set, so the text is plain.
	 */
	public OfferLoading(String message) {
		this.message = message;
	}

	public OfferLoading(OnClickListener listener, String message, int action) {
		this.listener = listener;
		this.message = message;
		this.action = action;
	}

	/**
	 * Receives the action value that built the link, 5 or 10.
	 */
	public interface OnClickListener{
		void onActionClick(int actionKey);
	}

	public void bindView(ViewHolder holder, int position){
		if(holder.loading != null){
			// The spinner and the message are never shown together: a null message shows the
			// spinner and hides the text.
			holder.loading.setVisibility(message == null ? View.VISIBLE : View.GONE);
		}

		if (holder.message != null) {
			if (message != null) {

				String messageClickable = null;
				// For a positive action other than 5 or 10, no clickable phrase is built and the
				// message text is not set here.
				if (action > 0) {
					switch (action) {
						case 5:
							// The leading space separates the link phrase from the message it is
							// appended to.
							messageClickable = " " + AppResources.getString(R.string.ebook_offer);
							break;
						case 10:
							messageClickable = " " + AppResources.getString(R.string.no_gigs_redirect);
							break;
					}
					if (messageClickable != null) {
						SpannableString ss = new SpannableString(messageClickable);
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								listener.onActionClick(action);
							}

							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								// The link keeps the colour set below but has no underline.
								ds.setUnderlineText(false);
							}
						};
						// The span covers the whole appended phrase, including its leading space.
						ss.setSpan(clickableSpan, 0, messageClickable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.message.setText(message);
						holder.message.append(ss);
						// A LinkMovementMethod is needed for the TextView to pass taps on to the
						// ClickableSpan.
						holder.message.setMovementMethod(LinkMovementMethod.getInstance());
						holder.message.setLinkTextColor(AppResources.getColor(R.color.primary));
					}
				} else {
					holder.message.setText(message);
				}
			}

			holder.message.setVisibility(message != null ? View.VISIBLE : View.GONE);
		}
	}

    public static class ViewHolder {
        public ProgressBar loading;
        public TextView message;

        public ViewHolder(View v) {
            loading = (ProgressBar) v.findViewById(R.id.loading);
            message = (TextView) v.findViewById(moo.locker.R.id.message);
         }
    }
}
