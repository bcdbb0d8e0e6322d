// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.web.action;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {

    public String getRedirect(String url) {
        if (invalidInput()) {
            return ERROR;
        }
        HttpServletResponse response = ServletActionContext.getResponse();
        // With no response, this stub skips the redirect and still returns NONE, where Jira
        // redirects.
        if (response != null) {
            try {
                response.sendRedirect(url);
            } catch (IOException e) {
                throw new IllegalStateException("Redirect to " + url + " failed", e);
            }
        }
        return NONE;
    }
}
