package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyHelper;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.comment.property.DefaultCommentPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.comments.CommentSearchManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Static helpers that read and set comment text, author and visibility. Visibility can be a
 * project role, a group or a Service Desk internal/public property.
 */
public class JWTCommentHelper {
	// Logger
	private static Logger log = Logger.getLogger(JWTCommentHelper.class);


	// Fixed global values
	private static final String ValueReturnedForJSDInternalComment1 = "Internal";
	private static final String ValueReturnedForJSDPublicComment1 = "Public";
	/**
	 * Matching is done after trim and upper-casing, so "jsd_internal", "JSD_INTERNAL" and "
	 * Internal " are all accepted.
	 */
	private static final String ValueReturnedForJSDInternalComment2 = "jsd_internal";
	private static final String ValueReturnedForJSDPublicComment2 = "jsd_public";
	private static final String ServiceDeskInternalCommentPropertyKey = "sd.public.comment";

	// Comment properties for associating comment visibility in Jira Service Desk
	private static final String ServiceDeskInternalCommentPropertyName = "sd.comment.property";
	private static final String ServiceDeskInternalCommentPropertyName2 = "CommentProperty";
	/**
	 * Values written under the key sd.public.comment. getLastConsolidatedCommentVisibility parses
	 * the same {"internal":true|false} shape back.
	 */
	private static final String JSD_PUBLIC_PROPERTY = "{\"internal\":false}";
	private static final String JSD_INTERNAL_PROPERTY = "{\"internal\":true}";
	/**
	 * Codes for the int overload of setJSDVisibility; any other value writes nothing and logs an
	 * error.
	 */
	public final static int JSD_PUBLIC = 0;
	public final static int JSD_INTERNAL = 1;


	// Static global variables
	private final static CommentManager commentManager     = ComponentAccessor.getCommentManager();
	private final static ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
	private final static GroupManager groupManager = ComponentAccessor.getGroupManager();


	/**
	 * Sets the comment property sd.public.comment on the comment
	 * so the comment has the requested visibility in the JSD UI (requester view).
	 * The property is set on behalf of the acting user
	 * @param  comment                    the comment to be processed
	 * @param visibilityAsString          can be "Internal" or "JSD_INTERNAL" (internal flag),
	 *                                    "Public" or "JSD_PUBLIC" (public flag), case-insensitive
	 * @param actingUser				  the user who runs the transition
	 * @return                            false if visibilityAsString is not a JSD visibility
	 */
	public static boolean setJSDVisibility(Comment comment, String visibilityAsString, ApplicationUser actingUser) {
		boolean output = true;
		// Both sides are upper-cased, so the comparison ignores case. A null visibilityAsString
		// throws NullPointerException here.
		final String refinedVisibilityAsString = visibilityAsString.trim().toUpperCase();

    	if (
    		refinedVisibilityAsString.equals(ValueReturnedForJSDInternalComment1.toUpperCase()) ||
    		refinedVisibilityAsString.equals(ValueReturnedForJSDInternalComment2.toUpperCase())
    	   ) {
            // The returned flag only says the string was recognised; whether the property was
            // actually stored is not reported.
            setJSDVisibility(comment, JSD_INTERNAL, actingUser);
        }
        else if (
        		 refinedVisibilityAsString.equals(ValueReturnedForJSDPublicComment1.toUpperCase()) ||
        		 refinedVisibilityAsString.equals(ValueReturnedForJSDPublicComment2.toUpperCase())
        		) {
        	setJSDVisibility(comment, JSD_PUBLIC, actingUser);
        }
        else {
        	// Unrecognised strings leave the comment untouched.
        	output = false;
        }

		return output;
	}

