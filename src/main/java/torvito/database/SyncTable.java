package torvito.database;

import com.orm.SugarRecord;

/**
 * One row per offered app_id: its ad as JSON and where its install stands. Status 1 clicked, 2
 * installed, 3 uninstalled, 4 pending, 5 opened, 6 completed, 7 closed.
 */
public class SyncTable extends SugarRecord {
    private String adId;
    private String appId;
    private String json;
    private int status;
    private int timestamp;
    private int openedTimestamp;

    public static String getStatusDescription(int status) {
        switch (status) {
            case 1:
                return "clicked";
            case 2:
                return "installed";
            case 3:
                return "uninstalled";
            case 4:
                return "pending";
            case 5:
                return "opened";
            case 6:
                return "completed";
            case 7:
                return "closed";
        }
        return String.valueOf(status);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getOpenedTimestamp() {
        return openedTimestamp;
    }

    public void setOpenedTimestamp(int openedTimestamp) {
        this.openedTimestamp = openedTimestamp;
    }
}
