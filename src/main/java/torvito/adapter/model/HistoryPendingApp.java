/*
 * Turns one ad and its sync record into a card in a list of pending or earned apps. The
 * constructor takes a status code from the SyncTable (0 when there is none) and raises it to 5 for
 * retention or opened ads. bindView first resets every optional row and button, because holders
 * are reused. It then shows either a country error or the rows picked by the status. bindView also
 * rewrites the status and claimed fields, so a later bind and isUnqualified see the values it left
 * behind.
 */
package torvito.adapter.model;

import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.InstallStepBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.database.SyncTable;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryPendingApp {
	private Ad ad;
	private final int viewType = 2;
	/**
	 * Sync status code; it stays 0 when no SyncTable is given, and status 0 matches no switch
	 * case, so only the help button is set up.
	 */
	private int status;
	private boolean fullWidth;
	/**
	 * Set from the constructor, and also set to true by bindView for opened or postback ads, which
	 * changes what isUnqualified returns afterwards.
	 */
	private boolean claimed = false;
	
	public HistoryPendingApp(Ad ad, SyncTable syncTable, boolean fullWidth, boolean claimed){
		this.ad = ad;
		if(syncTable != null){
			status = syncTable.getStatus();
		}
		// Retention or opened ads count as status 5 whatever the table said; for example, a stored
		// status 2 on a retention ad becomes 5 here.
		if ((ad.retention || ad.opened) && status != 5) {
		    status = 5;
		}
		this.fullWidth = fullWidth;
		this.claimed = claimed;
	}
	
	public Ad getAd(){
		return ad;
	}
	
	public void bindView(ViewHolder holder, int position){
		if(holder.container != null){
			ViewGroup.LayoutParams lp = holder.container.getLayoutParams();
			// Full-width cards fill the parent; other cards get a fixed 300dp width. The existing
			// LayoutParams object is changed in place.
			if(fullWidth){
				lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}else{
				lp.width = Utils.dpToPx(300);
			}
		}
		
		if(holder.icon != null){
			App.getPicasso().load(ad.icon).into(holder.icon);
		}
		
		if(holder.name != null){
			holder.name.setText(ad.title);
		}
		
		if(holder.subtitle != null){
			holder.subtitle.setText(String.format("%s %s", ad.coin, ResourcesUtil.getString(R.string.coin)));
		}

		if (holder.table != null) {
			// The 140dp minimum applies only to fixed-width cards; full-width cards get 0, so a
			// reused view does not keep an old minimum.
			holder.table.setMinimumHeight(fullWidth ? 0 : Utils.dpToPx(140));
		}

		// The task rows start hidden, and the open button starts visible, enabled and labelled
		// launch, so a recycled holder never shows the previous item's state; the branches below
		// only switch things back on.
		if (holder.task0Row != null) {
			holder.task0Row.setVisibility(View.GONE);
		}
		
		if(holder.task1Row != null){
			holder.task1Row.setVisibility(View.GONE);
		}
		
		if(holder.task2Row != null){
			holder.task2Row.setVisibility(View.GONE);
		}

		if (holder.task3Row != null){
		    holder.task3Row.setVisibility(View.GONE);
        }
		
		if(holder.openButton != null){
			holder.openButton.setVisibility(View.VISIBLE);
			holder.openButton.setEnabled(true);
			holder.openButton.setText(R.string.profile_launch);
			holder.openButton.setTag(position);
		}
		
		if(holder.helpButton != null){
		    holder.helpButton.setVisibility(View.VISIBLE);
		}

		if (holder.task1Coin != null) {
			// Coins use US grouping whatever the device locale, so 12500 shows as "12,500".
			holder.task1Coin.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));
		}

		if (holder.task1CoinWrap != null) {
			holder.task1CoinWrap.setVisibility(View.GONE);
		}

		// A non-empty country name puts the card into an error state: an explanation row, an error
		// subtitle and no open or help button. The status switch and the help button label are
		// skipped entirely.
		if (ad.country_name != null && !ad.country_name.isEmpty()){
			if(holder.task0Row != null){
				holder.task0Row.setVisibility(View.VISIBLE);
			}
			if(holder.task0Label != null){
				holder.task0Label.setText(String.format(ResourcesUtil.getString(R.string.pending_app_description_error), ad.country_name));
			}

			if(holder.subtitle != null){
				holder.subtitle.setText(R.string.pending_app_error);
			}

			if(holder.openButton != null){
				holder.openButton.setVisibility(View.GONE);
			}

			if(holder.helpButton != null){
				holder.helpButton.setVisibility(View.GONE);
			}

		}else {

            // A status-5 ad that is neither claimed nor opened goes back to 4. For example, a
            // retention ad that the constructor raised to 5 shows the install step again, unless
            // the postback check below raises it once more.
            if (!claimed && !ad.opened && status == 5) {
                status = 4;
            }

            // Opened or postback ads always end at status 5 and are marked claimed, which can make
            // isUnqualified true for the rest of this bind.
            if(ad.opened || ad.postback){
		    	status = 5;
		    	claimed = true;
            }

	    	// Statuses 1, 2 and 4 show the install-step row. Status 5 shows either retention
	    	// progress or unqualified/verifying rows. Any other value adds no task row.
	    	switch (status) {
		        case 1:
		        case 2:
		        case 4:
	            	if(holder.task1Row != null){
	            		holder.task1Row.setVisibility(View.VISIBLE);
	            	}
	            	if(holder.task1Label != null){
                        // The install step is only shown when usage access is granted. In that
                        // case the label is set to black and any strike-through left by a recycled
                        // retention card is removed. Without access, the label asks for access and
                        // the button reads enable.
                        if(AppUsageStateManager.hasUsageAccess(App.getInstance())){
                            InstallStepBackend.showInstallStep(ad.uniqid, holder.task1Label, true);
                            holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));
                            if ((holder.task1Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                                holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                        }else{
                            holder.task1Label.setText(ResourcesUtil.getString(R.string.usage_access_history_content));
                        }
	            	}
	            	if(holder.openButton != null){
                        if(AppUsageStateManager.hasUsageAccess(App.getInstance())){
                            holder.openButton.setText(R.string.profile_launch);
                        }else{
                            holder.openButton.setText(moo.locker.R.string.enable);
                        }
	            	}
		        break;

				case 5:
					// Retention branch: step 1 is shown as done, and step 2 and possibly step 3
					// carry the daily-open targets.
					if (ad.retention) {
						// verify done, retention task done

						if (holder.subtitle != null) {
							holder.subtitle.setText(R.string.verified);
						}

						if (holder.task1Row != null) {
							holder.task1Row.setVisibility(View.VISIBLE);
						}
						if (holder.task2Row != null) {
							holder.task2Row.setVisibility(View.VISIBLE);
                        }

                        if (holder.task1Label != null) {
							InstallStepBackend.showInstallStep(ad.uniqid, holder.task1Label, true);
							holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.primary));
							// The completed install step is drawn in the primary colour and struck
							// through.
							holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }

						if (holder.task1CoinWrap != null) {
							holder.task1CoinWrap.setVisibility(View.VISIBLE);
                        }

						if (holder.task2Label != null) {

                            // no retention day target
							if(ad.retention_day_total == 0){
								holder.task2Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_for_days), ad.day_total));
								holder.task2Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));
								holder.task2Label.setPaintFlags(holder.task2Label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
							}else{
								// retention day target: show the extra task

                                if (holder.task3Row != null){
                                    // The extra task 3 row names retention_day_total as its
                                    // target. Its reward is retention_d7_coin when that is
                                    // positive, otherwise retention_gem, and the icon is the
                                    // matching coin or gem image.
                                    holder.task3Row.setVisibility(View.VISIBLE);
                                }

                                if (holder.task3Label != null) {
                                    holder.task3Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_after_days), ad.retention_day_total));
                                }

                                if (holder.task3Coin != null) {
                                    if(ad.retention_d7_coin > 0) {
                                        holder.task3Coin.setText(String.valueOf(ad.retention_d7_coin));
                                    }else{
                                        holder.task3Coin.setText(String.valueOf(ad.retention_gem));
                                    }
                                }

                                if (holder.task3CoinImage != null) {
                                    if(ad.retention_d7_coin > 0) {
                                        App.getPicasso().load(R.drawable.img_coin_add).into(holder.task3CoinImage);
                                    }else{
                                        App.getPicasso().load(R.drawable.img_gem_add).into(holder.task3CoinImage);
                                    }
                                }

								holder.task2Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_for_days_2), ad.retention_day_total));
								// Task 2 counts as done after three opened days: with day_total 7
								// and day_left 4, 7 - 4 = 3 strikes it through, while day_left 5
								// gives 2 and leaves it plain.
								if (ad.day_total - ad.day_left >= 3) {
									holder.task2Label.setTextColor(ResourcesUtil.getColor(R.color.primary));
									holder.task2Label.setPaintFlags(holder.task1Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								} else {
									holder.task2Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));
									if ((holder.task2Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
										holder.task2Label.setPaintFlags(holder.task1Label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
									}
								}
							}
                        }

                        if (holder.task2Coin != null) {
							holder.task2Coin.setText(String.valueOf(ad.retention_coin));
                        }

						if (holder.openButton != null) {
							// The button shows days done out of the total, for example 3 and 7 for
							// day_total 7 and day_left 4, and can only be pressed while
							// retention_active is true.
							holder.openButton.setText(String.format(ResourcesUtil.getString(R.string.open_days), ad.day_total - ad.day_left, ad.day_total));
							holder.openButton.setEnabled(ad.retention_active);
						}

					}else{

                        // Non-retention status 5 splits on isUnqualified, which needs claimed;
                        // claimed may have just been set above for opened or postback ads.
                        if (isUnqualified()) {

                            // unqualified
                            if (holder.subtitle != null) {
                                holder.subtitle.setText(R.string.unqualified);
                            }

                            if (holder.task3Row != null){
                                holder.task3Row.setVisibility(View.VISIBLE);
                            }

                            if (holder.task3Label != null) {
                                holder.task3Label.setText(ResourcesUtil.getString(R.string.claim_gem_bonus));
                            }

                            if (holder.task3Coin != null) {
                                // The gem bonus comes from the stored profile. When the profile is
                                // null or postback_gem is not positive, the text is left as it
                                // was.
                                ProfileResponse profileResponse = ProfileBackend.loadProfile();
                                if(profileResponse != null){
                                    if(profileResponse.profile.postback_gem > 0){
                                        holder.task3Coin.setText(String.valueOf(profileResponse.profile.postback_gem));
                                    }
                                }
                            }

                            if (holder.task3CoinImage != null){
                                App.getPicasso().load(R.drawable.img_gem_add).into(holder.task3CoinImage);
                            }

                            if (holder.openButton != null) {
                                // Only claimed ads get a claim button; otherwise the button stays
                                // hidden.
                                if(claimed) {
                                    holder.openButton.setText(R.string.claim);
                                    holder.openButton.setVisibility(View.VISIBLE);
                                }else{
                                    holder.openButton.setVisibility(View.GONE);
                                }
                            }

                        }else {

                            // Qualified but not retention: show a verifying-install message in the
                            // task 0 row.
                            if(holder.task0Row != null){
                                holder.task0Row.setVisibility(View.VISIBLE);
                                holder.task0Label.setText(ResourcesUtil.getString(R.string.verifying_install));
                            }
                        }
                    }


                    break;
	        }

            if (holder.helpButton != null) {
                // Uses the same test as isPostbackPending: postback ads that have no install-step
                // language get the tips label; all others get help.
                if (ad.postback && !InstallStepBackend.hasInstallStepLang(ad.uniqid)) {
                    holder.helpButton.setText(R.string.give_tips_button);
                } else {
                    holder.helpButton.setText(R.string.help);
                }
                // The position tag lets a click handler find this row.
                holder.helpButton.setTag(position);
            }
        }
        
    }

    /**
     * True for postback ads whose install step has no language entry in InstallStepBackend.
     */
    public boolean isPostbackPending(){
	    return ad.postback && !InstallStepBackend.hasInstallStepLang(ad.uniqid);
    }

    /**
     * Depends on claimed, so the result can change after bindView has run.
     */
    public boolean isUnqualified(){
	    return ad.unqualified && claimed;
	}

    /**
     * Looks up each view once per inflated layout. Any field can be null when the layout lacks
     * that id, which is why bindView checks every view before using it.
     */
    public static class ViewHolder {
		public RelativeLayout container;
		public CardView card;
    	public ImageView icon;
    	public TextView name;
    	public TextView subtitle;

        public TableLayout table;
        public TableRow task0Row;
        public TextView task0Label;
    	public TableRow task1Row;
	    public TextView task1Label;
        public TextView task1Coin;
        public LinearLayout task1CoinWrap;
    	public TableRow task2Row;
        public TextView task2Label;
        public TextView task2Coin;
        public TableRow task3Row;
        public TextView task3Label;
        public TextView task3Coin;
        public ImageView task3CoinImage;
    	public Button openButton;
	    public Button helpButton;

    	public ViewHolder(View v) {
			container = (RelativeLayout) v.findViewById(R.id.container);
			card = (CardView) v.findViewById(R.id.card);
    		icon = (ImageView) v.findViewById(com.moolocker.R.id.icon);
    		name = (TextView) v.findViewById(R.id.name);
    		subtitle = (TextView) v.findViewById(R.id.subtitle);

            table = (TableLayout) v.findViewById(R.id.table);

            task0Row = (TableRow) v.findViewById(R.id.task_0);
            task0Label = (TextView) v.findViewById(R.id.task_0_label);

    		task1Row = (TableRow) v.findViewById(R.id.task_1);
    		task1Label = (TextView) v.findViewById(R.id.task_1_label);
            task1Coin = (TextView) v.findViewById(R.id.task_1_coin);
            task1CoinWrap = (LinearLayout) v.findViewById(R.id.task_1_coin_wrap);

            task2Row = (TableRow) v.findViewById(R.id.task_2);
            task2Label = (TextView) v.findViewById(R.id.task_2_label);
            task2Coin = (TextView) v.findViewById(R.id.task_2_coin);

            task3Row = (TableRow) v.findViewById(R.id.task_3);
            task3Label = (TextView) v.findViewById(R.id.task_3_label);
            task3Coin = (TextView) v.findViewById(R.id.task_3_coin);
            task3CoinImage = (ImageView) v.findViewById(R.id.task_3_coin_image);

			openButton = (Button) v.findViewById(R.id.open);
    		helpButton = (Button) v.findViewById(R.id.help);
    	}
    }
}
