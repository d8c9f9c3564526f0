/*
 * A title string plus the ints task_id and coin, with no logic.
 */
package torvito.backend.model;

public class GigsCreatedResponse {
    public String title;
    public int task_id;
    public int coin;
}
