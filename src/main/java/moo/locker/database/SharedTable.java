package moo.locker.database;

/**
 * Row holder whose constructor takes the three flags before sortOrder and label. Positional
 * callers must keep that order.
 */
public class SharedTable {

    private Long id;
    private boolean active;
    private boolean visible;
    private boolean locked;
    private int sortOrder;
    private String label;

    public SharedTable(Long id, boolean active, boolean visible, boolean locked, int sortOrder, String label) {
        this.id = id;
        this.active = active;
        this.visible = visible;
        this.locked = locked;
        this.sortOrder = sortOrder;
        this.label = label;
    }
    /**
     * All flags false, sortOrder 0, id and label null.
     */
    public SharedTable(){

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
