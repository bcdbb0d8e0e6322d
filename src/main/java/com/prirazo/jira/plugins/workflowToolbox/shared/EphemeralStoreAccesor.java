package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.opensymphony.workflow.WorkflowContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Static store for values that live only during a workflow execution.
 * <br><br>
 * Ephemeral fields are stored per issue, keyed by the issue key (or the issue's string form when it has no key yet)
 * followed by the field name. Ephemeral objects are stored per issue, object type and workflow context.
 * <br><br>
 * Use purgeEphemeralStore to clean all the values of an issue and purgeEphemeralField to clean a single field.
 * @see WorkflowToolbox
 */
public class EphemeralStoreAccesor
{

    /**
     * Constant for accesing all the issue's ephemeral files.
     */
    public final static int TEMPORARY_ATTACHMENTS = 0x01;

    /**
     * Constant for accessing all the issue's modified values.
     */
    public final static int MODIFIED_VALUES = 0x04;

    private static Logger log = Logger.getLogger(EphemeralStoreAccesor.class);

    /**
     * Structure for storing the ephemeral fields associated to issues. There can be multiple ephemeral fields
     * per issue. The method of access requires specifying the field name.
     */
    private final static Map<String,Object> ephemeralFieldStore = new ConcurrentHashMap<>();

    /**
     * Keys of the issues whose ephemeral field store must not be purged the next time it is requested.
     * The key is removed from this list when that purge is skipped.
     */
    private final static ArrayList<String> ephemeralFieldPurgationInhibitions = new ArrayList<>();

    /**
     * ArrayList for storing ephemeral objects associated to workflow transition executions.
     */
    private final static ArrayList<EphemeralObject> ephemeralObjectStore = new ArrayList<>();


    /**
     * Prevents the ephemeral fields of the specified issue from being cleaned in the next execution of the purgeEphemeralFieldStore method.
     * @param issue A valid Issue instance.
     * @see #purgeEphemeralStore(Issue)
     */
    public synchronized static void inhibitEphemeralFieldPurgation (Issue issue)
    {
        // Duplicates are kept: each call cancels exactly one later purge of the issue's fields.
        ephemeralFieldPurgationInhibitions.add(issue.getKey());
    }

    /**
     * Cleans from the ephemeral field store and the ephemeral object store the elements of the specified issue.
     * @param issue A valid Issue instance.
     */
    public synchronized static void purgeEphemeralStore (Issue issue)
    {
        // An inhibition skips only the field purge; the issue's ephemeral objects are always
        // removed.
        purgeEphemeralFieldStore(issue);
        purgeEphemeralObjectStore(issue);
    }

    /**
     * Cleans an ephemeral field of an issue from the store. Does nothing if the field is not found.
     * @param field The field to be cleaned.
     * @param issue The issue the field value belongs to.
     * @see #purgeEphemeralStore(Issue)
     */
    public synchronized static void purgeEphemeralField (GeneralizedField field, Issue issue)
    {
        String keyToBeSearched = getKey(field, issue);
        Set<String> keys = ephemeralFieldStore.keySet();
        // Keys are compared by exact equality, so at most one entry can match. Removing from a
        // ConcurrentHashMap while iterating its key set does not throw.
        for( String key : keys ){
            if( key.equals( keyToBeSearched )){
                log.debug("*** PURGED FIELD: " + key);
                ephemeralFieldStore.remove(key);
                break;
            }
        }
    }

    /**
     * Stores a value for the specified field and issue, replacing any previous value.
     * @param fieldValue A value that is associated to the specified Ephemeral Field.
     * @param field A generalizedField instance.
     * @param sesionIssue the issue the value belongs to
     * @see #getEphemeralField(GeneralizedField, Issue)
     * @see #purgeEphemeralStore(Issue)
     */
    public synchronized static void putEphemeralField (Object fieldValue, GeneralizedField field, Issue sesionIssue)
    {
        // The key is the issue key, or the issue's string form, followed by a NUL separator and the
        // field name.
        String key = getKey(field, sesionIssue);

        cleanEphemeralField(key);
        ephemeralFieldStore.put(key, fieldValue);
    }

    /**
     * Retrieves the value stored for the specified field and issue. Modifying the returned object modifies
     * the stored one.
     * @param field A generalizedField instance.
     * @param sesionIssue the issue the value belongs to
     * @return The stored value, or null if not set yet.
     * @see #putEphemeralField(Object, GeneralizedField, Issue)
     * @see #purgeEphemeralStore(Issue)
     */
    public synchronized static Object getEphemeralField (GeneralizedField field, Issue sesionIssue)
    {
        return ephemeralFieldStore.get(getKey(field, sesionIssue));
    }

    /**
     * Example: issue "ABC-1" with field "Summary" gives "ABC-1\0Summary". A subtask-only field named
     * "Parent's Summary" loses its 9-character prefix and gives the same key. Its name must be at
     * least 9 characters long, or substring throws.
     */
    private static String getKey(GeneralizedField field , Issue sesionIssue){
        String output = getResilentIssueKey( sesionIssue) + "\0";
        if( field.isSubtaskOnlyField() ) //subtask-only fields are stored without the "Parent's " prefix
            output+= field.getName().substring("Parent's ".length());
        else
            output+=field.getName();
        return output;
    }

    private static void cleanEphemeralField(String fieldId){
        if( ephemeralFieldStore.containsKey(fieldId) ){
            ephemeralFieldStore.remove(fieldId);
        }
    }

    /**
     * Retrieves the object of the specified type stored for the issue in the current workflow context.
     * Returns null if not exists.
     * @param type
     * @param issue
     * @param transientVars
     * @return The object stored for the issue, type and context.
     */
    public synchronized static Object getEphemeralObject( int type, Issue issue, Map<String , Object> transientVars ){
        Object output = null;
        // Without transient variables there is no context to match, so null is returned.
        if( transientVars != null && transientVars.size() >0){
            int context = transientVars.get("context").hashCode();
            String issueKey = issue.getKey();

            // Linear scan in insertion order. If several objects were stored for the same issue,
            // type and context, the earliest one is returned.
            for( EphemeralObject e: ephemeralObjectStore){
                if( (e.getContext()== context) && (e.getObjectType() == type) ){
                    if( e.getIssueKey().equals(issueKey) ){
                        output = e.getObject ();
                        break;
                    }
                }
            }
        }
        return output;
    }

    /**
     * Stores the specified object for the issue in the current workflow context.
     * @param transferField
     * @param type
     * @param issue
     * @param transientVars
     */
    public synchronized static void putEphemeralObject( Object transferField, int type , Issue issue, Map<String , Object> transientVars ){
        // Nothing is stored for an issue without a key or when there are no transient variables.
        // Each call appends and never replaces, so later objects for the same issue, type and
        // context are never returned.
        if( (issue.getKey() != null) && (transientVars != null && transientVars.size() > 0)){
            // The "context" entry must be a WorkflowContext or the cast throws.
            EphemeralObject ephemeralObject = new EphemeralObject(transferField, type, issue, (WorkflowContext) transientVars.get("context"));
            ephemeralObjectStore.add(ephemeralObject);
        }
    }

    /**
     * Returns the modified value of the specified field, taken from the stored modified values map.
     * @param modifiedValueName
     * @param issue
     * @param transientVars
     * @return
     */
    public synchronized static ModifiedValue getModifiedFields( String modifiedValueName , Issue issue , Map<String , Object> transientVars){
        // The issue must be a MutableIssue. Returns null when the named field has no modified
        // value.
        return getModifiedValues( (MutableIssue)issue,transientVars).get(modifiedValueName);
    }

    /**
     * Returns the modifiedValues map. If not stored yet, it is taken from the issue and stored.
     * @param mutableIssue
     * @param transientVars
     * @return
     */
    public synchronized static Map<String , ModifiedValue> getModifiedValues( MutableIssue mutableIssue , Map<String , Object> transientVars ){
        // On the first call in a context, the issue's own map is returned and a copy is stored.
        // Later calls in the same context return that copy, even if the issue's modified fields
        // have changed. When nothing can be stored, every call reads the issue again.
        Map<String , ModifiedValue> modifiedValues =( Map<String , ModifiedValue>) getEphemeralObject( EphemeralStoreAccesor.MODIFIED_VALUES , mutableIssue , transientVars);
        if( modifiedValues == null ){
            modifiedValues = mutableIssue.getModifiedFields();
            putEphemeralObject( modifiedValues ,EphemeralStoreAccesor.MODIFIED_VALUES, mutableIssue, transientVars);
        }
        return modifiedValues;
    }



    /**
     * Tells whether a field is a numeric ephemeral field.
     * @param field The field to be checked.
     * @return True if the field is a numeric ephemeral field, false if not.
     */
    public static boolean isNumericEphemeral (GeneralizedField field )
    {
        Long idAsLong = field.getIdAsLong();

        // Membership is decided only by this fixed list of ids; a new numeric ephemeral field is
        // recognised only once its id is added here.
        return ( idAsLong == 58L
                || idAsLong == 59L
                || idAsLong == 60L
                || idAsLong == 64L
                || idAsLong == 65L
                || idAsLong == 115L
                || idAsLong == 116L
                || idAsLong == 117L
                || idAsLong == 118L
                || idAsLong == 119L
        );
    }

    /**
     * Tells whether a field is a string ephemeral field.
     * @param field The field to be checked.
     * @return True if it is a String ephemeral field, false in other case.
     */
    public static boolean isStringEphemeral (GeneralizedField field)
    {
        Long idAsLong = field.getIdAsLong();
        // The same fixed-list rule applies to string ephemeral fields.
        return ( idAsLong == 61L
                || idAsLong == 62L
                || idAsLong == 63L
                || idAsLong == 66L
                || idAsLong == 67L
                || idAsLong == 162L
                || idAsLong == 120L
                || idAsLong == 121L
                || idAsLong == 122L
                || idAsLong == 123L
                || idAsLong == 124L
        );
    }

    /**
     * Tells whether the ephemeral field purgation of an issue is inhibited. If it is, the inhibition is consumed.
     * @param issue
     * @return
     */
    private static boolean isEphemeralPurgeInhibited (Issue issue)
    {

        String key = issue.getKey();
        // Not synchronized itself; it is only reached through the synchronized
        // purgeEphemeralStore. Only the first occurrence is removed, so each inhibition is
        // consumed by one purge.
        int index =  ephemeralFieldPurgationInhibitions.indexOf(key);
        if (index > -1)
        {
            ephemeralFieldPurgationInhibitions.remove(index);
        }
        return (index > -1);
    }

    private static void purgeEphemeralFieldStore(Issue issue){
        // The key and its separator are quoted so that regex characters in it match literally.
        // Every entry whose key starts with them is removed.
        String quotedIssueKey = Pattern.quote(getResilentIssueKey(issue) + "\0");

        if (!isEphemeralPurgeInhibited(issue))
        {
            Set<String> keys = ephemeralFieldStore.keySet();
            for( String key: keys){
                if (key.matches( "^" + quotedIssueKey + ".*$")){
                    log.debug("*** PURGED OBJECT " + key + " WITH VALUE " + ephemeralFieldStore.get(key));
                    ephemeralFieldStore.remove(key);
                }
            }
        }
    }

    private static void purgeEphemeralObjectStore(Issue issue){
        // Objects are matched by issue key alone, so every type and context for the issue goes.
        // They are collected first because removing from the ArrayList during the for-each would
        // throw ConcurrentModificationException.
        String issueKey = issue.getKey();

        ArrayList<EphemeralObject> objectsToRemove = new ArrayList<>();
        for( EphemeralObject e :ephemeralObjectStore){
            if( e.getIssueKey().equals(issueKey) ){
                objectsToRemove.add( e );
            }
        }
        ephemeralObjectStore.removeAll(objectsToRemove);
    }

    /**
     * An issue with no key yet is identified by its toString form, so fields can still be stored
     * for it.
     */
    private static String getResilentIssueKey( Issue issue){
        String issueKey = issue.getKey();
        if( issueKey == null ){
            issueKey = issue.toString();
        }
        return  issueKey;
    }

}
