/*
 * Six named options, with no fields or methods attached to them.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

public enum OptionalParameter {
	RUN_AS,
	CONDITIONAL_EXECUTION,
	SKIP_FEATURE,
	DONT_OVERWRITE,
	ADVANCED_SOURCE,
	ENABLE_EMAIL_NOTIFICATION
	;
}