	/**
	 * Sets the comment property sd.public.comment on the comment
	 * so the comment has the requested visibility in the JSD UI (requester view).
	 * The property is set on behalf of the acting user
	 * @param  comment                the comment to be processed
	 * @param visibility              the constant JSD_INTERNAL (internal flag) or JSD_PUBLIC (public flag)
	 * @param actingUser			  the user who runs the transition
	 */
	public static void setJSDVisibility(Comment comment, int visibility, ApplicationUser actingUser){
		String propertyValue = null;

		if (visibility == JSD_INTERNAL) {
			propertyValue = JSD_INTERNAL_PROPERTY;
		}
		else if (visibility == JSD_PUBLIC) {
			propertyValue = JSD_PUBLIC_PROPERTY;
		}
		if (propertyValue != null) {
			// The same key and value are written twice, under the entity names "CommentProperty"
			// and "sd.comment.property". Each write is validated on its own, so one can be stored
			// while the other is not.
			setCommentProperty(ServiceDeskInternalCommentPropertyKey,
	    				       propertyValue,
	    				       actingUser,
	    				       comment,
	    				       ServiceDeskInternalCommentPropertyName2);
	    	setCommentProperty(ServiceDeskInternalCommentPropertyKey,
	    					   propertyValue,
	    			 		   actingUser,
	    			 		   comment,
	    			 		   ServiceDeskInternalCommentPropertyName);
		}
		else {
			// Reached only for codes other than JSD_INTERNAL and JSD_PUBLIC; no property is
			// written.
			log.error("*** UNEXPECTED ERROR: Parameter \"visibility\" at method setJSDVisibility "
					  + "is invalid. Please, notify the issue to " + LTool.SUPPORT_URL);
		}
	}

	/**
	 * Gets the content of the comment introduced by the user in a workflow transition.
	 * @param  transientVars    the map of transient variables from where the consolidated text is got
	 * @return                  the consolidated comment associated to the transition being executed
	 */
	public static String getTransitionsComment(Map<String, Object> transientVars){
		// Null when the map is null or has no "comment" entry. A non-String entry throws
		// ClassCastException.
		return (transientVars != null) ? (String)transientVars.get("comment") : null;
	}

	/**
	 * Gets the content of the last (regular) comment associated to the given issue
	 * @param  issue 		  associated to the transition under execution
	 * @return				  the last comment associated to the issue
	 */
	public static String getLastConsolidatedComment(Issue issue){
		String output = null;
	    // Takes the final element of the list CommentManager returns; an issue without comments
	    // yields null.
	    List<Comment> comments = commentManager.getComments(issue);
	    if(comments.size() > 0) {
	       output = comments.get(comments.size()-1).getBody();
	    }

	    return output;
	}

	/**
	 * Gets the visibility of the comment introduced by the user in a workflow transition.
	 * @param  transientVars    the map of transient variables from where the consolidated text is got
	 * @return                  the visibility of the comment associated to the transition being executed
	 */
	public static String getTransitionsCommentVisibility(Map<String, Object> transientVars){
		// Returns null when the transition has no comment. Returns "" when the comment has no
		// restriction. Otherwise returns a group name, a role name, "Internal" or "Public".
		String output = null;
		String[] commentProperty;
		String groupVisibility;
		String roleVisibility;

		if (
	    	   getTransitionsComment(transientVars) != null
	       ) {
			// "" tells "comment without restriction" apart from null, "no comment at all".
			output = "";

	        groupVisibility = (String)transientVars.get("commentLevel");
		    roleVisibility  = (String)transientVars.get("roleLevel");
		    commentProperty = (String[])(String[])transientVars.get("commentProperty");
	        // Precedence is group, then role, then Service Desk property.
	        if (groupVisibility != null) {
	        	output = groupVisibility;
		    }
		    else if (roleVisibility != null) {
		    	  // roleLevel holds the numeric role id as text, so a non-numeric value throws
		    	  // NumberFormatException.
		    	  output = projectRoleManager.getProjectRole(Long.valueOf(roleVisibility)).getName();
		    }
		    else if (
			    	 commentProperty != null &&
			    	 commentProperty[0] != null
			        ) {
			    	// Matches text containing {key:"sd.public.comment", value:{internal:true}},
			    	// with any whitespace and optional quotes around the boolean. For example,
			    	// [{key:"sd.public.comment",value:{internal:"false"}}] gives "Public". (?s)
			    	// lets .* cross newlines, and \Q..\E keeps the dots in the key literal.
			    	final String propertyBegining = "(?s).*\\{\\s*key\\s*:\\s*\"\\Q"	+ ServiceDeskInternalCommentPropertyKey + "\\E\"\\s*,\\s*value\\s*:\\s*\\{\\s*internal\\s*:\\s*\"?";
			    	final String propertyEnding = "\"?\\s*\\}\\s*\\}.*";

			    	if (commentProperty[0].matches(propertyBegining + "true" + propertyEnding)) {
			    		output = ValueReturnedForJSDInternalComment1;
			    	}
		    		else if (commentProperty[0].matches(propertyBegining + "false" + propertyEnding)){
		    			output = ValueReturnedForJSDPublicComment1;
		    		}
			    	else {
			    		// An unrecognised property leaves the result "", logged at debug level
			    		// only.
			    		log.debug("*** UNEXPECTED ERROR: NON-EXPECTED VALUE AT PARAMETER \"commentProperty[0]\": " + commentProperty[0] + ". " +
			    				  "Please, notify the issue to " + LTool.SUPPORT_URL);
					}
		    }
		}

		return output;
	}

