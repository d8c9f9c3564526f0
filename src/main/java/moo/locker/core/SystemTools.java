package moo.locker.core;

public class SystemTools {

    public static String getFacebookPageId() {
        return "1000000000000000";
    }
}
