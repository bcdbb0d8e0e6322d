// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.entity.property;

import io.atlassian.fugue.Option;

public interface EntityPropertyService {

    class PropertyInput {

        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /**
     * Jira declares PropertyResult and SetPropertyValidationResult as classes holding an error
     * collection, while this stub makes them interfaces.
     */
    interface PropertyResult {

        Option<EntityProperty> getEntityProperty();
    }

    interface SetPropertyValidationResult {

        boolean isValid();
    }
}
