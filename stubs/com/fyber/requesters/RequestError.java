// Stand-in for the Fyber SDK's RequestError.
package com.fyber.requesters;

public enum RequestError {
    SDK_NOT_STARTED("The SDK was not started");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
