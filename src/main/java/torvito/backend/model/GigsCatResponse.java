/*
 * Title, icon and url strings plus the int max_coin, all public.
 */
package torvito.backend.model;

@SuppressWarnings("unused")
public class GigsCatResponse {
    public String title;
    public int max_coin;
    public String icon;
    public String url;
}
