package torvito.backend.model;

import java.util.Map;

/**
 * Install step texts keyed by the offer's unique id.
 */
public class InstallStepResponse {
    public Map<String, LangItems> list;
}
