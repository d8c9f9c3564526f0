package moo.locker.database;

/**
 * Plain row holder with seven fields. id and lastUsed are boxed and can be null. enabled is
 * primitive and defaults to false.
 */
public class HistoryTable{

    private Long id;
    private String name;
    private String packageName;
    private String type;
    private boolean enabled;
    private Long lastUsed;
    private String extra;

    public HistoryTable(Long id, String name, String packageName, String type, boolean enabled, Long lastUsed, String extra) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.type = type;
        this.enabled = enabled;
        this.lastUsed = lastUsed;
        this.extra = extra;
    }
    /**
     * Leaves every reference field null and enabled false.
     */
    public HistoryTable(){

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
