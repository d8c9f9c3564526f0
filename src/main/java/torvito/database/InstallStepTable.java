/*
 * Sugar ORM record that keeps one JSON string per unique id, plus an int timestamp. The
 * SugarRecord base class maps each instance to a table row.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class InstallStepTable extends SugarRecord {
    /**
     * Marked unique, so two rows cannot share the same id.
     */
    @Unique
    private String uniqueId;
    private String json;
    private int timeStamp;

    public InstallStepTable(String uniqueId, String json, int timeStamp) {
        this.uniqueId = uniqueId;
        this.json = json;
        this.timeStamp = timeStamp;
    }

    /**
     * Sugar ORM needs this no-argument constructor to build instances when it loads rows.
     */
    public InstallStepTable() {
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}
