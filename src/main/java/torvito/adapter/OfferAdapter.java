/*
 * Builds the offers screen as one RecyclerView list of mixed model objects. Callers hand backend
 * responses to setData, setGigsCategories and setAffiliates. The constructor and each of those
 * setters post refreshItems to the main looper, which clears the list and refills it in a fixed
 * order: quest, then the countdown header with the VIP entry and up to six ads or an empty-state
 * row, then gig categories, the misc row, one native ad, partner rows, and a closing spacer.
 * getItemViewType maps each model class to an integer that inflateHolder and bindHolder switch on,
 * so the three must stay in step. Clicks come back to onClick, which reads the row position from
 * the view tag and forwards the action to the Listener.
 */
package torvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import torvito.activity.GigsActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.adapter.holder.OfferViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferNativeAd;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferSpacer;
import torvito.adapter.model.OfferVip;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.facebook.ads.NativeAd;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter implements View.OnClickListener, OfferLoading.OnClickListener {
    private final Activity activity;
    private List<Object> items;
    private boolean initialized;
    /**
     * True after setData until the next rebuild copies the new ads into adList. While it is false,
     * rebuilds reuse the existing adList.
     */
    private boolean adsPending;
    /**
     * The countdown header now in the list. Its timer is stopped before each rebuild replaces it.
     */
    private OfferHeaderCountDown countDownHeader;
    /**
     * Kept across rebuilds so its timers carry on. It is set to null by clearMisc and after a
     * ready spin, so the next rebuild builds a fresh one.
     */
    private OfferMisc misc;
    /**
     * Kept across rebuilds and only handed the new profile, like misc.
     */
    private OfferQuest quest;
    /**
     * Working copy of the response's ads, made on the first rebuild after setData. It is null
     * until then.
     */
    private List<Ad> adList;
    private AdsResponse adsResponse;
    private ProfileResponse profileResponse;
    private NoticeResponse noticeResponse;
    private Listener listener;
    private List<GigsCatResponse> gigsCategories;
    /**
     * When null, the gigs section is left out. When empty, it shows a header plus a "no gigs" row.
     */
    private GigsCatResponse[] gigsCategoryArray;
    /**
     * Only the first element is ever shown.
     */
    private NativeAd[] nativeAds;
    private AffiliatesResponse affiliatesResponse;
    /**
     * Application context taken from the activity. It is used for the native ad row, the launched
     * intents and the fallback preference store in isResetDeviceExpired.
     */
    private Context context;
    private SharedPreferencesUtil prefs;

    public interface Listener {
        void onAdClick(Ad ad);

        void onAffiliateClick(Affiliate affiliate);

        void onGigsTaskClick(String type, String id);

        void onHeaderAction(int id);

        void onPartnerClick(int id);

        void onWatchVideo();

        void onMoocodeClick();

        void onSpin(boolean ready);

        void onGigsCategoryClick(String url);

        void onVipClick();

        void onSkipAd(OfferAdTall offerAdTall);
    }

    /**
     * refreshItems only posts work, so when the adapter is built on the main thread, prefs
     * (assigned below) exists by the time the rebuild runs. If no data has been set by then, that
     * first rebuild yields only the spacer.
     */
    public OfferAdapter(Activity context, Listener listener) {
        items = new ArrayList<>();
        activity = context;
        this.context = context.getApplicationContext();
        this.listener = listener;
        refreshItems();
        initialized = true;
        if (prefs == null)
            prefs = new SharedPreferencesUtil(activity);
    }

    /**
     * Storing the responses and nulling adList makes the next rebuild take a fresh copy of the new
     * ads rather than keep the old ones.
     */
    public void setData(final AdsResponse ads, final ProfileResponse profileResponse, final NoticeResponse noticeResponse) {
        adsResponse = ads;
        this.profileResponse = profileResponse;
        this.noticeResponse = noticeResponse;
        adsPending = true;
        adList = null;
        refreshItems();
    }

    /**
     * Does not rebuild. The first native ad appears at the next rebuild started by another setter.
     */
    public void setNativeAds(NativeAd[] ads) {
        nativeAds = ads;
    }

    public void setGigsCategories(GigsCatResponse[] categories) {
        gigsCategoryArray = categories;
        refreshItems();
    }

    public void setAffiliates(AffiliatesResponse response) {
        affiliatesResponse = response;
        refreshItems();
    }

    /**
     * Does not rebuild by itself. The next rebuild creates a new OfferMisc from the current
     * profile.
     */
    public void clearMisc() {
        if (misc != null) {
            misc.clearTimers();
            misc = null;
        }
    }

    /**
     * Each queued rebuild reads the fields as they are when it runs, not as they were when it was
     * posted. Running on the main looper keeps list changes and notifications on the thread the
     * RecyclerView reads from.
     */
    private void refreshItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                items.clear();
                // Notifying right after clearing keeps the RecyclerView's item count in step with
                // the emptied list before rows are added back.
                notifyDataSetChanged();
                if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.quest != null) {
                    // Seconds left in the quest. For example, an end time of 1000 with now at 940
                    // gives 60, so the quest row is shown; zero or less hides it.
                    long quest_end = profileResponse.profile.quest.quest_end_time - Utils.getNowSeconds();
                    if (quest_end > 0) {
                        Logger.debug("mProfileResponse.profile.quest :" + profileResponse.profile.quest.content);
                        if (quest == null)
                            quest = new OfferQuest(profileResponse);
                        else
                            quest.updateProfile(profileResponse);
                        items.add(quest);
                    }
                }

                // The ads section needs both the profile and the ads. The old countdown header's
                // timer is stopped before a new header replaces it, since the old one leaves the
                // list.
                if (profileResponse != null && adsResponse != null && adsResponse.ads != null) {
                    if (countDownHeader != null) {
                        countDownHeader.stopTimer();
                    }
                    countDownHeader = new OfferHeaderCountDown(1);
                    items.add(countDownHeader);

                    if (adsResponse.ads.length > 0) {
                        // Ads are present, so the stored empty-since time is dropped and the
                        // four-day reset-device wait starts over the next time the list is empty.
                        prefs.remove("no_offer_reset_device_timestamp");
                        // Add VIP entry if in VPN mode and the profile carries the click counts it shows
                        if (Utils.getNetworkStatus().equals("vpn") && profileResponse.profile.current_vpn_click != null && profileResponse.profile.max_vpn_click != null) {
                            items.add(new OfferVip(profileResponse));
                        }
                        // Add offers to the section normally if we haven't exceeded the number of proxy clicks
                        if ((profileResponse.profile.current_vpn_click != null && profileResponse.profile.max_vpn_click != null
                                && Integer.parseInt(Utils.decrypt(profileResponse.profile.current_vpn_click)) < Integer.parseInt(Utils.decrypt(profileResponse.profile.max_vpn_click)))
                                || (noticeResponse.is_staff) || !Utils.getNetworkStatus().equals("vpn")) {

                            // The copy is made only on the first rebuild after setData. Later
                            // rebuilds, such as those from setAffiliates, reuse adList.
                            if (adsPending && adList == null) {
                                adList = new ArrayList<Ad>(Arrays.asList(adsResponse.ads));
                                adsPending = false;
                            }
                            List<OfferAdTall> ads = new ArrayList<>();
                            // Capped at six rows. For example, 10 ads in the response give rows
                            // for the first 6.
                            for (Ad ad : adList) {
                                ads.add(new OfferAdTall(ad));
                                if (ads.size() >= 6) {
                                    // break because only 6 ads are displayed
                                    break;
                                }
                            }
                            items.addAll(ads);
                        }
                    } else {
                        // With no ads, a VPN user whose decrypted count has reached the maximum,
                        // with no_offer false, gets the VIP entry instead of an empty message. For
                        // example, 5 of 5 qualifies.
                        if (Utils.getNetworkStatus().equals("vpn") && !adsResponse.no_offer && profileResponse.profile.current_vpn_click != null && profileResponse.profile.max_vpn_click != null
                                && (Integer.parseInt(Utils.decrypt(profileResponse.profile.current_vpn_click)) >= Integer.parseInt(Utils.decrypt(profileResponse.profile.max_vpn_click)))) {
                            items.add(new OfferVip(profileResponse));
                        } else if (profileResponse != null && profileResponse.profile.stats != null && profileResponse.profile.stats.installs > 0 && isResetDeviceExpired()) {
                            items.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_offer_reset_device), 5));
                        } else {
                            if (prefs.getInt("no_offer_reset_device_timestamp", 0) == 0) {
                                prefs.putInt("no_offer_reset_device_timestamp", Utils.getNowSeconds());
                            }

                            items.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_ads), 5));
                        }
                    }
                }
                // Rebuilt from the array on every pass, one category row per element after the
                // header.
                if (gigsCategoryArray != null) {
                    if (gigsCategoryArray.length > 0) {
                        gigsCategories = new ArrayList<>(Arrays.asList(gigsCategoryArray));
                        items.add(new OfferHeader(10, false));
                        List<OfferGigsCategory> categories = new ArrayList<>();
                        for (GigsCatResponse category : gigsCategories) {
                            categories.add(new OfferGigsCategory(category));
                        }
                        items.addAll(categories);
                    } else {
                        items.add(new OfferHeader(10, false));
                        items.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_gigs), 10));
                    }
                }
                if (noticeResponse != null) {
                    // The misc row appears if any one of daily gem, video or code is enabled.
                    if (noticeResponse.allow_daily_gem || noticeResponse.video.enable || noticeResponse.code.enable) {
                        items.add(new OfferHeader(7));
                        if (misc == null)
                            misc = new OfferMisc(profileResponse);
                        else
                            misc.updateProfile(profileResponse);
                        items.add(misc);
                    }

                    // Only the first native ad gets a row, however many were set.
                    if (nativeAds != null) {
                        if (nativeAds.length > 0) {
                            items.add(new OfferNativeAd(context, nativeAds[0]));
                        }
                    }

                    // One partner header is shown when any partner is enabled or at least one
                    // affiliate exists.
                    if (noticeResponse.trialpay.enable || noticeResponse.peanutlab.enable || (noticeResponse.adscendmedia != null && noticeResponse.adscendmedia.enable) || (affiliatesResponse != null && affiliatesResponse.affiliates != null && affiliatesResponse.affiliates.length > 0)) {
                        items.add(new OfferHeader(8));
                    }
                    // Partner rows always come in the order 3, 1, 2, followed by one row per
                    // affiliate.
                    if (noticeResponse.adscendmedia != null
                            && noticeResponse.adscendmedia.enable) {
                        items.add(new OfferPartner(3));
                    }
                    if (noticeResponse.trialpay.enable) {
                        items.add(new OfferPartner(1));
                    }
                    if (noticeResponse.peanutlab.enable) {
                        items.add(new OfferPartner(2));
                    }
                    if (affiliatesResponse != null && affiliatesResponse.affiliates != null && affiliatesResponse.affiliates.length > 0) {
                        for (final Affiliate affiliate : affiliatesResponse.affiliates) {
                            items.add(new OfferPartner(affiliate));
                        }
                    }
                }

                // The spacer is always last, so even a list with no data has one row.
                items.add(new OfferSpacer());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Types 1 and 11 share the header layout. Each holder gets this adapter as click listener on
     * whichever of the known child views its layout contains. onClick ignores any view that
     * carries no tag.
     */
    public OfferViewHolder inflateHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 1:
                layout = R.layout.layout_history_header;
                break;
            case 2:
                layout = R.layout.layout_offer_misc;
                break;
            case 3:
                layout = R.layout.layout_offer_ad_tall;
                break;
            case 5:
                layout = R.layout.layout_offer_native_ad;
                break;
            case 6:
                layout = R.layout.layout_offer_partner;
                break;
            case 7:
                layout = R.layout.layout_spacer;
                break;
            case 8:
                layout = R.layout.layout_loading;
                break;
            case 9:
                layout = R.layout.layout_offer_vip_roaming;
                break;
            case 10:
                layout = R.layout.layout_gigs_task;
                break;
            case 11:
                layout = R.layout.layout_history_header;
                break;
            case 12:
                layout = R.layout.layout_offer_gigs_cat;
                break;
            case 13:
                layout = R.layout.layout_offer_quest;
                break;
        }
        // attachToRoot is false because the RecyclerView adds the view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        OfferViewHolder holder = new OfferViewHolder(v);
        if (holder.miscHolder.spinLayout != null) {
            holder.miscHolder.spinLayout.setOnClickListener(this);
        }
        if (holder.miscHolder.watchLayout != null) {
            holder.miscHolder.watchLayout.setOnClickListener(this);
        }
        if (holder.miscHolder.moocodeLayout != null) {
            holder.miscHolder.moocodeLayout.setOnClickListener(this);
        }
        if (holder.adTallHolder.card != null) {
            holder.adTallHolder.card.setOnClickListener(this);
        }
        if (holder.headerHolder.tap != null) {
            holder.headerHolder.tap.setOnClickListener(this);
        }
        if (holder.partnerHolder.card != null) {
            holder.partnerHolder.card.setOnClickListener(this);
        }
        if (holder.vipHolder.container != null) {
            holder.vipHolder.container.setOnClickListener(this);
        }
        if (holder.gigsHolder.container != null) {
            holder.gigsHolder.container.setOnClickListener(this);
        }
        if (holder.adTallHolder.options != null) {
            holder.adTallHolder.options.setOnClickListener(this);
        }
        if (holder.gigsCategoryHolder.container != null) {
            holder.gigsCategoryHolder.container.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder ho, int position) {
        bindHolder((OfferViewHolder) ho, position);
    }

    /**
     * The item is cast according to the type from getItemViewType, so each branch relies on that
     * mapping. Type 7, the spacer, has nothing to bind.
     */
    public void bindHolder(OfferViewHolder holder, int position) {
        final Object item = getItem(position);
        final int type = getItemViewType(position);
        if (type == 1) {
            OfferHeader offerHeader = (OfferHeader) item;
            offerHeader.bindView(holder.headerHolder, position);
        } else if (type == 2) {
            OfferMisc offerMisc = (OfferMisc) item;
            offerMisc.bind(holder.miscHolder, position);
        } else if (type == 3) {
            OfferAdTall offerAdTall = (OfferAdTall) item;
            offerAdTall.bindView(holder.adTallHolder, position);
        } else if (type == 5) {
            OfferNativeAd offerNativeAd = (OfferNativeAd) item;
            offerNativeAd.bind(holder.nativeAdHolder, position);
        } else if (type == 6) {
            OfferPartner offerPartner = (OfferPartner) item;
            offerPartner.bind(holder.partnerHolder, position);
        } else if (type == 8) {
            OfferLoading offerLoading = (OfferLoading) item;
            offerLoading.bindView(holder.loadingHolder, position);
        } else if (type == 9) {
            OfferVip offerVip = (OfferVip) item;
            offerVip.bind(holder.vipHolder, position);
        } else if (type == 10) {
            OfferGigs offerGigs = (OfferGigs) item;
            offerGigs.bindView(holder.gigsHolder, position);
        } else if (type == 11) {
            OfferHeaderCountDown offerHeaderCountDown = (OfferHeaderCountDown) item;
            offerHeaderCountDown.bindView(holder.headerCountDownHolder, position);
        } else if (type == 12) {
            OfferGigsCategory offerGigsCategory = (OfferGigsCategory) item;
            offerGigsCategory.bindView(holder.gigsCategoryHolder, position);
        } else if (type == 13) {
            OfferQuest offerQuest = (OfferQuest) item;
            offerQuest.bind(holder.questHolder, position);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The first matching instanceof wins, so the order of checks decides the type if model
        // classes ever share a supertype.
        final Object object = getItem(position);
        if (object instanceof OfferHeader) {
            return 1;
        } else if (object instanceof OfferMisc) {
            return 2;
        } else if (object instanceof OfferAdTall) {
            return 3;
        } else if (object instanceof OfferNativeAd) {
            return 5;
        } else if (object instanceof OfferPartner) {
            return 6;
        } else if (object instanceof OfferSpacer) {
            return 7;
        } else if (object instanceof OfferLoading) {
            return 8;
        } else if (object instanceof OfferVip) {
            return 9;
        } else if (object instanceof OfferGigs) {
            return 10;
        } else if (object instanceof OfferHeaderCountDown) {
            return 11;
        } else if (object instanceof OfferGigsCategory) {
            return 12;
        } else if (object instanceof OfferQuest) {
            return 13;
        }
        // Any other object, including null from an out-of-range position, gets the base class's
        // default type of 0.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null rather than throwing for a position at or past the end; a negative position
     * still reaches items.get.
     */
    public Object getItem(int position) {
        int length = items.size();
        return length > 0 && position < length ? items.get(position) : null;
    }

    /**
     * Stops the shared VIP timer and the misc and quest timers, then empties the list at once but
     * posts the notify to the main looper. With the listener cleared, onClick returns early from
     * then on.
     */
    public void releaseResources() {
        OfferVip.cancelTimer();
        if (misc != null) {
            misc.clearTimers();
        }

        if (quest != null) {
            quest.stopTimer();
        }

        items.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
        listener = null;
    }

    public void onClick(final View v) {
        if (listener == null) {
            return;
        }
        if (v.getTag() == null) {
            return;
        }
        // Binding must store the row position as an Integer tag; any other tag type fails this
        // cast.
        final int position = (Integer) v.getTag();
        final Object item = getItem(position);
        // The view id picks the action and the instanceof check confirms the row kind, so a tag
        // that points at a different row type does nothing.
        switch (v.getId()) {
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    final OfferHeader offerHeader = (OfferHeader) item;
                    listener.onHeaderAction(offerHeader.getType());
                }
                break;
            case R.id.card:
                if (item instanceof OfferAdTall) {
                    final OfferAdTall offerAdTall = (OfferAdTall) item;
                    listener.onAdClick(offerAdTall.getAd());
                } else if (item instanceof OfferPartner) {
                    final OfferPartner offerPartner = (OfferPartner) item;
                    final int partnerType = offerPartner.getPartnerType();
                    // Positive types are the built-in partners (1 to 3 above). Any other value is
                    // treated as an affiliate row.
                    if (partnerType > 0)
                        listener.onPartnerClick(partnerType);
                    else
                        listener.onAffiliateClick(offerPartner.getAffiliate());
                }
                break;
            case R.id.offer_ad_options:
                if (item instanceof OfferAdTall) {
                    // The popup is anchored on the tapped options button and offers a single
                    // handled item, skip_ad.
                    final PopupMenu popup = new PopupMenu(activity, v);
                    popup.inflate(R.menu.menu_offer);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.skip_ad:
                                    listener.onSkipAd((OfferAdTall) item);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
                break;
            case R.id.spin:
                if (item instanceof OfferMisc) {
                    final OfferMisc offerMisc = (OfferMisc) item;
                    // Ready when no time is left. For example, 0 ms left means ready, while 1500
                    // ms means not ready. Either way the listener is told.
                    final long gemRemainingMillis = offerMisc.getGemRemainingMillis();
                    final boolean ready = gemRemainingMillis <= 0L;
                    listener.onSpin(ready);
                    if (ready) {
                        // A ready spin drops the misc row, so the next rebuild builds a new one
                        // with fresh timers.
                        offerMisc.clearTimers();
                        misc = null;
                    }
                }
                break;
            case R.id.watch:
                if (item instanceof OfferMisc) {
                    listener.onWatchVideo();
                }
                break;
            case R.id.moocode:
                if (item instanceof OfferMisc) {
                    listener.onMoocodeClick();
                }
                break;
            case R.id.gig_cat_container: {
                if (item instanceof OfferGigsCategory) {
                    final OfferGigsCategory offerGigsCategory = (OfferGigsCategory) item;
                    listener.onGigsCategoryClick(offerGigsCategory.getUrl());
                }
            }
            break;
            case R.id.gig_tasks_container:
                if (item instanceof OfferGigs) {
                    final OfferGigs offerGigs = (OfferGigs) item;
                    listener.onGigsTaskClick(offerGigs.getId(), offerGigs.getMemberId());
                }
                break;
            case R.id.vip_container:
                if (item instanceof OfferVip) {
                    listener.onVipClick();
                }
                break;
        }
    }

    @Override
    public void onActionClick(int id) {
        if (context == null)
            return;

        switch (id) {
            case 5:
                // Redeem draw URL
                String url = "";

                // Config.useAlternateDomain chooses between two redeem URLs.
                if (Config.useAlternateDomain)
                    url = "http://www.alt-rewards.example/rewards/redeem_draw/?op=redirect&pid=24";
                else
                    url = "http://app.rewards.example/redeem_draw/?op=redirect&pid=19";

                // Appends the current time in seconds as a query parameter.
                url = url + "&time=" + Utils.getNowSeconds();

                Intent intent = new Intent(context, LuckyDrawActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("other_url", url);
                context.startActivity(intent);
                break;
            case 10:
                intent = new Intent(context, GigsActivity.class);
                intent.putExtra("gigs", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Returns true only when a timestamp was recorded and now is more than 345600 seconds past it.
     * For example, a value stored at 1,000,000 expires after 1,345,600. A missing (0) value
     * returns false.
     */
    private boolean isResetDeviceExpired() {
        // Falls back to the application context if the constructor has not yet set prefs.
        if (prefs == null)
            prefs = new SharedPreferencesUtil(context);

        int timestamp = prefs.getInt("no_offer_reset_device_timestamp", 0);
        if (timestamp > 0) {
            final Calendar calendar = Utils.getCalendarFromSeconds(timestamp);
            calendar.add(Calendar.SECOND, 345600); // timestamp + 4 days
            return Calendar.getInstance().after(calendar);
        }

        return false;
    }
}