	/**
	 * Gets the visibility of the last (regular) comment associated to the given issue
	 * @param  issue 		  associated to the transition under execution
	 * @return				  the visibility of the comment associated to the issue
	 */
	public static String getLastConsolidatedCommentVisibility(Issue issue){
		// Null when the issue has no comments or no visibility can be determined.
		String output = null;
		String propertyValue;
		String propertyBegining;
		String propertyEnding;
	    List<Comment> comments = commentManager.getComments(issue);

	    if(comments.size() > 0) {
	    	final Comment lastComment = comments.get(comments.size()-1);
	    	ProjectRole projectRole = lastComment.getRoleLevel();
	    	String groupLevel = lastComment.getGroupLevel();

	        // Here the role is checked before the group, the reverse of
	        // getTransitionsCommentVisibility.
	        if (projectRole != null) {
		        output = projectRole.getName();
		    }
		    else if (groupLevel != null) {
		    	output = groupLevel;
			}
		    else {
		    	final CommentPropertyService commentPropertyService = ComponentAccessor.getComponent(CommentPropertyService.class);
		    	final ApplicationUser loggedInUser = UsersHelper.getResilientLoggedUser(issue);

		    	// The property is read back under the key setJSDVisibility writes it with.
		    	EntityPropertyService.PropertyResult result = commentPropertyService.getProperty(loggedInUser, lastComment.getId(), ServiceDeskInternalCommentPropertyKey);
		    	try {
		    		// get() throws NoSuchElementException when the property is absent; the catch
		    		// below treats that as undetermined.
		    		EntityProperty property = (EntityProperty) result.getEntityProperty().get();
		    		// The whole value must match. {"internal":true} and { "internal" : "false" }
		    		// both match; anything else leaves null.
		    		propertyBegining = "(?s)\\s*\\{\\s*\"internal\"\\s*:\\s*\"?";
		    		propertyEnding = "\"?\\s*\\}\\s*";
		    		propertyValue = property.getValue();
		    		if (propertyValue.matches(propertyBegining + "true" + propertyEnding)) {
		    			output = ValueReturnedForJSDInternalComment1;
		    		}
		    		else if(propertyValue.matches(propertyBegining + "false" + propertyEnding)) {
		    			output = ValueReturnedForJSDPublicComment1;
		    		}
		    	} catch (NoSuchElementException e) {
					// Property not set: visibility stays undetermined
		    	}
		    }
	    }

	    return output;
	}

	/**
	 * Gets the author of the last (regular) comment associated to the given issue
	 * @param  issue 		  associated to the transition under execution
	 * @return				  the author of the last comment associated to the issue
	 */
	public static ApplicationUser getLastConolidatedCommentAuthor(Issue issue){
		// Null when the issue has no comments.
		ApplicationUser output = null;
		Comment lastComment;
	    List<Comment> comments = commentManager.getComments(issue);

	    if(comments.size() > 0) {
	       lastComment = comments.get(comments.size()-1);
	       output = lastComment.getAuthorApplicationUser();
	    }

	    return output;
	}

