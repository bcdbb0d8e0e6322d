/*
 * Converts values being assigned to two service desk custom field types, customer request type and
 * customer organizations, into the objects those types expect, and reads an issue's request type
 * name. isSettableField picks fields by custom field type key, and processValueToBeAssigned then
 * converts String input: a request type through the field type's own parser, and a comma-separated
 * list into organization objects. Organizations are gathered by probing numeric ids, then matched
 * first by name and then by id through reflection. The request type field id is found by scanning
 * all custom fields and kept in a static cache shared by every caller.
 */
package com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class JSDSupport implements ThirdPartySupport
{
	private final GeneralizedField field;

	public static final String ADDON_KEY = "com.atlassian.servicedesk";
	public static final String CUSTOMER_REQUEST_TYPE = "vp-origin";
	public static final String ORGANIZATIONS = "sd-customer-organizations";

	/**
	 * Stays null until getCustomerRequestTypeName finds a matching field, so a search that finds
	 * nothing is repeated on the next call.
	 */
	private static Long customerRequestTypeCFID = null;

	private static Logger log = Logger.getLogger(JSDSupport.class);

	//Constructor...
	public JSDSupport(GeneralizedField field)
	{
		this.field = field;
	}

	//Checks if a field is one of the managed by this class
	public static boolean isSettableField(GeneralizedField field)
	{
		boolean output = false;

		CustomField customField = field.getCustomField();

		if( customField != null )
		{
			String customFieldTypeKey = customField.getCustomFieldType().getKey();

			// The keys compared are the add-on key and field key joined by a colon, e.g.
			// "com.atlassian.servicedesk:vp-origin".
			output = 	customFieldTypeKey.equals(ADDON_KEY + ":" + CUSTOMER_REQUEST_TYPE) ||
						customFieldTypeKey.equals(ADDON_KEY + ":" + ORGANIZATIONS);
		}

		return output;
	}

	//Processes the 'newValue' before it is used to set the field...
	@Override
	public Object processValueToBeAssigned(Object newValue, Issue workingIssue, Issue previousIssue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		Object output = newValue;

		// When GeneralizedField.clearCondition holds, null is returned before any type-specific
		// conversion.
		if( GeneralizedField.clearCondition(newValue) )
			return null;

		CustomField customField = field.getCustomField();

		if( customField != null )
		{
			String customFieldTypeKey = customField.getCustomFieldType().getKey();

			// Non-String values for either field type fall through and are returned unchanged.
			if( customFieldTypeKey.equals(ADDON_KEY + ":" + CUSTOMER_REQUEST_TYPE) && newValue instanceof String )
			{
				output = customField.getCustomFieldType().getSingularObjectFromString((String)newValue);
			}
			else if( customFieldTypeKey.equals(ADDON_KEY + ":" + ORGANIZATIONS) && newValue instanceof String )
			{
				ArrayList<Object> allOrganizations = getAllOrganizations(customField.getCustomFieldType());

				ArrayList<Object> organizations = new ArrayList<Object>();

				// Example: "Sales, 12" gives the tokens "Sales" and " 12", each trimmed. "12" is
				// looked up by id only if no organization is named "12". Tokens matching nothing
				// are dropped silently, so the list may be empty.
				String[] tokens = ((String)newValue).split(",");

				for( String t : tokens )
				{
					Object organization = getOrganizationByName(t.trim(), allOrganizations);

					if( organization == null )
						organization = getOrganizationById(t.trim(), allOrganizations);

					if( organization != null )
						organizations.add(organization);
				}

				output = (Object)organizations;
			}
		}

		return output;
	}

	//Special operation!!!
	public static String getCustomerRequestTypeName(Issue issue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		String output = null;
		
		// The first field whose type key matches is cached; later calls skip the scan.
		if( customerRequestTypeCFID == null )
		{
			String customerRequestTypeKey = ADDON_KEY + ":" + CUSTOMER_REQUEST_TYPE;

			Collection<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();

			for( CustomField customField : allCustomFields )
			{
				if( customField.getCustomFieldType().getKey().equals(customerRequestTypeKey) )
				{
					customerRequestTypeCFID = customField.getIdAsLong();

					break;
				}
			}
		}

		if( customerRequestTypeCFID != null )
		{
			GeneralizedField customerRequestTypeField = new GeneralizedField(customerRequestTypeCFID);
			Object vpOrigin = customerRequestTypeField.getValue(issue, editType, currentIssue, transientVars);

			// The class is compared by name and its members are reached through reflection, so no
			// compile-time reference to service desk classes is needed. A missing field or a value
			// of another class leaves the result null.
			if( vpOrigin != null && vpOrigin.getClass().getName().equals("com.atlassian.servicedesk.internal.customfields.origin.VpOrigin") )
			{
				CustomFieldType customFieldType = customerRequestTypeField.getCustomField().getCustomFieldType();

				Object requestType = ReflectionHelper.invokeMethod(customFieldType, "getDisplayedValue", vpOrigin);
				output = (String)ReflectionHelper.invokeMethod(requestType, "name");
			}
		}

		return output;
	}

	//Get all organizations by probing consecutive ids until more than 100 in a row are missing...
	private ArrayList<Object> getAllOrganizations(CustomFieldType organizationsCFType)
	{
		ArrayList<Object> output = new ArrayList<Object>();

		// Probing starts at id 0 and stops once 101 ids in a row are missing. Example: if ids 0 to
		// 4 exist, ids 0 to 105 are probed, 106 lookups. Organizations beyond a gap that long are
		// never found, and the probe is redone on every organizations conversion.
		int consecutiveMisses = 0;
		Integer nextId = 0;

		do {
			Object organization = organizationsCFType.getSingularObjectFromString(nextId.toString());

			if( organization != null )
			{
				output.add(organization);

				consecutiveMisses = 0;
			}
			else
			{
				consecutiveMisses++;
			}

			nextId++;
		} while( consecutiveMisses <= 100 );

		return output;
	}

	//Get organization by Id...
	private Object getOrganizationById(String id, ArrayList<Object> organizations)
	{
		Object output = null;

		try {
			// Non-numeric text throws NumberFormatException, which is logged at debug level, and
			// null is returned.
			int nId = Integer.valueOf(id);

			for( Object organization : organizations )
			{
				// getId is read reflectively and unboxed to compare with the parsed id.
				int oId = (Integer)ReflectionHelper.invokeMethod(organization, "getId");

				if( oId == nId )
				{
					output = organization;
					
					break;
				}
			}
		} catch(NumberFormatException nfe) {
			log.debug("*** String '" + id + "' is not a valid integer representation.");
		}

		return output;
	}

	//Get organization by Name...
	private Object getOrganizationByName(String orgName, ArrayList<Object> organizations)
	{
		Object output = null;

		for( Object organization : organizations )
		{
			String oName = (String)ReflectionHelper.invokeMethod(organization, "getName");

			// The match is exact and case-sensitive, and the first organization with that name
			// wins.
			if( oName.equals(orgName) )
			{
				output = organization;

				break;
			}
		}

		return output;
	}
}
