package moo.locker.backend.model;

/**
 * One entry of the search list; type is "web", "offer", "cashback" or "installed".
 */
public class Search {
    public String title;
    public String type;
    public String app_id;
    public String icon;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getIcon() {
        return icon;
    }
}
