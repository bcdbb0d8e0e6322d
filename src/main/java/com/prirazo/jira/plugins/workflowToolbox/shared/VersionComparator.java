/*
 * Orders versions by release date, with undated versions first, and falls back to version sequence
 * when dates are equal or both missing.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;
import java.util.Date;

public class VersionComparator implements Comparator<Version> {
	
	@Override
	public int compare(Version v1, Version v2) {
		int output;
		Date v1Released = v1.getReleaseDate();
		Date v2Released = v2.getReleaseDate();
		
		// A version with no release date sorts before any dated one. Between two dated versions,
		// the earlier date comes first.
		if (v1Released == null && v2Released != null) {
			output = -1;
		} else if (v1Released != null && v2Released == null) {
			output = 1;
		} else if (v1Released != null && v2Released != null && v1Released.getTime() < v2Released.getTime()) {
			output = -1;
		} else if (v1Released != null && v2Released != null && v1Released.getTime() > v2Released.getTime()) {
			output = 1;
		} else {
			// Reached when both dates are null or equal. For example, sequences 3 and 5 give a
			// negative result, so sequence 3 comes first.
			output = Long.compare(v1.getSequence(), v2.getSequence());
		}
		
		return output;
	}
}
