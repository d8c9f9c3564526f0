/*
 * Keeps a local search catalogue and the installed-app list in database tables, and builds the
 * search suggestion list for the lock screen. getSearches fetches the catalogue from the backend
 * as JSON, and saveSearches stores each entry in full as JSON. searchSuggestions then mixes stored
 * cashback and offer entries, a web-search entry and matching installed apps into one list, which
 * it returns through a callback. recordHistory, getSuggestionHistory and removeHistory keep a
 * per-name history table. saveInstalledApps refills the app table from the package manager,
 * falling back to a shell package listing. The DAO fields stay null when no database session is
 * available.
 */
package moo.locker.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Filter;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import moo.locker.LockManager;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Error;
import moo.locker.core.Logger;
import moo.locker.core.Result;
import moo.locker.database.AppTable;
import moo.locker.database.HistoryTable;
import moo.locker.database.AppTableDao;
import moo.locker.database.DaoSession;
import moo.locker.database.HistoryTableDao;
import moo.locker.database.SearchTable;
import moo.locker.database.SearchTableDao;
import moo.locker.util.AppUtils;

public class SearchBackend {

    private SearchTableDao searchDao = null;
    private AppTableDao appDao = null;
    private HistoryTableDao historyDao = null;
    /**
     * Static and assigned only by the Context constructor, so it holds the context from the latest
     * such construction. The static buildSearchParams and the package-list fallback in
     * saveInstalledApps both read it.
     */
    private static Context appContext;

    public interface SuggestionCallback {
        void onSuggestions(List<AppSuggestion> list);
    }

    /**
     * Reuses the existing session without opening one and records no context. When the session is
     * null, all three DAOs stay null.
     */
    public SearchBackend() {
        DaoSession daoSession = AppCore.getDaoSession();
        if (daoSession != null) {
            searchDao = daoSession.getSearchTableDao();
            appDao = daoSession.getAppTableDao();
            historyDao = daoSession.getHistoryTableDao();
        }
    }

    /**
     * Opens the session with the given context and also stores that context in the static
     * appContext field.
     */
    public SearchBackend(Context context) {
        appContext = context;
        DaoSession daoSession = AppCore.openDaoSession(context);
        if (daoSession != null) {
            searchDao = daoSession.getSearchTableDao();
            appDao = daoSession.getAppTableDao();
            historyDao = daoSession.getHistoryTableDao();
        }
    }

    public int getSearchCount() {
        // Returns 0 when no search DAO was obtained, rather than querying.
        return (searchDao != null) ? (int) searchDao.count() : 0;
    }

