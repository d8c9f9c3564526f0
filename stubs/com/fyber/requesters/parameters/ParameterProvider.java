// Stand-in for the Fyber SDK's ParameterProvider.
package com.fyber.requesters.parameters;

public interface ParameterProvider {
    ParameterProvider put(String key, Object value);

    String getName();

    <T> T getValue(String key);

    <T> T getValueOrDefault(String key, Class<T> klass, T defaultValue);
}
