package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Base for workflow features. runAs reads args and sesionIssue, so both must be set before it is
 * called.
 */
public abstract class JWTAbstractWorkflowFeature
{
	/* ========================
	   === FIELDS AND CONST ===
	   ======================== */
	// Log
	private static Logger log = Logger.getLogger(JWTAbstractWorkflowFeature.class);

	// Others
	private static final IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);

	// Public
	public static final int ISSUES_PER_PAGE	= 1000;

	// Protected
	protected MutableIssue sesionIssue;
	protected Map<String, Object> transientVars;
	protected Map args;
	protected PropertySet ps;
	protected PluginLicenseManager licenseManager;

	/* =====================
	   === CONSTRUCTORS ===
	   ===================== */
	public JWTAbstractWorkflowFeature(PluginLicenseManager licenseManager){
		this.licenseManager = licenseManager;
	}

	/* ======================
	   === ABSTRACT IMPLS ===
	   ====================== */
	// Returns the user that can perform operations in the name of the user set by the configuration
	protected ApplicationUser runAs(){
		// 1. Get the mode according to the type of plugin (3: post-function, 2: validator, 1: others)
		int mode;

		// Post-function is tested first, so a class that matches both types gets mode 3.
		if(AbstractPostfunction.class.isAssignableFrom(this.getClass()))
			mode = 3;
		else if(AbstractValidator.class.isAssignableFrom(this.getClass()))
			mode = 2;
		else
			mode = 1;
		
		String actingUserId = (String)args.get("actingUser");
		// With no "actingUser" argument, the id defaults to "field_20". FIXED_USER_VALUE switches
		// to the user name stored in "fixedActingUser".
		if(actingUserId == null) actingUserId = "field_20";
		else if(actingUserId.equals(JWTAbstractWorkflowPluginFactory.FIXED_USER_VALUE)) actingUserId = "user_" + (String)args.get("fixedActingUser");

		// Create the GeneralizedUser and return the real acting user
		GeneralizedUser actingUser = new GeneralizedUser(actingUserId,(String)args.get("parametrizationVersion"));
		ApplicationUser output = actingUser.getUser(sesionIssue,mode);

		return output;
	}

	// Return true if the link type passed is allowed in either of the "Allowed Link Types" lists
	public static boolean isNewLinkTypeAllowed(String newLinkType, String inwardIssueLinkTypes, String outwardIssueLinkTypes){
		// Empty lists leave this false. Inward ids are matched only against inward names, and
		// outward ids only against outward names.
		boolean output = false;

		// Check if the new link type is in inwardIssueLinkTypes
		StringTokenizer tokenizer = new StringTokenizer(inwardIssueLinkTypes,",");
		while(tokenizer.hasMoreTokens() && !output){
			String token = tokenizer.nextToken();

			// Get the LinkTypeName
			Long linkId = Long.valueOf(token);
			IssueLinkType linkType = issueLinkTypeManager.getIssueLinkType(linkId);
			String issueLinkTypeName = linkType != null ? linkType.getInward() : null;

			// Check if the linkType is the configured one
			if(newLinkType.equals(issueLinkTypeName)) output = true;
		}
	
		// Check if the new link type is in outwardIssueLinkTypes
		if(!output){
			// The outward list is scanned only when no inward type matched.
			tokenizer = new StringTokenizer(outwardIssueLinkTypes,",");
			while(tokenizer.hasMoreTokens() && !output){
				String token = tokenizer.nextToken();
	
				// Get the LinkTypeName
				Long linkId = Long.valueOf(token);
				IssueLinkType linkType = issueLinkTypeManager.getIssueLinkType(linkId);
				String issueLinkTypeName = linkType != null ? linkType.getOutward() : null;
	
				// Check if the linkType is the configured one
				if(newLinkType.equals(issueLinkTypeName)) output = true;
			}
		}
			
		return output;
	}
}
