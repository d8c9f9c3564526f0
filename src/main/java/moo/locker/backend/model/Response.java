package moo.locker.backend.model;

public class Response {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }
}
