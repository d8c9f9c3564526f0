package moo.locker.database;

/**
 * Row holder. enabled and timestamp have getters but no setters, so only the full constructor can
 * set them.
 */
public class SearchTable {

    private Long id;
    private String name;
    private String description;
    private String type;
    private boolean enabled;
    private Long timestamp;

    public SearchTable(Long id, String name, String description, String type, boolean enabled, Long timestamp) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
    /**
     * With this constructor, enabled stays false and timestamp stays null for the life of the
     * object.
     */
    public SearchTable(){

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public Long getTimestamp() {
        return timestamp;
    }
}