    /**
     * Returns null in three cases: no search DAO, a failed request, or a response body that is not
     * a valid JSON array of Search.
     */
    public Search[] getSearches() {

        if (searchDao == null) {
            return null;
        }

        Result result = ApiClient
                .getInstance()
                .url(getSearchUrl())
                .params(buildSearchParams("search_query", null))
                .tag(getLogTag(0))
                .execute();

        if (result.isSuccess()) {
            String string = (String) result.getData();
            Search[] response = null;
            try {
                response = AppCore.getJsonParser().fromJson(string, Search[].class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return null;
            }
            return response;
        }

        return null;
    }

    /**
     * Replaces the whole search table with the given entries and skips any entry without a title.
     */
    public void saveSearches(Search[] searches) {
        if (searches == null) return;

        // The delete runs before the transaction begins. If an insert then throws, only the
        // inserts are rolled back, and the table is left empty.
        if (searchDao.count() > 0L) {
            searchDao.deleteAll();
        }

        org.greenrobot.greendao.database.Database database = searchDao.getDatabase();
        database.beginTransaction();

        // database.setTransactionSuccessful() is reached only when every row went in. The finally
        // step runs on success and after a caught exception alike.
        try {
            for (Search searchSuggest : searches) {
                if (searchSuggest.getTitle() != null) {
                    SearchTable searchTable = new SearchTable();
                    searchTable.setName(searchSuggest.getTitle());
                    // The description column keeps the entire Search as JSON, and
                    // searchSuggestions parses it back to read the title and app id.
                    searchTable.setDescription(AppCore.getJsonParser().toJson(searchSuggest));
                    searchTable.setType(searchSuggest.getType());
                    searchDao.insert(searchTable);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        System.gc();
    }

    /**
     * Runs the lookup on an android.widget.Filter and delivers the list through callback.
     * maxResults is not read, and the caps come from the fixed limits below.
     */
    public List<Search> searchSuggestions(
            final Context context,
            final String query,
            final int maxResults,
            final long delay,
            final SuggestionCallback callback,
            final boolean noHistory) {

        final List<AppSuggestion> newSuggestions = new ArrayList<>();

        // A new Filter is created for each call. performFiltering runs on the Filter's worker
        // thread, so the DAO queries and the sleep stay off the caller's thread.
        new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                try {
                    // Waits delay milliseconds before querying. An interrupt is only logged, and
                    // filtering still goes ahead.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                FilterResults filterResults = new FilterResults();

                // Stored catalogue entries are added only when noHistory is true and the search
                // table has rows.
                if (searchDao.count() > 0L && noHistory) {
                    List<SearchTable> searchSuggestions = searchDao.queryBuilder()
                            .where(SearchTableDao.Properties.Name.like("%" + charSequence + "%"))
                            .where(SearchTableDao.Properties.Type.eq("cashback"))
                            .orderAsc(SearchTableDao.Properties.Id)
                            .limit(6)
                            .list();

                    for (SearchTable searchSuggestion : searchSuggestions) {
                        // At most 6 cashback rows are read, but only the first two are kept,
                        // because the list is empty on entry.
                        if (newSuggestions.size() < 2) {
                            Search cashbackSearch = AppCore.getJsonParser().fromJson(
                                    searchSuggestion.getDescription(),
                                    Search.class
                            );

                            newSuggestions.add(
                                    new AppSuggestion(
                                            searchSuggestion.getId(),
                                            cashbackSearch.title,
                                            searchSuggestion.getDescription(),
                                            false
                                    )
                            );
                        }
                    }

                    List<SearchTable> offerSuggestions = searchDao.queryBuilder()
                            .where(SearchTableDao.Properties.Name.like("%" + charSequence + "%"))
                            .where(SearchTableDao.Properties.Type.eq("offer"))
                            .orderAsc(SearchTableDao.Properties.Id)
                            .limit(6)
                            .list();

                    for (SearchTable offerSuggestion : offerSuggestions) {
                        Search offerSearch = AppCore.getJsonParser().fromJson(
                                offerSuggestion.getDescription(),
                                Search.class
                        );

                        // Offers keep filling the list until it reaches 4 entries in total, and
                        // any offer whose app_id is already installed is skipped. For example,
                        // with 2 cashback entries, at most 2 offers are added.
                        if (newSuggestions.size() < 4 && !AppUtils.isPackageInstalled(offerSearch.app_id)) {
                            newSuggestions.add(
                                    new AppSuggestion(
                                            offerSuggestion.getId(),
                                            offerSearch.title,
                                            offerSuggestion.getDescription(),
                                            false
                                    )
                            );
                        }
                    }
                }

                // The web-search entry for the raw query is always appended, after the catalogue
                // entries. Its id is the current time in milliseconds.
                Search webSearch = new Search();
                webSearch.title = charSequence.toString();
                webSearch.type = "web";

                AppSuggestion newSuggestion = new AppSuggestion(
                        new Date().getTime(),
                        charSequence.toString(),
                        AppCore.getJsonParser().toJson(webSearch),
                        false
                );

                newSuggestions.add(newSuggestion);

                // query and charSequence carry the same text, because filter(query) passes it to
                // performFiltering.
                if (query.length() > 0) {
                    List<AppTable> searchSuggestions = appDao.queryBuilder()
                            .where(AppTableDao.Properties.Name.like("%" + charSequence + "%"))
                            .limit(4)
                            .list();

                    for (int i = 0; i < searchSuggestions.size(); i++) {
                        AppTable app = searchSuggestions.get(i);

                        Search appSearch = new Search();
                        appSearch.title = app.getName();
                        appSearch.app_id = app.getPackageId();
                        appSearch.type = "offer";

                        AppSuggestion newAppSuggestion = new AppSuggestion(
                                app.getId(),
                                app.getName(),
                                AppCore.getJsonParser().toJson(appSearch),
                                false
                        );

                        // Each app match is inserted at index 0, so matches end up in reverse
                        // query order ahead of everything else. For example, with apps A and B, 2
                        // cashback, 1 offer and the web entry, the list becomes [B, A, cb1, cb2,
                        // offer1, web].
                        newSuggestions.add(0, newAppSuggestion);
                    }
                }

                filterResults.values = newSuggestions;
                filterResults.count = newSuggestions.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (callback != null) {
                    // Filter calls publishResults on the thread that created it, so callback
                    // receives the list there.
                    callback.onSuggestions((List) filterResults.values);
                }
            }
        }.filter(query);
        // The suggestions reach the caller only through callback.
        return null;
    }

    /**
     * Case 0 yields "SearchBackend.searchDB". Any other value yields just the "SearchBackend."
     * prefix.
     */
    private String getLogTag(int ty) {
        String str = "SearchBackend.";
        switch (ty) {
            case 0:
                str = str + "searchDB";
                break;
            default:
                break;
        }
        return str;
    }

    private String getSearchUrl() {
        return BackendConfig.lockscreenSearchUrl;
    }

    /**
     * Returns an OFFLINE result without any request when there is no network. Otherwise it sends
     * the "installed" parameters to the search URL.
     */
    public Result logInstalledApp(String packageName, String appId) {
        Result result;
        if (!AppUtils.isNetworkConnected()) {
            result = new Result(Error.OFFLINE);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("installed_app_title", packageName);
            bundle.putString("installed_app_id", appId);

            result = ApiClient
                    .getInstance()
                    .url(BackendConfig.lockscreenSearchUrl)
                    .params(buildSearchParams("installed", bundle))
                    .tag("search_log")
                    .execute();
        }
        return result;
    }

    /**
     * type selects which keys go into the map, and every named case reads values from extra. Only
     * the default branch accepts a null extra. The user id comes from the static appContext, so a
     * SearchBackend must have been built with a Context first.
     */
    public static Map<String, String> buildSearchParams(String type, Bundle extra) {
        Map<String, String> params = new HashMap<>();
        params.put("ty", type);
        Logger.debug("member_id:" + LockManager.getUserId(appContext));
        switch (type) {
            case "installed":
                params.put("q", extra.getString("installed_app_id"));
                params.put("title", extra.getString("installed_app_title"));
                break;

            case "web":
                params.put("q", extra.getString("search_query"));
                break;

            case "offer":
                params.put("q", extra.getString("search_query_app_id"));
                params.put("mid", LockManager.getUserId(appContext));
                params.put("app_type", AppUtils.getSecurityStatus());
                params.put("title", extra.getString("search_query_title"));
                params.put("udid", AppUtils.getAndroidId());
                break;

            case "cashback":
                params.put("q", extra.getString("search_query_app_id"));
                params.put("title", extra.getString("search_query_title"));
                params.put("mid", LockManager.getUserId(appContext));
                break;

            // The default branch turns the map into a list request. It adds op and view and drops
            // the ty key that was added above.
            default:
                params.put("op", "get_search_list");
                params.put("view", "json");
                params.remove("ty");
        }
        return params;
    }

    /**
     * Clears and refills the app table inside one transaction. includeExtras is not read.
     */
    public void saveInstalledApps(boolean includeExtras) {
        if (appDao == null) return;

        if (appDao.count() > 0L) {
            appDao.deleteAll();
        }

        org.greenrobot.greendao.database.Database database = appDao.getDatabase();
        database.beginTransaction();
        PackageManager pm = AppCore.getContext().getPackageManager();

        try {
            // Lists only activities that answer a MAIN intent with the LAUNCHER category, so apps
            // without a launcher icon are left out.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

            for (ResolveInfo packageInfo : packages) {
                AppTable appTable = new AppTable();
                appTable.setName(packageInfo.loadLabel(pm).toString());
                appTable.setPackageId(packageInfo.activityInfo.packageName);
                appDao.insert(appTable);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {

            // Fall back to the full package list, keeping packages with a version name or a launcher entry
            List<PackageInfo> packages = listInstalledPackages(appContext, 0);

            for (PackageInfo packageInfo : packages) {
                if (packageInfo.versionName != null || isLaunchable(appContext, packageInfo.packageName)) {
                    AppTable appTable = new AppTable();
                    appTable.setName(packageInfo.applicationInfo.loadLabel(pm).toString());
                    appTable.setPackageId(packageInfo.packageName);
                    appDao.insert(appTable);
                }
            }
            // The fallback rows are committed in the same transaction, together with any rows
            // inserted before the exception.
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    /**
     * True only when the package has a launch intent and that intent resolves to at least one
     * activity under MATCH_DEFAULT_ONLY.
     */
    public static boolean isLaunchable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        return (intent != null &&
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    /**
     * The primary path requests GET_META_DATA. flags is used only for the per-package lookups in
     * the shell fallback.
     */
    private List<PackageInfo> listInstalledPackages(Context context, int flags) {
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> list = null;
        try {
            list = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            return list;
        } catch (Exception e) {
            // The package manager call failed, so read the package names from the shell instead
            list = new ArrayList<>();

            BufferedReader reader = null;
            try {
                Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    // The package name is the text after the first colon. A line without a colon
                    // is used whole, because indexOf returns -1.
                    int index = line.indexOf(':');

                    String packageName = line.substring(index + 1);
                    // A lookup failure here jumps to the outer catch, which stops reading but
                    // keeps the packages already collected.
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
                    list.add(packageInfo);
                }

                // Waits for the shell process to end only after all of its output has been read.
                process.waitFor();
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }

            return list;
        }
    }

    /**
     * Returns an empty list when the history table has no rows. The third AppSuggestion argument
     * is the stored search JSON that recordHistory writes into packageName.
     */
    public List<AppSuggestion> getSuggestionHistory() {
        List<AppSuggestion> suggestions = new ArrayList<>();

        if (historyDao.count() > 0L) {
            // All conditions combine with AND, so this selects enabled rows whose type is
            // cashback, offer or web, up to 5, newest first.
            List<HistoryTable> apps = historyDao.queryBuilder()
                    .where(HistoryTableDao.Properties.Enabled.eq(true))
                    .whereOr(HistoryTableDao.Properties.Type.eq("cashback"), HistoryTableDao.Properties.Type.eq("offer"),
                            HistoryTableDao.Properties.Type.eq("web"))
                    .orderDesc(HistoryTableDao.Properties.LastUsed)
                    .limit(5)
                    .list();

            for (HistoryTable historyApp : apps) {
                suggestions.add(
                        new AppSuggestion(
                                historyApp.getId(),
                                historyApp.getName(),
                                historyApp.getPackageName(),
                                true
                        )
                );
            }


            List<HistoryTable> installedApps = historyDao.queryBuilder()
                    .where(HistoryTableDao.Properties.Enabled.eq(true))
                    .where(HistoryTableDao.Properties.Type.eq("installed"))
                    .orderDesc(HistoryTableDao.Properties.LastUsed)
                    .limit(4)
                    .list();

            // The installed rows arrive newest first, but each one is inserted at index 0. For
            // example, rows [i1, i2, i3, i4] become [i4, i3, i2, i1, ...] ahead of the other
            // history.
            for (HistoryTable historyApp : installedApps) {
                suggestions.add(
                        0,
                        new AppSuggestion(
                                historyApp.getId(),
                                historyApp.getName(),
                                historyApp.getPackageName(),
                                true
                        )
                );
            }

        }

        return suggestions;
    }

    /**
     * A name that already exists only has its last-used time refreshed. Otherwise a new enabled
     * row is written, and its extra holds the app id parsed from search when one is present.
     */
    public void recordHistory(String name, String type, String search) {
        if (historyDao == null) return;

        List<HistoryTable> historyApps = historyDao.queryBuilder()
                .where(HistoryTableDao.Properties.Name.eq(name))
                .limit(1)
                .list();

        if (historyApps.size() > 0) {
            Iterator<HistoryTable> iterator = historyApps.iterator();
            if (iterator.hasNext())  {
                HistoryTable historyApp = iterator.next();
                historyApp.setLastUsed(AppUtils.getNowMillis());
                historyDao.update(historyApp);
                return;
            }
        }

        Search searchResult = AppCore.getJsonParser().fromJson(search, Search.class);

        HistoryTable table = new HistoryTable();
        table.setName(name);
        // packageName stores the whole search JSON, and getSuggestionHistory hands it back as the
        // suggestion payload.
        table.setPackageName(search);
        table.setType(type);
        table.setEnabled(true);

        if (searchResult != null && searchResult.getApp_id() != null) {
            table.setExtra(searchResult.getApp_id());
        }

        table.setLastUsed(AppUtils.getNowMillis());
        historyDao.insertOrReplace(table);
    }

    /**
     * Matches name against the extra column, where recordHistory stores app ids, and deletes at
     * most one row. Any exception is swallowed, and the transaction ends without being marked
     * successful, so the delete is rolled back.
     */
    public void removeHistory(String name) {

        if (historyDao == null) return;

        org.greenrobot.greendao.database.Database database = historyDao.getDatabase();
        database.beginTransaction();

        try {
            List<HistoryTable> historyApps = historyDao.queryBuilder()
                    .where(HistoryTableDao.Properties.Extra.eq(name))
                    .limit(1)
                    .list();

            Iterator<HistoryTable> iterator = historyApps.iterator();
            while (iterator.hasNext()) {
                HistoryTable historyApp = iterator.next();
                historyDao.delete(historyApp);
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null when no package with that name is installed.
     */
    public static Drawable getAppIcon(String packageName) {
        Drawable icon = null;

        try {
            PackageManager packageManager = AppCore.getContext().getPackageManager();
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }
}
