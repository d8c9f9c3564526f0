/*
 * Holds the parameters for mediation requests in two lazily created maps, one with string values
 * and one with arbitrary objects. The object map is paired with a StringValuesMap built from it
 * when it is first created, and getSafeParams hands out that map. put and withObjectParam both
 * write to the object map. The typed getters read it back, falling back to null or a default
 * value.
 */
package com.fyber.mediation.params;

import com.fyber.requesters.parameters.ParameterProvider;
import com.fyber.utils.MapUtils;
import com.fyber.utils.StringUtils;
import com.fyber.utils.StringValuesMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An object holding parameters to be sent on mediation requests.
 **/
public final class RequestParameters implements ParameterProvider {

    public static String adIdKey = "AD_ID";

    private Map<String, String> stringParams;
    private Map<String, Object> objectParams;
    private Map<String, String> safeObjectParams;

    @Override
    public final ParameterProvider put(String key, Object object) {

        return withObjectParam(key, object);
	}

    @Override
    public final String getName() {

        return "";
    }

    public final Map<String, Object> getObjectParams() {

        // Both object maps are created together on first use, so safeObjectParams is never set
        // without objectParams.
        if (objectParams == null) {
            objectParams = new HashMap();
            safeObjectParams = new StringValuesMap(objectParams);
        }
        return objectParams;
    }

    @Override
    public final <T> T getValue(String key) {

        if (objectParams != null) {
            // The cast is unchecked, so a type mismatch only shows up as a ClassCastException
            // where the caller uses the result.
            return (T) objectParams.get(key);
        }
        return null;
    }

    public final <T> T getParam(String key, Class<T> targetParamClass) {

        if (!MapUtils.isNotEmpty(this.objectParams)) {
            return null;
        }

        Object baseObject = this.objectParams.get(key);

        // isAssignableFrom accepts subclasses, so an Integer is returned when Number is asked for,
        // while a stored String asked for as Integer gives null.
        if (baseObject != null && targetParamClass.isAssignableFrom(baseObject.getClass())) {
            return targetParamClass.cast(baseObject);
        }

        return null;
    }

    @Override
    public final <T> T getValueOrDefault(String key, Class<T> klass, T defaultValue) {

		T value = getParam(key, klass);
		// A missing key, a stored null or a value of the wrong type all yield defaultValue.
		return (value != null) ? value : defaultValue;
	}

    public final RequestParameters withStringParam(String key, String value) {

        if (this.stringParams == null) {
            this.stringParams = new HashMap();
        }
        this.stringParams.put(key, value);
        return this;
    }

    public final Map<String, String> getStringParams() {

        return this.stringParams;
    }

    public final RequestParameters withObjectParam(String key, Object value) {

        // Null or empty keys are dropped without notice, yet this instance is still returned for
        // chaining.
        if (StringUtils.isNotNullOrEmpty(key)) {
            getObjectParams().put(key, value);
        }
        return this;
    }

    public final Map<String, String> getSafeParams() {

        return MapUtils.isNotEmpty(objectParams) ? safeObjectParams : Collections.<String, String>emptyMap();
    }
}
