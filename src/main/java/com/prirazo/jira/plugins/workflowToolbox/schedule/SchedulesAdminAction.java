/*
 * WebWork admin action for time schedules, where every entry point returns the "show-schedules"
 * result. doUpdateSchedule builds a ScheduleSpecification from the scheduleName,
 * scheduleDescription and scheduleText request parameters and saves it through
 * PluginSettingForSchedules. doRemoveSchedule deletes the entry chosen by rowNumber, and
 * getSchedules reads the stored list back.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

/**
 * 
 * This class is in charge of managing time schedules configuration
 * 
 */
public class SchedulesAdminAction extends JiraWebActionSupport {

    private static final long serialVersionUID = -6270258776108337910L;

    private static Logger log = Logger.getLogger(SchedulesAdminAction.class);

    @Override
    protected String doExecute() throws Exception {

        return "show-schedules";

    }

    public String doUpdateSchedule() throws Exception {
        HttpServletRequest req = ServletActionContext.getRequest();
        String name = req.getParameter("scheduleName");
        String description = req.getParameter("scheduleDescription");
        String text = req.getParameter("scheduleText");
        // Only the name is checked: without scheduleName nothing is saved, while a missing
        // description or text is passed on as null.
        if (name != null) {

            ScheduleSpecification schedSpec = new ScheduleSpecification(name,
                    description, text);
            PluginSettingForSchedules.saveSchedule(schedSpec);
        }

        return "show-schedules";
    }

    public String doRemoveSchedule() throws Exception {
        HttpServletRequest req = ServletActionContext.getRequest();
        String rowN = req.getParameter("rowNumber");
        // A missing or non-numeric rowNumber makes Integer.valueOf throw NumberFormatException
        // before anything is removed.
        PluginSettingForSchedules.removeSchedule(Integer.valueOf(rowN));

        return "show-schedules";
    }

    public List<ScheduleSpecification> getSchedules() {
        return PluginSettingForSchedules.getSchedules();
    }

}