    /**
     * Set the visibility (project role name or group name or Jira Service Desk visibility) of a given comment.
     * Jira Service Desk visibility can be "Internal" or "JSD_INTERNAL" for internal,
     * "Public" or "JSD_PUBLIC" for public
     * @param comment    comment to be modified
     * @param visibility can be a project role name, a group name or the Jira Service Desk visibility
     * @param actingUser the user who runs the transition
     */
    public static void setCommentVisibility(Comment comment, String visibility, ApplicationUser actingUser){
    	// A null visibility leaves the comment unchanged.
    	if (visibility == null) {
    		return;
    	}
    	// Edits to this copy persist only through the update call at the end.
    	final MutableComment mutableComment = commentManager.getMutableComment(comment.getId());
    	String  groupLevel = null;
    	Long roleLevelId = null;

        // Check if visibility refers to a project role
    	try {
    		// Roles are tried first, so a name that is both a role and a group becomes a role
    		// restriction.
    		ProjectRole projectRole = projectRoleManager.getProjectRole(visibility);
    		if (projectRole != null) {
    			roleLevelId = projectRole.getId();
    		}
    	} catch (IllegalArgumentException e) {
    		// Nothing to do
    	}

    	boolean isJsdVisibility = false;

    	// Check if visibility refers to a group
    	if (roleLevelId == null) {
    		// Groups are looked up only when no role matched. Service Desk values are tried only
    		// if neither matched and the plugin is active.
    		Group group = groupManager.getGroupObject(visibility);
    		if (group != null) {
    			groupLevel = group.getName();
    		} else if (WorkflowToolbox.isPluginActive("com.atlassian.servicedesk")) {
    			// Check if visibility refers to a Jira Service Desk visibility
    			isJsdVisibility = setJSDVisibility(mutableComment, visibility, actingUser);
    		}
    	}

    	// A Service Desk value is written as a property, not through update, so role and group
    	// stay null here and no message is logged.
    	if (roleLevelId == null && groupLevel == null) {
    		if (!isJsdVisibility) {
    			log.info(
    					"*** COULDN'T SET COMMENT VISIBILITY SINCE NEW VALUE INTRODUCED IS NOT A PROJECT ROLE NOR A GROUP NAME."
    					);
    		}
    	}
    	else {
	    	// Update the mutable comment with the appropiate project role name or group name
	   		if (roleLevelId != null) {
	    		mutableComment.setRoleLevelId(roleLevelId);
	    	}
	    	else {
	    		mutableComment.setGroupLevel(groupLevel);
	    	}

	   		// Persist the changes without dispatching an event
	    	commentManager.update(mutableComment, false);
     }
    }

    /**
     * Set the value of a comment property
     * @param propertyKey    key of the comment property
     * @param propertyValue  JSON string for this comment property
     * @param user           the user who runs the transition
     * @param comment        the comment the property is set on
     * @param entityName     entity name used for the property type
     * @return               the result of setting the property; null if validation failed
     */
    private static EntityPropertyService.PropertyResult setCommentProperty(String propertyKey,
    																       String propertyValue,
    																       ApplicationUser user,
    																       Comment comment,
    																       String entityName) {
        EntityPropertyService.PropertyResult output = null;
        // Value first, then key.
        EntityPropertyService.PropertyInput propertyInput = new EntityPropertyService.PropertyInput(propertyValue, propertyKey);

		// Overrides the property type so the db entity, i18n key, index prefix and JQL name all
		// equal entityName.
		CommentPropertyHelper commentHelper = new CommentPropertyHelper(ComponentAccessor.getComponent(CommentPermissionManager.class),
                ComponentAccessor.getComponent(CommentSearchManager.class),
                ComponentAccessor.getI18nHelperFactory().getInstance(Locale.getDefault())) {
             public EntityPropertyType getEntityPropertyType() {
                     String dbEntityName = entityName;
                     String i18nKeyForEntityName = entityName;
                     String indexPrefix = entityName;
                     String jqlName = entityName;
                 return new EntityPropertyType(dbEntityName, i18nKeyForEntityName, indexPrefix, jqlName);
           }
        };

        // Built per call around that helper, so each call stores under its own entity name.
        final CommentPropertyService cps = new DefaultCommentPropertyService(
                 ComponentAccessor.getComponent(JsonEntityPropertyManager.class),
                 ComponentAccessor.getI18nHelperFactory().getInstance(Locale.getDefault()),
                 ComponentAccessor.getComponent(EventPublisher.class),
                 commentHelper
                 );

        // Validation runs as the given user; if it fails, nothing is written and null is returned
        // without logging.
        final EntityPropertyService.SetPropertyValidationResult propValidationResult = cps.validateSetProperty(user, comment.getId(), propertyInput);
        if (propValidationResult.isValid()) {
            output = cps.setProperty(user, propValidationResult);
        }

        return output;
    }

}
