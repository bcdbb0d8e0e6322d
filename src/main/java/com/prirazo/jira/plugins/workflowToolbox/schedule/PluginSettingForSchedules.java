/*
 * Keeps named schedule definitions under one plugin-settings key as a single string. That string
 * has one line per schedule: name, description and text, each URL-encoded and joined by ", ".
 * Reads split the string back and build a ScheduleSpecification for each line, and building one
 * parses its text at once. saveSchedule and removeSchedule load every schedule, rebuild the list
 * and write the whole string back through saveSchedules. Each public method fetches the settings
 * again and treats a null result as storage that is not available.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage the storage and retrieval of Plugin Settings used in
 * Schedules
 * 
 */
public class PluginSettingForSchedules {
	private static final String SCHEDULES_SETTINGS_KEY = "com.prirazo.jira.plugins.workflowToolbox@schedules";
	private static final String PARAM_SCHEDULES_KEY = "schedules";
	private static final Logger log = LoggerFactory.getLogger(PluginSettingForSchedules.class);

	/**
	 * Gets all the schedules that have been saved in the Plugin Settings.
	 * Returns an empty list if the plugin settings cannot be retrieved.
	 */
	public static List<ScheduleSpecification> getSchedules() {
		List<ScheduleSpecification> output = new ArrayList<ScheduleSpecification>();

		PluginSettings settings = getSchedulePluginSettings();
		if (settings != null) {
			String packedSchedules = (String) settings.get(PARAM_SCHEDULES_KEY);
			if (packedSchedules != null && !packedSchedules.isEmpty()) {
				// Blank lines are skipped; every other line must hold at least three columns, or
				// the indexing of cols below fails.
				for (String packedSchedule : packedSchedules.split("\\n")) {
					if (!packedSchedule.trim().isEmpty()) {
						// A limit of -1 keeps trailing empty columns, so a schedule saved with
						// empty text still yields cols[2] as an empty string.
						String[] cols = packedSchedule.split(", ", -1);
						String name = WorkflowToolbox.URLDecode(cols[0]);
						String description = WorkflowToolbox.URLDecode(cols[1]);
						String text = WorkflowToolbox.URLDecode(cols[2]);
						output.add(new ScheduleSpecification(name, description, text));
					}
				}
			} else {
				log.debug("*** Settings for JIRA Workflow Toolbox's schedules are empty.");
			}
		} else {
			log.error("*** Error while trying to retrieve PluginSettings"
					+ "for JIRA Workflow Toolbox's Schedules.");
		}

		return output;
	}

	/**
	 * Gets the schedule with the specified Name. Null if not found.
	 */
	public static ScheduleSpecification getSchedule(String name, String additionalTerms) {
		ScheduleSpecification output = null;

		PluginSettings settings = getSchedulePluginSettings();
		if (settings != null) {
			String packedSchedules = (String) settings.get(PARAM_SCHEDULES_KEY);
			if (packedSchedules != null && !packedSchedules.isEmpty()) {
				for (String packedSchedule : packedSchedules.split("\\n")) {
					if (!packedSchedule.trim().isEmpty()) {
						String[] cols = packedSchedule.split(", ", -1);
						String candidateName = WorkflowToolbox.URLDecode(cols[0]);
						// Names are compared exactly after decoding, and the first matching line
						// wins.
						if (candidateName.equals(name)) {
							String description = WorkflowToolbox.URLDecode(cols[1]);
							String text = WorkflowToolbox.URLDecode(cols[2]);
							// The extra terms are appended after a space, so they are parsed as
							// part of the same schedule text.
							if (additionalTerms != null) {
								text += " " + additionalTerms;
							}
							output = new ScheduleSpecification(name, description, text);
							break;
						}
					}
				}
			} else {
				log.debug("*** Settings for JIRA Workflow Toolbox's schedules are empty.");
			}
		} else {
			log.error("*** Error while trying to retrieve PluginSettings"
					+ "for JIRA Workflow Toolbox's Schedules.");
		}

		return output;
	}

	/**
	 * Add a new Schedule to the list of existing Schedule specifications
	 * in the Plugin Settings. If a schedule with existing name exists,
	 * it is replaced
	 */
	public static boolean saveSchedule(ScheduleSpecification newSchedule) {
		boolean success = false;
		PluginSettings settings = getSchedulePluginSettings();
		if (settings != null) {
			List<ScheduleSpecification> schedules = getSchedules();
			List<ScheduleSpecification> updatedSchedules = new ArrayList<ScheduleSpecification>();
			boolean alreadyExists = false;

			// Matching is by exact name. Each matching entry is replaced in place and keeps its
			// position; a new name is appended at the end.
			for (ScheduleSpecification s : schedules) {
				if (s.getName().equals(newSchedule.getName())) {
					updatedSchedules.add(newSchedule);
					alreadyExists = true;
				} else {
					updatedSchedules.add(s);
				}
			}
			if (!alreadyExists) {
				updatedSchedules.add(newSchedule);
			}
			saveSchedules(updatedSchedules);
			// Success is set once settings exist, whatever saveSchedules returns.
			success = true;
		}

		return success;
	}

	/**
	 * rowNumber is 1-based in stored order. success turns true once any schedule is kept, so it
	 * reports whether anything remains, not whether a row was dropped. A rowNumber outside the
	 * range writes the list back unchanged.
	 */
	public static boolean removeSchedule(int rowNumber) {
		boolean success = false;

		PluginSettings settings = getSchedulePluginSettings();
		if (settings != null) {
			int i = 1;
			List<ScheduleSpecification> schedules = getSchedules();
			List<ScheduleSpecification> updatedSchedules = new ArrayList<ScheduleSpecification>();
			for (ScheduleSpecification s : schedules) {
				if (i != rowNumber) {
					updatedSchedules.add(s);
					success = true;
				}
				i++;
			}
			saveSchedules(updatedSchedules);
		}

		return success;
	}

	private static boolean saveSchedules(List<ScheduleSpecification> schedules) {
		boolean output = false;

		PluginSettings settings = getSchedulePluginSettings();
		if (settings != null) {
			String name, description, text;
			String packedSchedules = "";
			int i = 0;
			for (ScheduleSpecification schedule : schedules) {
				name = WorkflowToolbox.URLEncode(schedule.getName());
				description = WorkflowToolbox.URLEncode(schedule.getDescription());
				// A null text is stored as an empty string; name and description are encoded as
				// given.
				text = WorkflowToolbox.URLEncode(schedule.getText() == null ? "" : schedule.getText());
				// A newline goes only between entries, so there is no trailing newline. An empty
				// list stores an empty string, which getSchedules reads back as no schedules.
				if (i > 0) {
					packedSchedules += "\n";
				}
				packedSchedules += name + ", " + description + ", " + text;
				i++;
			}
			settings.put(PARAM_SCHEDULES_KEY, packedSchedules);
			output = true;
		} else {
			log.error("*** Error while trying to retrieve PluginSettings"
					+ "for JIRA Workflow Toolbox's Schedules.");
		}

		return output;
	}

	private static PluginSettings getSchedulePluginSettings() {
		PluginSettings output = null;

		// The factory is looked up on every call. If it is null, the call below throws inside the
		// try, and the method logs the error and returns null.
		PluginSettingsFactory pluginSettingsFactory =
				(PluginSettingsFactory) ComponentAccessor
						.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);

		try {
			output = pluginSettingsFactory.createSettingsForKey(SCHEDULES_SETTINGS_KEY);
		} catch (Exception e) {
			log.error("*** Error while retrieving settings for JIRA Workflow Toolbox's Schedules.", e);
		}

		return output;
	}		
}
