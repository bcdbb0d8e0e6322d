/*
 * Checks that VersionComparator puts unreleased versions first, then released ones by release
 * date, with equal dates ordered by sequence.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.project.version.Version;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class VersionComparatorTest {

	private static Version version(final String name, final Long released, final long sequence) {
		// A Version proxy that answers only name, release date and sequence; every other method
		// returns null.
		return (Version) Proxy.newProxyInstance(Version.class.getClassLoader(), new Class<?>[] {Version.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getName": return name;
						case "getReleaseDate": return released == null ? null : new Date(released);
						case "getSequence": return sequence;
						default: return null;
					}
				});
	}

	@Test
	public void unreleasedFirstThenByReleaseDateThenBySequence() {
		// Shuffled input: the unreleased pair sorts by sequence 2 before 4, early (1000) comes
		// before late (2000), and the two versions dated 3000 sort by sequence 7 before 9.
		List<Version> versions = new ArrayList<Version>(Arrays.asList(
				version("late", 2000L, 1), version("early", 1000L, 5), version("sameDayB", 3000L, 9),
				version("sameDayA", 3000L, 7), version("unreleased2", null, 4), version("unreleased1", null, 2)));
		Collections.sort(versions, new VersionComparator());
		List<String> names = new ArrayList<String>();
		for (Version v : versions) {
			names.add(v.getName());
		}
		assertEquals(Arrays.asList("unreleased1", "unreleased2", "early", "late", "sameDayA", "sameDayB"), names);
	}
}
