package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;

/**
 * Either a fixed user or a user-valued field. The constructors never set both user and userField,
 * and type records which kind was built.
 */
public class GeneralizedUser {
    public static final int FIXED_USER_TYPE = 0x01;

    public static final int FIELD_USER_TYPE = 0x02;

    private static final String USER_PREFIX="user_";

    private static final String FIELD_PREFIX="field_";

    /**
     * Parsed by the string constructor as a field user with id "20", which getUser resolves to the
     * logged user.
     */
    public static final String DEFAULT_GENERALIZED_USER_ID = "field_20";

    // fixedUser
    private final ApplicationUser user;
    // fieldUser
    private final GeneralizedField userField;

    private final int type;

    public GeneralizedUser( ApplicationUser user ){
        this.user=user;
        userField=null;
        type=FIXED_USER_TYPE;
    }

    public GeneralizedUser( GeneralizedField userField ){
        this.user=null;
        this.userField=userField;
        type=FIELD_USER_TYPE;
    }

    /**
     * Ids look like "user_<name>" or "field_<field id>", and the prefix must start the string. Any
     * other id is a user name when parametrizationVersion is null and a user key otherwise.
     */
    public GeneralizedUser( String id , String parametrizationVersion ){
        if( id.matches( USER_PREFIX + ".*")){
            UserManager userManager= ComponentAccessor.getUserManager();
            user = userManager.getUserByName(id.substring( USER_PREFIX.length() ));
            userField=null;
            type = FIXED_USER_TYPE;
        }else if ( id.matches(FIELD_PREFIX+".*")){
            userField = new GeneralizedField( id.substring( FIELD_PREFIX.length() ) );
            user=null;
            type=FIELD_USER_TYPE;
        }else {

            UserManager userManager= ComponentAccessor.getUserManager();
            if (parametrizationVersion == null) //without parametrization version the id is a user name
                user = userManager.getUserByName( id );
            else
                user = userManager.getUserByKey( id );

            userField=null;
            type = FIXED_USER_TYPE;
        }
    }

    /**
     * Returns a String identifying this object.
     * @return
     */
    public String getId() {
        // Fixed users are written as "user_" plus the user name, e.g. "user_admin". The string
        // constructor reads that back through the name lookup, so the id round-trips.
        String output;
        if( user != null )
            output = USER_PREFIX + user.getName();
        else
            output = FIELD_PREFIX + userField.getIdAsString();

        return output;
    }

    /**
     * Returns the type of this generalized user: FIXED_USER_TYPE or FIELD_USER_TYPE.
     * @return
     */
    public int getType(){
        return type;
    }

    /**
     * Fixed users give an empty string, not null.
     */
    public String getFieldTypeName(){
        String output = "";
        if( userField != null ) {
            output = userField.getTypeName();
        }
        return output;
    }

    /**
     * Returns the user's display name for fixed users, or the field's name for field users.
     * @return
     */
    public String getName(){
        String output;
        if( user != null )
            output = user.getDisplayName();
        else
            output = userField.getName();
        return output;
    }

    /**
     * If it is a fixed User returns its Username. In other case returns null.
     * @return
     */
    public String getUserNameForFixedUsers(){
        String output = null;
        if( user != null ){
            output = user.getName();
        }
        return output;
    }

    /**
     * Returns the user of this generalized user. For fixed users it is always the same user. For field 20 it is the
     * logged user, and for other fields it is the value of the field in the specified issue.
     * @param sesionIssue The issue the field value is read from.
     * @param mode
     * @return
     */
    public ApplicationUser getUser(  Issue sesionIssue , int mode ){
        ApplicationUser output;
        if( user != null )
            output = user;
        else {
            // Field 20 is never read from the issue; it stands for the logged user resolved for
            // the issue.
            if (userField.getIdAsLong().equals( 20L ) ){
                output = UsersHelper.getResilientLoggedUser( sesionIssue );
            } else {
                // Other fields must yield an ApplicationUser or null, or the cast throws
                // ClassCastException.
                output = (ApplicationUser) userField.
                                                  getValue( sesionIssue, mode, sesionIssue, null );
            }
        }
        return output;
    }

    /**
     * Returns a generalized user for each active user.
     * @return
     */
    public static ArrayList<GeneralizedUser> getUserGeneralizedUsers(){
        ArrayList<GeneralizedUser> output = new ArrayList<>();

        ArrayList<ApplicationUser> users = UsersHelper.getAllActiveUsers();
        for( ApplicationUser appUser : users){
            output.add( new GeneralizedUser(appUser) );
        }
        return output;
    }

    /**
     * Returns a generalized user for each user field and each ephemeral string field.
     * @return
     */
    public static ArrayList<GeneralizedUser> getFieldGeneralizedUsers(){
        ArrayList<GeneralizedUser> output = new ArrayList<>();
        ArrayList<GeneralizedField> userFields = GeneralizedFieldManager.getGeneralizedFieldObjects( 5 );
        userFields = GeneralizedFieldManager.mergeGeneralizedFields( userFields ,GeneralizedFieldManager.getEphemeralStringFields() );
        for( GeneralizedField field: userFields ){
            output.add(new GeneralizedUser( field ) );
        }

        return output;
    }

    /**
     * Returns the default generalized user with its string Id.
     * @return
     */
    public static GeneralizedUser getDefaultGeneralizedUser(){
        return new GeneralizedUser( DEFAULT_GENERALIZED_USER_ID , null );
    }
}
