package torvito.backend.model;

/**
 * Simple pojo to store name of an installed application
 */
public class Application {

    public String labelName;

    public String packageName;
}
