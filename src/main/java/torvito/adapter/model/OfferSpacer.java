package torvito.adapter.model;

/**
 * Empty row that leaves space at the end of the offer list.
 */
public class OfferSpacer {
}
