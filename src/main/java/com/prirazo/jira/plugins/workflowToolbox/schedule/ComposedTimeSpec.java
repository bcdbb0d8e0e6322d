package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Interface for classes that include other time specifications.
 */
public interface ComposedTimeSpec
{
}
