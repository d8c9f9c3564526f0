package moo.locker.core;

/**
 * Outcome of a backend call: no error means success, and data holds the body or the parsed
 * response (or the server message for Error.CUSTOM).
 */
public class Result {

    private final Error error;
    private final Object data;

    public Result(Error error) {
        this(error, null);
    }

    public Result(Error error, Object data) {
        this.error = error;
        this.data = data;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Object getData() {
        return data;
    }
}
