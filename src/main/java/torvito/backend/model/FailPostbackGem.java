/*
 * An enable flag and the int min_use_minute as public fields.
 */
package torvito.backend.model;

@SuppressWarnings("unused")
public class FailPostbackGem {
    public boolean enable;
    public int min_use_minute;
}
