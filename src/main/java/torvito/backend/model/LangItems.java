package torvito.backend.model;

import java.util.Map;

/**
 * One offer's install step text per language code, and an optional video link.
 */
public class LangItems {
    public Map<String, String> lang;
    public String video;
}
