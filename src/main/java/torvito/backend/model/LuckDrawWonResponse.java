package torvito.backend.model;

/**
 * A won lucky draw: the dialog text, the cashout link and the provably-fair page.
 */
public class LuckDrawWonResponse {
    public String content;
    public String link;
    public String provablyFairLink;
}
