package moo.locker.database;

/**
 * Row holder. id is a boxed Long and may be null. hidden, pinned and position default to false,
 * false and 0.
 */
public class LockscreenTable {

    private Long id;
    private String title;
    private boolean hidden;
    private boolean pinned;
    private int position;

    public LockscreenTable(Long id, String title, boolean hidden, boolean pinned, int position) {
        this.id = id;
        this.title = title;
        this.hidden = hidden;
        this.pinned = pinned;
        this.position = position;
    }
    /**
     * Leaves id and title null, both flags false and position 0.
     */
    public LockscreenTable(){

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
