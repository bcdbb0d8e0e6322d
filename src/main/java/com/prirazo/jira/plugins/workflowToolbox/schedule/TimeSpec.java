package com.prirazo.jira.plugins.workflowToolbox.schedule;

import com.opensymphony.workflow.WorkflowException;

/**
 * Schedule-wide view of time. Instants are long timestamps and results are boxed Long. belongs
 * takes no TimeZone here, unlike SimpleTimeSpec, so the zone comes from the implementation rather
 * than from the caller.
 */
public interface TimeSpec
{

    /**
     * 
     * TimeSpec reductive (lowest possible moment identifier)
     * 
     * @return - A moment represented by one number timestamp.
     */
    public Long lowestTime();

    /**
     * TimeSpec reductive (highest possible moment identifier)
     * 
     * @return - A moment represented by one number timestamp.
     */
    public Long highestTime();

    /**
     * It stands for the whole workload execution time
     * 
     * @return the complement of the time interval included in the workload time
     *         scope and excluded from applicable time span
     */
    public Long duration();

    /**
     * It stands for the workload execution time between two instants (inclusive)
     * 
     * @return the difference between two input timestamps included in the
     *         workload time scope and excluded from applicable time span
     */
    public Long duration(long instantA, long instantB) throws WorkflowException;

    /**
     * 
     * This method allow to add a custom interval duration to a given instant
     * 
     * @param instant starting moment as a timestamp
     * @param duration desired duration
     * @return new instant after adding desired duration
     * @throws WorkflowException in case that:
     *             <ul>
     *             <li>Given instant is included in a non-workday moment.</li>
     *             <li>Given instant is after applicable time scope.</li>
     *             <li>Added interval inflicts in applicable workload time scope</li>
     *             </ul>
     */
    public Long addTime(long instant, long duration) throws WorkflowException;

    /**
     * Tells whether the given instant is included in this time specification
     */
    public boolean belongs(long instant);

}
