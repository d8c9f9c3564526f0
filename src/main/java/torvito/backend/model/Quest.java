package torvito.backend.model;

/**
 * content holds one %s for the time left until quest_end_time (epoch seconds).
 */
public class Quest {
    public String content;
    public int achievePercentage;
    public int quest_end_time;
}
