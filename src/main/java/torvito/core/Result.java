package torvito.core;

/**
 * Outcome of a backend call: no error and the data on success, or an Error. A CUSTOM error
 * carries the server's message as its data.
 */
public class Result<T> {
    private final Error error;
    private final T data;

    public Result(Error error) {
        this(error, null);
    }

    public Result(T data) {
        this(null, data);
    }

    public Result(Error error, T data) {
        this.error = error;
        this.data = data;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    /**
     * The server's text for CUSTOM, the error's own text otherwise, and null on success.
     */
    public String getMessage() {
        if (error == Error.CUSTOM && data instanceof String) {
            return (String) data;
        }
        return getMessage(error);
    }

    public static String getMessage(Error error) {
        return error == null ? null : error.getMessage();
    }
}
