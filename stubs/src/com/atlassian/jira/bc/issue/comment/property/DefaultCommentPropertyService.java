// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import io.atlassian.fugue.Option;

public class DefaultCommentPropertyService implements CommentPropertyService {

    private final JsonEntityPropertyManager jsonEntityPropertyManager;
    private final CommentPropertyHelper entityPropertyHelper;

    /**
     * The i18n helper and event publisher are dropped, so setting a property here publishes no
     * event, unlike Jira.
     */
    public DefaultCommentPropertyService(JsonEntityPropertyManager jsonEntityPropertyManager, I18nHelper i18n,
            EventPublisher eventPublisher, CommentPropertyHelper entityPropertyHelper) {
        this.jsonEntityPropertyManager = jsonEntityPropertyManager;
        this.entityPropertyHelper = entityPropertyHelper;
    }

    @Override
    public EntityPropertyService.SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId,
            EntityPropertyService.PropertyInput propertyInput) {
        // The stub only checks for nulls and an empty key, and ignores the user's permission and
        // whether the value is valid JSON, both of which Jira checks.
        boolean valid = entityId != null && propertyInput.getPropertyKey() != null
                && !propertyInput.getPropertyKey().isEmpty() && propertyInput.getPropertyValue() != null;
        return new ValidationResult(valid, entityId, propertyInput);
    }

    @Override
    public EntityPropertyService.PropertyResult setProperty(ApplicationUser user,
            EntityPropertyService.SetPropertyValidationResult propertyValidationResult) {
        ValidationResult validation = (ValidationResult) propertyValidationResult;
        if (!validation.isValid()) {
            throw new IllegalArgumentException("The property cannot be set: its validation failed");
        }
        String key = validation.propertyInput.getPropertyKey();
        jsonEntityPropertyManager.put(entityName(), validation.entityId, key,
                validation.propertyInput.getPropertyValue());
        return getProperty(user, validation.entityId, key);
    }

    @Override
    public EntityPropertyService.PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey) {
        final EntityProperty property = jsonEntityPropertyManager.get(entityName(), entityId, propertyKey);
        return new EntityPropertyService.PropertyResult() {
            @Override
            public Option<EntityProperty> getEntityProperty() {
                return Option.option(property);
            }
        };
    }

    private String entityName() {
        return entityPropertyHelper.getEntityPropertyType().getDbEntityName();
    }

    private static class ValidationResult implements EntityPropertyService.SetPropertyValidationResult {

        private final boolean valid;
        private final Long entityId;
        private final EntityPropertyService.PropertyInput propertyInput;

        ValidationResult(boolean valid, Long entityId, EntityPropertyService.PropertyInput propertyInput) {
            this.valid = valid;
            this.entityId = entityId;
            this.propertyInput = propertyInput;
        }

        @Override
        public boolean isValid() {
            return valid;
        }
    }
}
