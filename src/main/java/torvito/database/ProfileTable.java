package torvito.database;

import com.orm.SugarRecord;

/**
 * The signed-in member's profile reply as received, kept in row 1.
 */
public class ProfileTable extends SugarRecord {
    private int uid;
    private String json;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
