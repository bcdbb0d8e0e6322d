// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.priority.Priority;
import java.util.Comparator;

public class PriorityObjectComparator implements Comparator<Priority> {
    public static final Comparator<Priority> PRIORITY_OBJECT_COMPARATOR = new PriorityObjectComparator();

    @Override
    public int compare(Priority first, Priority second) {
        Long firstSequence = first == null ? null : first.getSequence();
        Long secondSequence = second == null ? null : second.getSequence();
        if (firstSequence == null || secondSequence == null) {
            return firstSequence == secondSequence ? 0 : (firstSequence == null ? -1 : 1);
        }
        return firstSequence.compareTo(secondSequence);
    }
}
