// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

public interface CommentPropertyService {

    EntityPropertyService.SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId,
            EntityPropertyService.PropertyInput propertyInput);

    EntityPropertyService.PropertyResult setProperty(ApplicationUser user,
            EntityPropertyService.SetPropertyValidationResult propertyValidationResult);

    EntityPropertyService.PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey);
}
