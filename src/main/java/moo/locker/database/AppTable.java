package moo.locker.database;

/**
 * One launcher app: its label and package.
 */
public class AppTable {

    private Long id;
    private String name;
    private String packageId;

    public AppTable(Long id, String name, String packageId) {
        this.id = id;
        this.name = name;
        this.packageId = packageId;
    }

    public AppTable() {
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

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
