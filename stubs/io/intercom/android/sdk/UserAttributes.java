// Stand-in for the Intercom SDK's UserAttributes.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withName(String name) {
            attributes.put("name", name);
            return this;
        }

        public Builder withEmail(String email) {
            attributes.put("email", email);
            return this;
        }

        public Builder withCustomAttribute(String key, Object attribute) {
            customAttributes.put(key, attribute);
            return this;
        }

        public UserAttributes build() {
            attributes.put("custom_attributes", customAttributes);
            return new UserAttributes(attributes);
        }
    }
}
