package torvito.core;

/**
 * Why a backend call failed. CUSTOM carries the server's own message as the Result's data.
 */
public enum Error {
    OFFLINE("No internet connection. Please check your network and try again."),
    NETWORK("Could not reach the server. Please try again later."),
    DATA("Something went wrong. Please try again."),
    EMPTY("Nothing to show right now."),
    CUSTOM("Something went wrong.");

    private final String message;

    Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
