package torvito.database;

import com.orm.SugarRecord;

/**
 * Cached ads; AdBackend.clearAds empties it.
 */
public class AdTable extends SugarRecord {
}
