package torvito.backend.model;

/**
 * What the redeem page reports back: the credits spent and whether the redeem completed.
 */
public class RedeemResponse {
    public int credits;
    public boolean redeem;
}
