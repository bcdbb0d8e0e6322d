package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Interface for default time specifications, the ones logically added to empty time specification places in order
 * to calculate correctly the first time specification matched by a specification.
 */
public interface DefaultTS{}
