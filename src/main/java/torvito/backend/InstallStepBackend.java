/*
 * Caches install instructions for each offer in InstallStepTable: one row per unique id, whose
 * JSON maps language codes to texts plus an optional video URL. refreshInstallSteps treats the row
 * with id 1 as a timestamp marker, fetches at most once per hour and upserts a row for each id in
 * the response. getInstallStepText, hasInstallStepLang and showInstallStep look a row up by unique
 * id and the current language code. When no text is found, they fall back to a tutorial string
 * formatted with a wait time. setTruncatedText and addToggleSpan call each other to collapse text
 * to two lines with a "...more" link, or expand it with a "less" link. They keep the full text in
 * the view's tag.
 */
package torvito.backend;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import torvito.backend.model.InstallStepResponse;
import torvito.backend.model.LangItems;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.InstallStepTable;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.moolocker.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InstallStepBackend {
    /**
     * Minimum gap between refreshes: 3600 seconds.
     */
    private final int cacheTtlSeconds = 60 * 60;// 1 Hour
    /**
     * Id of the marker row, which holds only the last refresh time; its unique id is "1" and its
     * JSON is null.
     */
    private final Long tableId = 1l;

    /**
     * If the marker's timestamp plus one hour is still in the future, the method returns without a
     * request. For example, a marker at 10:00 makes a call at 10:30 return, while a call at 11:05
     * stores 11:05 and fetches.
     */
    public void refreshInstallSteps() {
        InstallStepTable installStepTable = InstallStepTable.findById(InstallStepTable.class, tableId);
        if (installStepTable != null) {
            Calendar cal = Utils.getCalendarFromSeconds(installStepTable.getTimeStamp());
            cal.add(Calendar.SECOND, cacheTtlSeconds);
            if (Calendar.getInstance().before(cal)) {
                return;
            } else {
                installStepTable.setTimeStamp(Utils.getNowSeconds());
            }
        } else {
            installStepTable = new InstallStepTable(Long.toString(tableId), null, Utils.getNowSeconds());
            // The id is set explicitly so that later findById(1) lookups find this marker row.
            installStepTable.setId(tableId);
        }

        // The marker is saved before the request. A failed request or parse therefore still blocks
        // a retry until the hour has passed.
        installStepTable.save();

        String url = Link.offersProfileUrl;
        Result res = Http.newRequest()
                .url(url)
                .params(getRequestParams())
                .execute();

        InstallStepResponse installStepResponse = null;

        if (res.isSuccess()) {
            String json = (String) res.getData();
            // Parse install step response json;
            try {
                installStepResponse = App.getGson().fromJson(json, InstallStepResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Store install step languages every uniqueID;
            if (installStepResponse != null && installStepResponse.list != null && installStepResponse.list.size() > 0) {
                Set<Map.Entry<String, LangItems>> set = installStepResponse.list.entrySet();
                Iterator<Map.Entry<String, LangItems>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, LangItems> entry = iterator.next();

                    // Keys are trimmed so that stored ids match lookups made without surrounding
                    // spaces.
                    String uniqueId = entry.getKey().trim();
                    LangItems langItems = entry.getValue();

                    for (Map.Entry<String, String> item : langItems.lang.entrySet()) {
                        Logger.log(item.getKey() + ":" + item.getValue());
                    }
                    InstallStepTable installStepEntity;
                    // Upsert by unique id: an existing row gets the new JSON and timestamp, and an
                    // unknown id gets a new row. Rows whose ids are missing from the response are
                    // left untouched.
                    if ((installStepEntity = Select.from(InstallStepTable.class)
                            .where(Condition.prop("unique_Id").eq(uniqueId)).first()) == null) {
                        installStepEntity = new InstallStepTable(uniqueId, App.getGson().toJson(langItems, LangItems.class), Utils.getNowSeconds());
                    } else {
                        installStepEntity.setTimeStamp(Utils.getNowSeconds());
                        installStepEntity.setJson(App.getGson()
                                .toJson(langItems, LangItems.class));
                    }

                    installStepEntity.save();
                }
            }
        }
    }

    /**
     * Returns the stored text for the current language only when the key exists and its value is
     * non-null. Otherwise it formats the tutorial string with min_use_minute from the cached
     * notice, or with 10 when there is no cached notice.
     */
    public static String getInstallStepText(String uniqueId) {
        InstallStepTable installStepEntity = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId)).first();
        if (installStepEntity != null) {
            LangItems langItems = App.getGson().fromJson(installStepEntity.getJson(), LangItems.class);
            if (langItems.lang.containsKey(Utils.getLanguageCode()) && langItems.lang.get(Utils.getLanguageCode()) != null) {
                return langItems.lang.get(Utils.getLanguageCode());
            }
        }

        NoticeResponse update = NoticeBackend.getCachedUpdate();
        int waitTime = 10;
        if (update != null) {
            waitTime = update.fail_postback_gem.min_use_minute;
        }
        return String.format(ResourcesUtil.getString(R.string.open_app_register_tutorial), waitTime);
    }

    /**
     * True as soon as the language key exists, even when its value is null; getInstallStepText
     * also requires a non-null value.
     */
    public static boolean hasInstallStepLang(String uniqueId) {
        InstallStepTable installStepTable;
        if ((installStepTable = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId)).first()) != null) {
            LangItems langItems = App.getGson().fromJson(installStepTable.getJson(), LangItems.class);
            if (langItems.lang.containsKey(Utils.getLanguageCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The work runs through view.post so that layout has happened and getLineCount and getLayout
     * reflect the real wrapping. The first call stores the full text in the tag, and later calls
     * keep it, so each toggle restores from that original. Text that is not over the limit is left
     * as it is; only the movement method is set.
     */
    public static void setTruncatedText(final TextView view, final ClickableSpan span, final int maxLines,
                                        final String suffix, final boolean expanded) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.getTag() == null) {
                    view.setTag(view.getText());
                }
                int lineEndIndex;
                if (maxLines > 0 && view.getLineCount() > maxLines) {
                    lineEndIndex = view.getLayout().getLineEnd(maxLines - 1);
                    // Leaves room for the suffix inside the last allowed line. For example, with
                    // line two ending at 80 and the 7-character "...more", 74 characters are kept,
                    // then a space and the suffix.
                    String truncatedText = view.getText().subSequence(0, lineEndIndex - suffix.length() + 1) + " " + suffix;
                    view.setText(truncatedText);
                    // LinkMovementMethod is needed for the ClickableSpans to receive taps.
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                    view.setText(addToggleSpan(view.getText(), span, view, maxLines, suffix, expanded),
                            TextView.BufferType.SPANNABLE);
                } else if (maxLines < 0) {
                    // A negative maxLines means expanded: the whole text is kept and the suffix
                    // goes on a new line after it.
                    lineEndIndex = view.getLayout().getLineEnd(view.getLayout().getLineCount() - 1);
                    String truncatedText = view.getText().subSequence(0, lineEndIndex) + "\n" + suffix;
                    view.setText(truncatedText);
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                    view.setText(addToggleSpan(view.getText(), span, view, lineEndIndex, suffix, expanded),
                            TextView.BufferType.SPANNABLE);
                } else {
                    view.setText(view.getText());
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * Marks the first occurrence of the video label with the given span. It makes the suffix a
     * toggle between collapsed (2 lines, "...more") and expanded (-1, "less").
     */
    private static SpannableStringBuilder addToggleSpan(CharSequence text, final ClickableSpan span, final TextView view,
                                                        final int maxLines, final String suffix, final boolean expanded) {
        String str = text.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String videoString = ResourcesUtil.getString(R.string.install_step_video);
        // The video span is set again by searching for its label, because setText with a plain
        // String has dropped the earlier spans.
        if (str.contains(videoString) && span != null) {
            int start = str.indexOf(videoString);
            int end = str.indexOf(videoString);
            ssb.setSpan(span, start, end + videoString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (str.contains(suffix)) {
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // expanded=true marks a collapsed view whose link should expand it. A tap
                    // restores the full text from the tag and re-runs with -1 and "less"; the
                    // "less" link collapses back to two lines with "...more".
                    if (expanded) {
                        view.setLayoutParams(view.getLayoutParams());
                        // The current text is already cut, so the original from the tag must be
                        // restored before truncating again.
                        view.setText((CharSequence) view.getTag(), TextView.BufferType.SPANNABLE);
                        view.invalidate();
                        setTruncatedText(view, span, -1, ResourcesUtil.getString(R.string.less), false);
                    } else {
                        view.setLayoutParams(view.getLayoutParams());
                        view.setText((CharSequence) view.getTag(), TextView.BufferType.SPANNABLE);
                        view.invalidate();
                        String text = "..." + ResourcesUtil.getString(R.string.more);
                        setTruncatedText(view, span, 2, text, true);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, str.indexOf(suffix), str.indexOf(suffix) + suffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * When a row exists and has the current language, this shows its text and, if the row has a
     * video URL, appends the video label as a link that opens it. If truncation is requested, the
     * text is collapsed to two lines with "...more". Without a matching row or language, it shows
     * the tutorial fallback instead.
     */
    public static void showInstallStep(String uniqueId, TextView textView, boolean isTextTruncated) {
        InstallStepTable installStepTable = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId)).first();
        if (installStepTable != null) {
            LangItems langItems = App.getGson().fromJson(installStepTable.getJson(), LangItems.class);
            if (langItems.lang.containsKey(Utils.getLanguageCode())) {
                String text = langItems.lang.get(Utils.getLanguageCode());
                final String videoUrl;

                if ((videoUrl = langItems.video) != null) {
                    final String videoString = ResourcesUtil.getString(R.string.install_step_video);
                    String videoText = text + " " + videoString;
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(videoText);
                    ClickableSpan videoSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Utils.openUrl(videoUrl);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The span starts after the text and one space. For example, with text of
                    // length 20 and a label of length 5, it covers 21 to 26.
                    stringBuilder.setSpan(videoSpan, text.length() + 1, text.length() + 1
                            + videoString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(stringBuilder);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    if (isTextTruncated) {
                        String tempText = "..." + ResourcesUtil.getString(R.string.more);
                        setTruncatedText(textView, videoSpan, 2, tempText, true);
                    }
                } else {
                    textView.setText(text);
                    if (isTextTruncated) {
                        String tempText = "..." + ResourcesUtil.getString(R.string.more);
                        setTruncatedText(textView, null, 2, tempText, true);
                    }
                }
                // Returning here skips the tutorial fallback below.
                return;
            }
        }

        NoticeResponse update = NoticeBackend.getCachedUpdate();
        int waitTime = 10;
        if (update != null) {
            waitTime = update.fail_postback_gem.min_use_minute;
        }
        // Same fallback text and wait-time rule as getInstallStepText; it can also be truncated
        // when requested.
        textView.setText(String.format(ResourcesUtil.getString(R.string.open_app_register_tutorial), waitTime));
        if (isTextTruncated) {
            String tempText = "..." + ResourcesUtil.getString(R.string.more);
            setTruncatedText(textView, null, 2, tempText, true);
        }
    }

    /**
     * Fixed query parameters for the install-step request; a new map is built on each call.
     */
    private HashMap<String, String> getRequestParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("op", "gsl");
        map.put("view", "json");
        map.put("ao", "1");
        return map;
    }
}
