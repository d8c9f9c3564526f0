/*
 * Binds the install section header and, while the profile has a double bonus, runs a countdown in
 * it. A Handler created on the binding thread runs a Runnable once a second. Each run writes
 * hours:minutes:seconds into the title and reschedules itself. At zero it restores the plain title
 * and sends a local "force_refresh" broadcast. bindView stops any earlier timer before starting a
 * new one, and stopTimer should be called when the row goes away.
 */
package torvito.adapter.model;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.Locale;

public class OfferHeaderCountDown{
	private int type;
	private UpdateTimerThread timerThread;
	private Handler handler;

	public OfferHeaderCountDown(int type) {
		this.type = type;
	}

	public void bindView(ViewHolder holder, int position){
		if(holder.more != null){
			holder.more.setVisibility(View.INVISIBLE);
		}
		// Only type 1 has a title or a countdown; other types just hide the more link.
		if(type != 1){
			return;
		}
		// Stopping first keeps two timers from writing into the same header after a rebind.
		stopTimer();


		if(holder.name != null){
			if(ProfileBackend.hasDoubleBonus()) {
				ProfileResponse profileResponse = ProfileBackend.loadProfile();
				handler = new Handler();
				timerThread = new UpdateTimerThread(holder, profileResponse.profile.double_bonus_dialog.countdown, ResourcesUtil.getString(R.string.earn_title_install));
				// A zero delay lets the first tick draw the countdown on the next message loop
				// pass instead of inside bindView.
				handler.postDelayed(timerThread, 0);
			}else{
				holder.name.setText(ResourcesUtil.getString(R.string.earn_title_install));
			}
		}

	}

	/**
	 * Removes only the pending tick of the current timer on the current handler.
	 */
	public void stopTimer() {
		if (handler != null) {
			handler.removeCallbacks(timerThread);
		}
	}

	/**
	 * Runs on the handler's thread; it holds the holder and counts its own seconds down by one on
	 * each tick.
	 */
	private class UpdateTimerThread implements Runnable {
		private ViewHolder holder;
		private int secondsLeft;
		private final String label;

		private UpdateTimerThread(ViewHolder holder, int secondsLeft, String label) {
			this.holder = holder;
			this.secondsLeft = secondsLeft;
			this.label = label;
		}

		@Override
		public void run() {
			if (secondsLeft <= 0) {
				holder.name.setText(label);
				if(App.getInstance() != null) {
					LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("force_refresh"));
				}
			} else {
				if (holder.name != null) {
					int seconds = secondsLeft % 60;
					int mins = (secondsLeft / 60) % 60;
					int hours = (secondsLeft / 3600) % 24;
					// For example, 3725 seconds gives 01:02:05. Hours wrap at 24, so 90000 seconds
					// shows as 01:00:00.
					String time = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, seconds);

					holder.name.setText(label + " " + String.format(ResourcesUtil.getString(R.string.double_coin_countdown), time));
				}
				secondsLeft--;
				// Reposting once a second keeps the countdown going until it reaches zero or
				// stopTimer removes the callback.
				handler.postDelayed(this, 1000);
			}
		}
	}

	public static class ViewHolder {
        public LinearLayout tap;
        public TextView name;
        public AppCompatTextView more;

        public ViewHolder(View v) {
	    	View tapView = v.findViewById(R.id.tap);
	    	if(tapView != null && tapView instanceof  LinearLayout){
	    		tap = (LinearLayout) tapView;
	    	}
	    	name = (TextView) v.findViewById(R.id.name);
	    	more = (AppCompatTextView) v.findViewById(R.id.more);
        }
    }
}
