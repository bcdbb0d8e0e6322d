// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

public interface RendererManager {
    String getRenderedContent(String rendererType, String value, IssueRenderContext renderContext);
}
