/*
 * Converts values assigned to the Tempo account custom field into account objects, and reads the
 * name or key of an issue's account. Tempo classes are reached only through reflection:
 * getAccountManager obtains the AccountManager from the OSGi component lookup, and accounts are
 * read through getId, getKey and getName. processValueToBeAssigned acts only on the account field
 * type, and only when Tempo Timesheets' major version is at least 8. It matches a Double by id and
 * a String by key or name, loosening the comparison in stages. The name and key operations share
 * getTempoAccount, which finds the account field id once, caches it statically and wraps the match
 * in a small holder.
 */
package com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.ReflectionHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class TempoTimesheetSupport implements ThirdPartySupport
{
	private final GeneralizedField field;

	public static final String TEMPO_TIMESHEETS_ADDON_KEY = "is.origo.jira.tempo-plugin";		//Tempo Timesheets
	public static final String TEMPO_ACCOUNTS_ADDON_KEY = "com.tempoplugin.tempo-accounts";		//Tempo Accounts

	public static final String TEMPO_ACCOUNT_FIELD = "accounts.customfield";

	/**
	 * Stays null when no field matches, so a fruitless search is repeated on each call.
	 */
	private static Long tempoAccountCFID = null;	//Caches the custom field id so the search is only done once.

	private static Logger log = Logger.getLogger(TempoTimesheetSupport.class);

	//Constructor...
	public TempoTimesheetSupport(GeneralizedField field)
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

			// Only one type key is managed: "com.tempoplugin.tempo-accounts:accounts.customfield".
			if( customFieldTypeKey.equals(TEMPO_ACCOUNTS_ADDON_KEY + ":" + TEMPO_ACCOUNT_FIELD) )
				output = true;
		}

		return output;
	}

	//Processes the 'newValue' before it is used to set the field...
	@Override
	public Object processValueToBeAssigned(Object newValue, Issue workingIssue, Issue previousIssue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		Object output = newValue;

		// For other fields, or a major version below 8, the value passes through unchanged.
		if( isSettableField(field) && getVersion() >= 8 )
		{
			Object accountManager = getAccountManager();

			if( accountManager != null )
			{
				// All accounts are fetched on every call and scanned linearly.
				Collection<?> accounts = (Collection<?>)ReflectionHelper.invokeMethod(accountManager, "getAllAccounts");

				if( newValue instanceof Double )
				{
					// The Double is truncated toward zero, so 12.0 and 12.9 both match account id
					// 12. With no match the result is null, not the original value.
					int newValueAccountId = ((Double)output).intValue();

					output = null;

					for( Object account : accounts )
					{
						int accountId = (Integer)ReflectionHelper.invokeMethod(account, "getId");

						if( newValueAccountId == accountId )
						{
							output = account;

							break;
						}
					}
				}
				else if( newValue instanceof String )
				{
					String newStringValue = (String)output;

					// Reset so that a string matching no account yields null.
					output = null;

					//Try an exact match first...
					for( Object account : accounts )
					{
						String accountKey = (String)ReflectionHelper.invokeMethod(account, "getKey");
						String accountName = (String)ReflectionHelper.invokeMethod(account, "getName");

						if( accountKey.equals(newStringValue) || accountName.equals(newStringValue) )
						{
							output = account;

							break;
						}
					}

					//If that fails, trim both and do another comparison...
					if( output == null )
					{
						String trimmedNewStringValue = newStringValue.trim();

						for( Object account : accounts )
						{
							String accountKey = (String)ReflectionHelper.invokeMethod(account, "getKey");
							String accountName = (String)ReflectionHelper.invokeMethod(account, "getName");

							if( accountKey.trim().equals(trimmedNewStringValue) || accountName.trim().equals(trimmedNewStringValue) )
							{
								output = account;

								break;
							}
						}
					}

					//If all of the above fails, trim both and uppercase both and do one more comparison...
					if( output == null )
					{
						// Example: " abc " matches the key "ABC" only in this third pass. Passes
						// run strictest first, so an exact match wins over a looser one even if it
						// comes later in the list.
						String uppercasedNewStringValue = newStringValue.trim().toUpperCase();

						for( Object account : accounts )
						{
							String accountKey = (String)ReflectionHelper.invokeMethod(account, "getKey");
							String accountName = (String)ReflectionHelper.invokeMethod(account, "getName");

							if( accountKey.trim().toUpperCase().equals(uppercasedNewStringValue) || accountName.trim().toUpperCase().equals(uppercasedNewStringValue) )
							{
								output = account;

								break;
							}
						}
					}
				}
			}
			else
			{
				// Without a manager the original value is returned unchanged.
				log.error("*** AccountManager couldn't be instantiated.");
			}
		}

		return output;
	}

	//Special operation!!!
	public static String getTempoAccountName(Issue issue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		// getTempoAccount always returns a holder, but its name and key are null when nothing
		// matched.
		TempoAccount tempoAccount = getTempoAccount(issue, editType, currentIssue, transientVars);

		return tempoAccount.getName();
	}

	//Special operation!!!
	public static String getTempoAccountKey(Issue issue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		TempoAccount tempoAccount = getTempoAccount(issue, editType, currentIssue, transientVars);

		return tempoAccount.getKey();
	}

	//Get the TempoAccount object...
	private static TempoAccount getTempoAccount(Issue issue, int editType, Issue currentIssue, Map<String,Object> transientVars)
	{
		// This default holder with null key and name is returned whenever the field, value,
		// manager or account is missing.
		TempoAccount output = new TempoAccount(null, null);

		if( tempoAccountCFID == null )
		{
			String tempoAccountCFKey = TEMPO_ACCOUNTS_ADDON_KEY + ":" + TEMPO_ACCOUNT_FIELD;

			Collection<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();

			for( CustomField customField : allCustomFields )
			{
				if( customField.getCustomFieldType().getKey().equals(tempoAccountCFKey) )
				{
					tempoAccountCFID = customField.getIdAsLong();

					break;
				}
			}
		}

		if( tempoAccountCFID != null )
		{
			GeneralizedField tempoAccountField = new GeneralizedField(tempoAccountCFID);
			Object value = tempoAccountField.getValue(issue, editType, currentIssue, transientVars);

			// Only Integer field values are resolved; any other value type leaves the default.
			if( value != null && value instanceof Integer )
			{
				int valueAsInt = (int)((Integer)value);

				Object accountManager = getAccountManager();

				if( accountManager != null )
				{
					Collection<?> accounts = (Collection<?>)ReflectionHelper.invokeMethod(accountManager, "getAllAccounts");

					Object matchedAccount = null;

					for( Object account : accounts )
					{
						int accountId = (Integer)ReflectionHelper.invokeMethod(account, "getId");

						if( valueAsInt == accountId )
						{
							matchedAccount = account;

							break;
						}
					}

					// The account class is checked by name. A null match also reaches the error
					// log.
					if( matchedAccount != null && matchedAccount.getClass().getName().equals("com.tempoplugin.accounts.account.api.Account") )
					{
						String name = (String)ReflectionHelper.invokeMethod(matchedAccount, "getName");
						String key = (String)ReflectionHelper.invokeMethod(matchedAccount, "getKey");

						output = new TempoAccount(key, name);
					}
					else
					{
						log.error("*** Object " + matchedAccount + (matchedAccount != null ? "[" + matchedAccount.getClass() + "]" : "") + " is not a valid Account object.");
					}
				}
				else
				{
					log.error("*** AccountManager couldn't be instantiated.");
				}
			}
		}

		return output;
	}

	private int getVersion()
	{
		// Computed on every call to processValueToBeAssigned from the installed Tempo Timesheets
		// version.
		String version = WorkflowToolbox.getPluginVersion(TEMPO_TIMESHEETS_ADDON_KEY);

		return WorkflowToolbox.getMajorVersion(version);
	}

	private static Object getAccountManager()
	{
		Object output = null;
		
		try {
			// Loading through WorkflowToolbox's class loader throws ClassNotFoundException when
			// the class is not visible; that is logged and null is returned. Other exceptions are
			// printed and also give null.
			WorkflowToolbox.class.getClassLoader().loadClass("com.tempoplugin.accounts.account.api.AccountManager");		//Just to catch the error here.
			output = ComponentAccessor.getOSGiComponentInstanceOfType(Class.forName("com.tempoplugin.accounts.account.api.AccountManager"));
		} catch(ClassNotFoundException ue) {
			log.error("*** Tempo Plugin is not available.");
		} catch(Exception e) {
			e.printStackTrace();
		}

		return output;
	}

//Aux class
	private static class TempoAccount
	{
		private final String name;
		private final String key;

		/**
		 * This immutable holder takes the key before the name.
		 */
		public TempoAccount(String key, String name)
		{
			this.key = key;
			this.name = name;
		}

		public String getName(){ return name; }
		public String getKey(){ return key; }
	}
}
