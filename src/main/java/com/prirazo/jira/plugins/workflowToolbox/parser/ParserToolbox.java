package com.prirazo.jira.plugins.workflowToolbox.parser;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bulkedit.operation.BulkWorkflowTransitionOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectCategoryStore;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.prirazo.jira.plugins.workflowToolbox.CreateIssue;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.VersionComparator;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.log4j.Logger;

/**
 * In this class are defined static helper functions used by the expression
 * parser.
 * 
 */
public final class ParserToolbox {
	// -------------------------------------------------------------------------
	// ATRIBUTES
	// -------------------------------------------------------------------------
	private static Logger log = Logger.getLogger(ParserToolbox.class);

	/* Constants */
	public static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

	/* Numeric/string comparison operators */
	public static final int EQUAL_TO = 1;
	public static final int NOT_EQUAL_TO = 2;
	public static final int GREATER_THAN = 3;
	public static final int GREATER_OR_EQUAL_THAN = 4;
	public static final int LOWER_THAN = 5;
	public static final int LOWER_OR_EQUAL_THAN = 6;
	public static final int CONTAINS = 7;
	public static final int DOESNT_CONTAIN = 8;
	public static final int IN = 9;
	public static final int NOT_IN = 10;
	public static final int ANY_IN = 11;
	public static final int NONE_IN = 12;

	/* String comparison operators */
	public static final int EQUAL_TO_IGNORE_CASE = 13;
	public static final int NOT_EQUAL_TO_IGNORE_CASE = 14;
	public static final int CONTAINS_IGNORE_CASE = 15;
	public static final int DOESNT_CONTAIN_IGNORE_CASE = 16;
	public static final int IN_IGNORE_CASE = 17;
	public static final int NOT_IN_IGNORE_CASE = 18;
	public static final int ANY_IN_IGNORE_CASE = 19;
	public static final int NONE_IN_IGNORE_CASE = 20;

	/* Version selection modes */
	public static final int RELEASED_VERSIONS = 1;
	/**
	 * Version modes reuse the integers 1 to 7 that also serve as operator codes, so a mode value
	 * must never be passed where an operator is expected.
	 */
	public static final int UNRELEASED_VERSIONS = 2;
	public static final int ARCHIVED_VERSIONS = 3;
	public static final int LATEST_RELEASED_VERSION = 4;
	public static final int EARLIEST_UNRELEASED_VERSION = 5;
	public static final int LATEST_RELEASED_UNARCHIVED_VERSION = 6;
	public static final int EARLIEST_UNRELEASED_UNARCHIVED_VERSION = 7;

	// -------------------------------------------------------------------------
	// STATIC PUBLIC METHODS
	// -------------------------------------------------------------------------
	/**
	 * Extracts substring from input string starting after token begin and
	 * finishing before token end, both excluded
	 * 
	 * @param beginToken
	 * @param endToken
	 * @param inputString
	 * @return extracted string
	 */
	public static String extractSubExpressionBetweenTokens(Token beginToken, Token endToken, String inputString) {
		StringBuilder output = new StringBuilder();
		int beginOfFragment, endOfFragment;
		char c;
		int i = 0, currentLine = 1;

		// Walk to the first character of the line where the begin token ends. Token lines and
		// columns are treated as 1-based, and only '\n' counts as a line break, so a lone '\r'
		// does not advance the line count.
		while (currentLine < beginToken.endLine) {
			if (inputString.charAt(i) == '\n')
				currentLine++;
			i++;
		}

		// Column arithmetic: the character at column c sits at index lineStart + c - 1, so adding
		// endColumn lands on the first character after the begin token.
		i += beginToken.endColumn;
		beginOfFragment = i;

		// Same-line case. The end index is lineStart + endToken.beginColumn - 1, the end token's
		// first character, which is excluded. For "f(abc)" with "(" at column 2 and ")" at column
		// 6: begin index 2, end 2 + 6 - 2 - 1 = 5, giving "abc".
		if (beginToken.endLine == endToken.beginLine)
			endOfFragment = i + endToken.beginColumn - beginToken.endColumn - 1;
		else {
			// Multi-line case: copy everything from after the begin token up to the start of the
			// end token's line, line breaks included.
			while (currentLine < endToken.beginLine) {
				c = inputString.charAt(i);
				if (c == '\n')
					currentLine++;
				output.append(c);
				i++;
			}
			// Lines before the end token's line have already been appended
			beginOfFragment = i;
			// Measured from the start of the end token's line, so only the end token's own column
			// matters here.
			endOfFragment = i + endToken.beginColumn - 1;
		}

		output.append(inputString.substring(beginOfFragment, endOfFragment));

		return output.toString();
	}

	/**
	 * Checks if input string is in some group
	 * 
	 * @param s
	 * @param groupName
	 * @param issue
	 * @return true if is in group; false otherwise
	 * @throws WorkflowException
	 */
	public static boolean isInGroup(String s, String groupName, Issue issue) throws WorkflowException {
		boolean output = false;
		Collection<ApplicationUser> users;
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		Group g = groupManager.getGroupObject(groupName);

		if (g != null) {

			// Takes users from argument 's'
			users = UsersHelper.extractUsers(s, issue.getProjectObject());

			// Every extracted user must belong to the group, and a single non-member gives false.
			// An argument with no users or an unknown group throws instead of returning false.
			if (users.size() > 0) {
				output = true;
				for (ApplicationUser u : users) {
					if (!groupManager.isUserInGroup(u.getName(), g.getName())) {
						output = false;
						break;
					}
				}
			} else
				throw new WorkflowException(
						"Error while evaluation boolean expression. Argument \"" + s + "\" does not contain users.");
		} else
			throw new WorkflowException("Error while evaluation boolean expression. Group with name \"" + groupName
					+ "\" doesn't exist.");

		return output;
	}

	/**
	 * Checks if input string is in some project role
	 * 
	 * @param s
	 * @param projectRoleName
	 * @param projectKey
	 * @return true if is in project role; false otherwise
	 * @throws WorkflowException
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInProjectRole(String s, String projectRoleName, String projectKey)
			throws WorkflowException {
		ProjectRole projectRole = (ComponentAccessor.getComponent(ProjectRoleManager.class))
				.getProjectRole(projectRoleName);
		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		boolean output = true;

		if (projectRole != null) {
			if (project != null) {

				if (s.isEmpty())
					Thread.dumpStack();

				Collection<ApplicationUser> users = UsersHelper.extractUsers(s, project);

				// All users must hold the role in the given project. Missing users, role or
				// project each throw WorkflowException.
				if (users.size() > 0) {
					for (ApplicationUser u : users) {
						if (!((ProjectRoleManager) ComponentAccessor
								.getComponentOfType(ProjectRoleManager.class)).isUserInProjectRole(u, projectRole,
										project)) {
							output = false;
							break;
						}
					}
				} else
					throw new WorkflowException(
							"Error while evaluation boolean expression. Argument \"" + s + "\" does not contain users.");
			} else
				throw new WorkflowException("Error while evaluation boolean expression. Project with key \"" + projectKey
						+ "\" doesn't exist.");
		} else
			throw new WorkflowException(
					"Error while evaluation boolean expression. Project Role with name \"" + projectRoleName + "\" doesn't exist.");

		return output;
	}

	/**
	 * Checks if user from an expression is active
	 * 
	 * @param s
	 * @param issue
	 * @return output
	 * @throws WorkflowException
	 */
	public static boolean isActive(String s, Issue issue) throws WorkflowException {
		boolean output;
		Collection<ApplicationUser> users = UsersHelper.extractUsers(s, issue.getProjectObject());

		output = true;
		// All users must be active. An argument yielding no users throws rather than returning
		// false.
		if (users.size() > 0) {
			for (ApplicationUser u : users) {
				if (!u.isActive()) {
					output = false;
					break;
				}
			}
		} else
			throw new WorkflowException(
					"Error while evaluation boolean expression. Argument \"" + s + "\" does not contain users.");

		return output;
	}

	/**
	 * Transform usernames of an input list to full names.
	 * 
	 * @param users
	 * @return the array list with all the processed user names..
	 */
	public static ArrayList<String> getUsersFullName(List<String> users) {
		ArrayList<String> output = new ArrayList<String>();
		String usersFullName;

		if (users != null) {
			for (String u : users) {
				usersFullName = getUsersFullName(u);
				if (usersFullName != null)
					output.add(usersFullName);
			}
		}

		return output;
	}

	/**
	 * Transform an username to his full name.
	 * 
	 * @param user
	 * @return the full name or an empty string if the user name is not found.
	 */
	public static String getUsersFullName(String user) {
		String output = "";
		ApplicationUser u = ComponentAccessor.getUserManager().getUserByName(user);

		// The trimmed name is retried only if the exact name fails. The result is "" when neither
		// is found.
		if (u == null)
			u = ComponentAccessor.getUserManager().getUserByName(user.trim());

		if (u != null) {
			output = u.getDisplayName();
		}

		return output;
	}

	/**
	 * Transform input usernames to a collection of e-mails
	 * 
	 * @param users
	 * @return output
	 */
	public static ArrayList<String> getUsersEmail(List<String> users) {
		ArrayList<String> output = new ArrayList<String>();
		String email;

		if (users != null) {
			for (String u : users) {
				email = getUsersEmail(u);
				if (email != null)
					output.add(email);
			}
		}

		return output;
	}

	/**
	 * This function returns a user's email
	 * 
	 * @param user
	 * @return output
	 */
	public static String getUsersEmail(String user) {
		String output = "";
		ApplicationUser u = ComponentAccessor.getUserManager().getUserByName(user);

		if (u == null)
			u = ComponentAccessor.getUserManager().getUserByName(user.trim());

		if (u != null) {
			output = u.getEmailAddress();
		}

		return output;
	}

	/**
	 * This function returns the user name associated to a user full name. If
	 * several users have the same full name, the first one found is returned
	 * 
	 * @param fullName
	 * @return output
	 */
	public static String fullNameToUser(String fullName) {
		String output = "";

		Collection<ApplicationUser> allUsers = ComponentAccessor.getUserManager().getAllApplicationUsers();

		// The first exact, case-sensitive match in user-manager order wins, and "" means no match.
		for (ApplicationUser u : allUsers) {
			if (fullName.equals(u.getDisplayName())) {
				output = u.getName();
				break;
			}
		}

		return output;
	}

	/**
	 * Given an e-mail address, returns the usernames of all the users with this
	 * e-mail
	 * 
	 * @param email
	 * @return output
	 */
	public static ArrayList<String> usersWithEmail(String email) {
		ArrayList<String> output = new ArrayList<String>();
		Collection<ApplicationUser> allUsers = ComponentAccessor.getUserManager().getAllApplicationUsers();

		for (ApplicationUser u : allUsers) {
			// Email comparison is exact and case-sensitive. Every matching user is returned.
			if (email.equals(u.getEmailAddress())) {
				output.add(u.getName());
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a list of issues and returns, without
	 * repetitions, the issues whose number of occurrences meets the operator's
	 * relation with the given number
	 * 
	 * @param l
	 * @param operator
	 * @param occurrences
	 * @return output
	 */
	public static ArrayList<Issue> filterIssueListByCardinality(List<Issue> l, int operator, double occurrences) {
		int cardinality;
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<Issue> objectsAlreadyCounted = new ArrayList<Issue>();

		// The output keeps the order of first occurrence and holds each distinct element once. For
		// [A, B, A] with GREATER_THAN 1 the result is [A]. Cost grows with the square of the list
		// size.
		for (Issue i : l) {
			if (!objectsAlreadyCounted.contains(i)) {
				// cardinality calls equals on each element, so the list must not contain null.
				cardinality = cardinality(l, i);
				if (numericComparisonOperators(new Double(cardinality), operator, occurrences)) {
					output.add(i);
				}

				objectsAlreadyCounted.add(i);
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a list of strings and returns, without
	 * repetitions, the strings whose number of occurrences meets the
	 * operator's relation with the given number
	 * 
	 * @param l
	 * @param operator
	 * @param occurrences
	 * @return output
	 */
	public static ArrayList<String> filterStringListByCardinality(List<String> l, int operator, double occurrences) {
		int cardinality;
		ArrayList<String> output = new ArrayList<String>();
		ArrayList<String> objectsAlreadyCounted = new ArrayList<String>();

		for (String s : l) {
			if (!objectsAlreadyCounted.contains(s)) {
				cardinality = cardinality(l, s);
				if (numericComparisonOperators(new Double(cardinality), operator, occurrences)) {
					output.add(s);
				}

				objectsAlreadyCounted.add(s);
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a list of numbers and returns, without
	 * repetitions, the numbers whose number of occurrences meets the
	 * operator's relation with the given number
	 * 
	 * @param l
	 * @param operator
	 * @param occurrences
	 * @return output
	 */
	public static ArrayList<Double> filterNumberListByCardinality(List<Double> l, int operator, Double occurrences) {
		int cardinality;
		ArrayList<Double> output = new ArrayList<Double>();
		ArrayList<Double> objectsAlreadyCounted = new ArrayList<Double>();

		for (Double n : l) {
			if (!objectsAlreadyCounted.contains(n)) {
				cardinality = cardinality(l, n);
				if (numericComparisonOperators(new Double(cardinality), operator, occurrences)) {
					output.add(n);
				}

				objectsAlreadyCounted.add(n);
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a select of string and a string value,
	 * and returns a list of all strings that meet the comparison relation
	 * beteen the string and the string value
	 * 
	 * @param l
	 * @param operator
	 * @param stringValue
	 * @return output
	 */
	public static ArrayList<String> filterStringListByValue(List<String> l, int operator, String stringValue) {
		ArrayList<String> output = new ArrayList<String>();

		for (String s : l) {
			if (stringComparisonOperators(s, operator, stringValue)) {
				if (!output.contains(s)) {
					output.add(s);
				}
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a select of numbers and a number
	 * value, and returnsd a list of all numbers that meet the comparison
	 * relation beteen themselves and the number value
	 * 
	 * @param l
	 * @param operator
	 * @param value
	 * @return output
	 */
	public static ArrayList<Double> filterNumberListByValue(List<Double> l, int operator, Double value) {
		ArrayList<Double> output = new ArrayList<Double>();

		for (Double n : l) {
			if (numericComparisonOperators(n, operator, value)) {
				if (!output.contains(n)) {
					output.add(n);
				}
			}
		}

		return output;
	}

	/**
	 * This function recieves as argument a select of issues and a project
	 * category, and returns all issues of projects associated with input
	 * category
	 * 
	 * @param l
	 * @param projectCategoryName
	 * @return output
	 */
	public static ArrayList<Issue> filterByProjectCategory(List<Issue> l, String projectCategoryName) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<String> projectCategories;
		String iProjectCategory;
		int numberOfProjectCategories;

		projectCategories = parseProjectCategory(projectCategoryName);
		numberOfProjectCategories = projectCategories.size();

		for (Issue i : l) {
			iProjectCategory = WorkflowToolbox.getProjectCategory(i.getProjectObject());
			// When no token resolves to a known category, issues whose project has no category are
			// selected instead. An empty argument therefore selects uncategorised projects.
			if (projectCategories.contains(iProjectCategory)
					|| (numberOfProjectCategories == 0 && iProjectCategory.isEmpty()))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves as input a collection of issues and a string with
	 * status category names, and returns all the issues whose status belongs
	 * to one of these categories
	 * 
	 * @param l
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> filterByStatusCategory(List<Issue> l, String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<String> searchedStatusCategories;
		StatusCategory statusCategoryObject;
		String categoryName;

		/*--------------------------------------------- Parsing searched status category list */
		searchedStatusCategories = StringToolbox.getTokens(s, ",");
		searchedStatusCategories = WorkflowToolbox.normalizeStringCollection(searchedStatusCategories);

		/*-------------------------------------- Searching issues with parsed status categories */
		for (Issue i : l) {
			statusCategoryObject = i.getStatusObject().getStatusCategory();
			if (statusCategoryObject == null)
				continue;

			categoryName = statusCategoryObject.getTranslatedName(WorkflowToolbox.getJiraDefaulLocale());

			// Both sides are normalised before comparison, and category names are taken in the
			// default locale.
			if (searchedStatusCategories.contains(WorkflowToolbox.normalizeString(categoryName)))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves as input a collection of issues and a string with
	 * the status official names, and returns all the issues belonging to
	 * statuses with these names as parameter
	 * 
	 * @param l
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> filterByStatus(List<Issue> l, String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<Status> statuses;

		statuses = parseStatuses(s);

		for (Issue i : l) {
			if (statuses.contains(i.getStatusObject()))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves as input a collection of issues and a string with
	 * the resolution official names, and returns all the issues belonging to
	 * resolutions with these names as parameter
	 * 
	 * @param l
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> filterByResolution(List<Issue> l, String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<Resolution> resolutions;

		// An empty string selects unresolved issues. Otherwise an unresolved issue never matches,
		// because parsed resolutions are never null.
		if (s.equals("")) {
			for (Issue i : l) {
				if (i.getResolutionObject() == null)
					output.add(i);
			}
		} else {
			resolutions = parseResolutions(s);
			for (Issue i : l) {
				if (resolutions.contains(i.getResolutionObject()))
					output.add(i);
			}
		}
		return output;
	}

	/**
	 * This function recieves as input a collection of issues and a string with
	 * the issue type official or translated names, and returns all the issues
	 * belonging to issue types with these names as parameter
	 * 
	 * @param l
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> filterByIssueType(List<Issue> l, String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<IssueType> issueTypes;

		issueTypes = parseIssueTypes(s);

		for (Issue i : l) {
			if (issueTypes.contains(i.getIssueTypeObject()))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves as input a collection of issues and a string with
	 * the project keys or names, and returns all the issues belonging to
	 * projects with thoes keys or names as parameter
	 * 
	 * @param l
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> filterByProject(List<Issue> l, String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<Project> projects;

		projects = parseProjects(s);

		for (Issue i : l) {
			if (projects.contains(i.getProjectObject()))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves a generalized field, an operator, a number,
	 * selects the issues which field's associated value meets the operator's
	 * relation with the number and returns the selected issues
	 * 
	 * @param field
	 * @param operator
	 * @param numberValue
	 * @param issues
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static ArrayList<Issue> filterByNumericFieldValue(GeneralizedField field, int operator, Double numberValue,
			List<Issue> issues, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		Double fieldValue;

		for (Issue i : issues) {
			fieldValue = getDoubleValue(field, i, mode, sesionIssue, transientVars);
			// A null field value matches only EQUAL_TO with a null number, or NOT_EQUAL_TO with a
			// non-null number.
			if (numericComparisonOperators(fieldValue, operator, numberValue))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves a generalized field, an operator, a string,
	 * selects the issues such field's associated value meets the operator's
	 * relation with the string and returns the selected issues
	 * 
	 * @param field
	 * @param operator
	 * @param stringValue
	 * @param issues
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static ArrayList<Issue> filterByStringFieldValue(GeneralizedField field, int operator, String stringValue,
			List<Issue> issues, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		String fieldValue;

		for (Issue i : issues) {
			fieldValue = getStringValue(field, i, mode, sesionIssue, transientVars);
			if (stringComparisonOperators(fieldValue, operator, stringValue))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves a generalized field, an integer, an operator a
	 * string, selects the issues which containing cascading values meet the
	 * operator's relation with the string and returns the selected issues
	 * 
	 * @param field
	 * @param index
	 * @param operator
	 * @param valueString
	 * @param issues
	 * @param mode
	 * @param sesionIssue
	 * @return output
	 */
	public static ArrayList<Issue> filterByCascadingFieldValue(GeneralizedField field, int index, int operator,
			String valueString, List<Issue> issues, int mode, Issue sesionIssue) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		String fieldValue;

		for (Issue i : issues) {
			fieldValue = getCascadingValue(field, index, i, mode, sesionIssue);
			if (stringComparisonOperators(fieldValue, operator, valueString))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function recieves two numbers and an operator and returns the result
	 * of aplying it over both numbers
	 * 
	 * @param leftArgument
	 * @param operator
	 * @param rightArgument
	 * @return output
	 */
	private static boolean numericComparisonOperators(Double leftArgument, int operator, Double rightArgument) {
		// Null handling: EQUAL_TO is true when both sides are null, and NOT_EQUAL_TO is true when
		// exactly one side is null. The ordering operators are false if either side is null, and
		// any operator outside 1 to 6 gives false. Double.compareTo makes NaN equal to NaN and
		// -0.0 lower than 0.0.
		return ((operator == ParserToolbox.EQUAL_TO) && ((leftArgument != null && rightArgument != null
				&& leftArgument.compareTo(rightArgument) == 0) || (leftArgument == rightArgument)))
				|| ((operator == ParserToolbox.NOT_EQUAL_TO)
						&& ((leftArgument != null && rightArgument != null
								&& leftArgument.compareTo(rightArgument) != 0)
								|| ((leftArgument == null || rightArgument == null)
										&& (leftArgument != rightArgument))))
				|| ((operator == ParserToolbox.GREATER_THAN) && (leftArgument != null && rightArgument != null
						&& leftArgument.compareTo(rightArgument) > 0))
				|| ((operator == ParserToolbox.GREATER_OR_EQUAL_THAN) && (leftArgument != null && rightArgument != null
						&& leftArgument.compareTo(rightArgument) >= 0))
				|| ((operator == ParserToolbox.LOWER_THAN) && (leftArgument != null && rightArgument != null
						&& leftArgument.compareTo(rightArgument) < 0))
				|| ((operator == ParserToolbox.LOWER_OR_EQUAL_THAN) && (leftArgument != null && rightArgument != null
						&& leftArgument.compareTo(rightArgument) <= 0));
	}

	/**
	 * This function recieves two strings and an operator and returns the result
	 * of aplying it over both strings
	 * 
	 * @param leftArgument
	 * @param operator
	 * @param rightArgument
	 * @return output
	 */
	private static boolean stringComparisonOperators(String leftArgument, int operator, String rightArgument) {
		// Only the scalar operators are evaluated here, and ANY_IN and NONE_IN variants yield
		// false. CONTAINS with a null right side is true for any non-null left side. IN with a
		// null left side is true for any non-null right side. IN and NOT_IN are substring tests on
		// the right string, not list membership.
		return ((operator == ParserToolbox.EQUAL_TO) && ((leftArgument != null && rightArgument != null
				&& leftArgument.equals(rightArgument)) || (leftArgument == rightArgument)))
				|| ((operator == ParserToolbox.NOT_EQUAL_TO) && ((leftArgument == null || rightArgument == null
						|| !leftArgument.equals(rightArgument)) && (leftArgument != rightArgument)))
				|| ((operator == ParserToolbox.EQUAL_TO_IGNORE_CASE) && ((leftArgument != null && rightArgument != null
						&& leftArgument.equalsIgnoreCase(rightArgument)) || (leftArgument == rightArgument)))
				|| ((operator == ParserToolbox.NOT_EQUAL_TO_IGNORE_CASE)
						&& ((leftArgument == null || rightArgument == null || !leftArgument.equalsIgnoreCase(rightArgument))
								&& (leftArgument != rightArgument)))
				|| ((operator == ParserToolbox.GREATER_THAN)
						&& (leftArgument != null && leftArgument.compareTo(rightArgument) > 0))
				|| ((operator == ParserToolbox.GREATER_OR_EQUAL_THAN)
						&& (leftArgument != null && leftArgument.compareTo(rightArgument) >= 0))
				|| ((operator == ParserToolbox.LOWER_THAN)
						&& (leftArgument != null && leftArgument.compareTo(rightArgument) < 0))
				|| ((operator == ParserToolbox.LOWER_OR_EQUAL_THAN)
						&& (leftArgument != null && leftArgument.compareTo(rightArgument) <= 0))
				|| ((operator == ParserToolbox.CONTAINS)
						&& (leftArgument != null && (rightArgument == null || leftArgument.contains(rightArgument))))
				|| ((operator == ParserToolbox.DOESNT_CONTAIN)
						&& (leftArgument != null && rightArgument != null && !leftArgument.contains(rightArgument)))
				|| ((operator == ParserToolbox.IN)
						&& (rightArgument != null && (leftArgument == null || rightArgument.contains(leftArgument))))
				|| ((operator == ParserToolbox.NOT_IN)
						&& (rightArgument != null && leftArgument != null && !rightArgument.contains(leftArgument)))
				|| ((operator == ParserToolbox.EQUAL_TO_IGNORE_CASE)
						&& ((leftArgument != null && rightArgument != null && leftArgument.equals(rightArgument))
								|| (leftArgument == rightArgument)))
				|| ((operator == ParserToolbox.NOT_EQUAL_TO_IGNORE_CASE)
						&& ((leftArgument == null || rightArgument == null
								|| !leftArgument.equalsIgnoreCase(rightArgument))
								&& (leftArgument != rightArgument)))
				|| ((operator == ParserToolbox.CONTAINS_IGNORE_CASE)
						&& (leftArgument != null && (rightArgument == null
								|| leftArgument.toUpperCase().contains(rightArgument.toUpperCase()))))
				|| ((operator == ParserToolbox.DOESNT_CONTAIN_IGNORE_CASE) && (leftArgument != null
						&& rightArgument != null && !leftArgument.toUpperCase().contains(rightArgument.toUpperCase())))
				|| ((operator == ParserToolbox.IN_IGNORE_CASE)
						&& (rightArgument != null && (leftArgument == null
								|| rightArgument.toUpperCase().contains(leftArgument.toUpperCase()))))
				|| ((operator == ParserToolbox.NOT_IN_IGNORE_CASE) && (rightArgument != null && leftArgument != null
						&& !rightArgument.toUpperCase().contains(leftArgument.toUpperCase())));
	}

	/**
	 * This function returns whether the list contais some of the elements o
	 * 'contained' list
	 * 
	 * @param container
	 * @param contained
	 * @return output
	 */
	public static boolean containsSomeElement(Collection<?> container, Collection<?> contained) {
		boolean output = false;

		// An empty contained collection gives false.
		for (Object o : contained) {
			if (container.contains(o)) {
				output = true;
				break;
			}
		}

		return output;
	}

	/**
	 * This function returns whither the list contains all the elements of
	 * 'contained' list
	 * 
	 * @param container
	 * @param contained
	 * @return output
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean containsAllElements(Collection<?> container, Collection<?> contained) {
		Object o;
		// A Bag makes containsAll count multiplicity: container [a, a, b] contains [a, a] but not
		// [a, a, a]. A plain Collection is wrapped in a new HashBag, so the caller's collection is
		// not modified.
		if (container instanceof Bag)
			o = (Bag) container;
		else
			o = new HashBag((Collection) container);
		Bag b = ((Bag) o);

		return b.containsAll(contained);
	}

	/**
	 * This function get a string with the name or the ids of a collection of
	 * statuses and returns a collection
	 * 
	 * @param s
	 * @return output
	 */
	private static ArrayList<Status> parseStatuses(String s) {
		ArrayList<Status> output = new ArrayList<Status>();
		ArrayList<String> tokens;
		Status status;

		tokens = StringToolbox.getTokens(s, ",");

		// Unresolved tokens are dropped silently, and duplicates are kept.
		for (String token : tokens) {
			status = WorkflowToolbox.getStatusFromString(token);
			if (status != null)
				output.add(status);
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * resolutions and returns a collection
	 * 
	 * @param s
	 * @return output
	 */
	private static ArrayList<Resolution> parseResolutions(String s) {
		ArrayList<Resolution> output = new ArrayList<Resolution>();
		ArrayList<String> tokens;
		Resolution resolution;
		Collection<Resolution> allResolutions;

		allResolutions = ComponentAccessor.getConstantsManager().getResolutionObjects();

		tokens = StringToolbox.getTokens(s, ",");

		for (String token : tokens) {
			resolution = WorkflowToolbox.getResolutionFromString(token, allResolutions);
			if (resolution != null)
				output.add(resolution);
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of issue
	 * types and returns a collection instead
	 * 
	 * @param s
	 * @return output
	 */
	private static ArrayList<IssueType> parseIssueTypes(String s) {
		ArrayList<IssueType> output = new ArrayList<IssueType>();
		ArrayList<String> tokens;
		IssueType issueType;
		Collection<IssueType> allIssueTypes;

		allIssueTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();

		tokens = StringToolbox.getTokens(s, ",");

		for (String token : tokens) {
			issueType = WorkflowToolbox.getIssueTypeFromString(token, allIssueTypes);
			if (issueType != null)
				output.add(issueType);
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * project categories and returns a collection instead
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<String> parseProjectCategory(String s) {
		ArrayList<String> output = new ArrayList<String>();
		ArrayList<String> tokens;
		ProjectCategory projectCategory;
		Collection<ProjectCategory> projectCategories;

		tokens = StringToolbox.getTokens(s, ",");
		projectCategories = ((ProjectCategoryStore) ComponentAccessor
				.getComponentOfType(ProjectCategoryStore.class)).getAllProjectCategories();

		for (String token : tokens) {
			projectCategory = WorkflowToolbox.getProjectCategoryFromString(token, projectCategories);
			// Category names, not objects, are returned, which is what filterByProjectCategory
			// compares against.
			if (projectCategory != null)
				output.add(projectCategory.getName());
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * projects and returns a collection instead
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<Project> parseProjects(String s) {
		ArrayList<Project> output = new ArrayList<Project>();
		ArrayList<String> tokens;
		Project project;
		Collection<Project> projects;

		tokens = StringToolbox.getTokens(s, ",");
		projects = ComponentAccessor.getProjectManager().getProjectObjects();

		for (String token : tokens) {
			project = WorkflowToolbox.getProjectFromString(token, projects);
			if (project != null)
				output.add(project);
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * groups and returns a collection instead
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<Group> parseGroups(String s) {
		ArrayList<Group> output = new ArrayList<Group>();
		ArrayList<String> tokens;
		Group g;

		tokens = StringToolbox.getTokens(s, ",");

		for (String token : tokens) {
			g = ComponentAccessor.getGroupManager().getGroup(token);
			// Unknown names are dropped and duplicates removed, so the result can be shorter than
			// the token list.
			if (g != null && !output.contains(g))
				output.add(g);
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * project roles and returns a collection instead
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<ProjectRole> parseProjectRoles(String s) {
		ArrayList<ProjectRole> output = new ArrayList<ProjectRole>();
		ArrayList<String> tokens;
		ProjectRole r;

		tokens = StringToolbox.getTokens(s, ",");

		for (String token : tokens) {
			r = (ComponentAccessor.getComponentOfType(ProjectRoleManager.class))
					.getProjectRole(token);
			if (r != null && !output.contains(r))
				output.add(r);
		}

		return output;
	}

	/**
	 * This function returns a colection which contains the objects of two
	 * initial collections, added
	 * 
	 * @param l
	 * @param m
	 * @return output
	 */
	public static <E> List<E> appendLists(List<E> l, List<E> m) {
		// Keeps duplicates and order, and neither input list is modified.
		ArrayList<E> output = new ArrayList<E>(l);
		output.addAll(m);
		return output;
	}

	/**
	 * This function returns a colection which contains the objects of two
	 * initial collections, as the union of both
	 * 
	 * @param l
	 * @param m
	 * @return output
	 */
	public static <E> List<E> unionLists(List<E> l, List<E> m) {
		ArrayList<E> output = new ArrayList<E>();

		// Duplicates are removed while the order of first appearance is kept, l before m.
		// Membership uses equals.
		for (E i : l) {
			if (!output.contains(i))
				output.add(i);
		}

		for (E i : m) {
			if (!output.contains(i))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function returns a colection which contains every object of l, which
	 * are not in m
	 * 
	 * @param l
	 * @param m
	 * @return output
	 */
	public static <E> List<E> exceptLists(List<E> l, List<E> m) {
		ArrayList<E> output = new ArrayList<E>();

		// Each element of l appears at most once and only if m lacks it. Order follows l.
		for (E i : l) {
			if (!m.contains(i) && !output.contains(i))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function returns a colection which contains every object, which also
	 * belongs to m
	 * 
	 * @param l
	 * @param m
	 * @return output
	 */
	public static <E> List<E> intersectList(List<E> l, List<E> m) {
		ArrayList<E> output = new ArrayList<E>();

		for (E i : l) {
			if (m.contains(i) && !output.contains(i))
				output.add(i);
		}

		return output;
	}

	/**
	 * This function returns a collection which contains the distinct elements
	 * of 'l' list
	 * 
	 * @param l
	 * @return output
	 */
	public static <E> List<E> distinctElementsList(List<E> l) {
		ArrayList<E> output = new ArrayList<E>();

		for (E i : l) {
			if (!output.contains(i))
				output.add(i);
		}

		return output;
	}

	/**
	 * Returns the value at the position of 'key' in the keys list. If the key
	 * is not found and the values list has one more element, that element is
	 * returned as default value
	 * 
	 * @param key
	 * @param keys
	 * @param values
	 * @return output
	 */
	public static <K, V> V getMatchingValue(K key, List<K> keys, List<V> values) {
		// If the key is not found and values has exactly one more element than keys, that extra
		// element is the default. For keys [a, b] and values [1, 2, 9], key c gives 9 and key b
		// gives 2.
		V output = null;
		int i, nKeys, nValues;
		K k;

		if ((keys != null) && (values != null)) {
			nKeys = keys.size();
			nValues = values.size();

			for (i = 0; i < nKeys; i++) {
				// When values is shorter than keys, the search stops at the last paired key, and
				// later keys can never match.
				if (i != nValues) {
					k = keys.get(i);
					if (k == key || (k != null && k.equals(key))) {
						output = values.get(i);
						break;
					}
				} else
					break;
			}

			// The default applies only when every key was checked without a match. An earlier
			// break leaves i below nKeys.
			if ((i == nKeys) && (i < nValues))
				output = values.get(i);
		}

		return output;
	}

	/**
	 * This function sorts a list of values and return it. If parameter is
	 * defined as "DESC", list is sorted in descendent order
	 * 
	 * @param l
	 * @param order
	 * @return output
	 */
	public static List<Double> sortNumberList(List<Double> l, String order) {
		// Sorts the caller's list in place and returns that same list. Only an exact "DESC"
		// reverses the order, and order must not be null.
		List<Double> output = l;
		Collections.sort(output);

		if (order.equals("DESC"))
			Collections.reverse(output);

		return output;
	}

	/**
	 * This function sorts a list of values and return it. If parameter is
	 * defined as "DESC", list is sorted in descendent order
	 * 
	 * @param l
	 * @param order
	 * @return output
	 */
	public static List<String> sortStringList(List<String> l, String order) {
		// Natural String order, which is case-sensitive: "B" sorts before "a". The list is sorted
		// in place.
		List<String> output = l;
		Collections.sort(output);

		if (order.equals("DESC"))
			Collections.reverse(output);

		return output;
	}

	/**
	 * 
	 * @param o
	 * @param l
	 * @return the number of occurrences of the object o in the list l
	 */
	public static double count(Object o, List<?> l) {
		double output = 0.0;

		if (l != null) {
			for (Object e : l) {
				// A null element matches a null o. The count is returned as a double for the
				// expression evaluator.
				if ((e == null && e == o) || (e != null && e.equals(o)))
					output++;
			}
		}
		return output;
	}

	/**
	 * This function turns a list into a string
	 * 
	 * @param l
	 * @param separator
	 * @return output
	 */
	public static String issueListToString(List<Issue> l, String separator) {
		StringBuilder output = new StringBuilder("");
		int n = 0;

		for (Issue i : l) {
			output.append(i.getKey());

			n++;

			// A separator goes only between elements: [A, B, C] with ", " gives "A, B, C".
			if (n < l.size())
				output.append(separator);
		}

		return output.toString();
	}

	/**
	 * This function turns a list into a string
	 * 
	 * @param l
	 * @param separator
	 * @return output
	 */
	public static String stringListToString(List<String> l, String separator) {
		StringBuilder output = new StringBuilder("");
		int n = 0;

		for (String s : l) {
			output.append(s);

			n++;

			if (n < l.size())
				output.append(separator);
		}

		return output.toString();
	}

	/**
	 * This function turns a list into a string, using ", " as separator
	 * 
	 * @param l
	 * @return output
	 */
	public static String numberListToString(List<Double> l) {
		StringBuilder output = new StringBuilder("");
		int n = 0;

		for (Double d : l) {
			output.append(StringToolbox.doubleToString(d));

			n++;

			if (n < l.size())
				output.append(", ");
		}

		return output.toString();
	}

	/**
	 * This function turns a list into a string, using passed number of decimals
	 * and passed separator
	 * 
	 * @param l
	 * @param decimals
	 * @param separator
	 * @return output
	 */
	public static String numberListToString(List<Double> l, double decimals, String separator) {
		StringBuilder output = new StringBuilder("");
		int n = 0;

		for (Double d : l) {
			output.append(StringToolbox.doubleToString(d, Double.valueOf(decimals)));

			n++;

			if (n < l.size())
				output.append(separator);
		}

		return output.toString();
	}

	/**
	 * This function parses a string composed of several string tokens separated
	 * by a group of characters, and returns a list of these tokens
	 * 
	 * @param s
	 * @param separators
	 * @return output
	 */
	public static ArrayList<String> toStringList(String s, String separators) {
		ArrayList<String> output = new ArrayList<String>();
		StringTokenizer st;
		String token;

		if (s == null)
			log.debug("*** Parameter 's' is null at function 'toStringList()'.");
		else {
			// A null separator set yields the whole string as one untrimmed element. A null string
			// yields an empty list.
			if (separators == null) {
				log.debug("*** Parameter 'separators' is null at function 'toStringList()'.");
				output.add(s);
			} else {
				// Every character in separators splits on its own, and StringTokenizer drops empty
				// tokens: "a,,b" gives [a, b].
				st = new StringTokenizer(s, separators);
				while (st.hasMoreTokens()) {
					token = st.nextToken().trim();
					output.add(token);
				}
			}
		}

		return output;
	}

	/**
	 * This function parses a string composed of several string tokens separated
	 * by a group of characters and similar; and returns a list of these tokens
	 * converted to numeric values
	 * 
	 * @param s
	 * @param separators
	 * @return output
	 */
	public static ArrayList<Double> toNumberList(String s, String separators) {
		ArrayList<Double> output = new ArrayList<Double>();
		StringTokenizer st = new StringTokenizer(s, separators);
		String token;
		Double v;

		while (st.hasMoreTokens()) {
			token = st.nextToken().trim();
			// Unparseable tokens are skipped, so the list can be shorter than the number of
			// tokens. Double.valueOf also accepts forms such as "1e3" and "NaN".
			try {
				v = Double.valueOf(token);
				output.add(v);
			} catch (NumberFormatException e) {
				log.debug("*** STRING \"" + token + "\" IS CAN'T BE CONVERTED TO NUMERIC VALUE.");
			}
		}

		return output;
	}

	/**
	 * Given a generalized field associated to a numeric value and executed in
	 * isssue, returns this value
	 * 
	 * @param s
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static Double getDoubleValue(String s, Issue issueToBeRead, int mode, Issue sesionIssue,
			Map<String, Object> transientVars) {
		Double output;
		GeneralizedField gf;

		try {
			gf = new GeneralizedField(s);
			output = getDoubleValue(gf, issueToBeRead, mode, sesionIssue, transientVars);
		} catch (NumberFormatException e) {
			output = null;
			log.error("*** PROVIDED NULL VALUE FOR STRING \"" + s + "\" DUE TO INVALID FORMAT NUMBER.");
		}

		return output;
	}

	/**
	 * Given a generalized field associated to a numeric value and executed in
	 * isssue, returns this value
	 * 
	 * @param gf
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static Double getDoubleValue(GeneralizedField gf, Issue issueToBeRead, int mode, Issue sesionIssue,
			Map<String, Object> transientVars) {
		Double output = null;
		String stringValue;
		Object value;
		Timestamp ts;

		try {

			// Numeric field
			if (gf.getType() == GeneralizedFieldManager.TYPE_Number) {
				value = gf.getValue(issueToBeRead, mode, sesionIssue, transientVars);
				// A Double field value is returned unchanged. Any other non-null value goes
				// through its string form and new Double, so a non-numeric string ends in the
				// catch below and yields null.
				if (value instanceof Double)
					output = (Double) value;
				else {
					if (value != null) {
						stringValue = gf.getStringValue(issueToBeRead, mode, sesionIssue, transientVars);
						if (stringValue != null && !stringValue.isEmpty()) {
							output = new Double(stringValue);
							log.debug("*** PROVIDED NUMERIC VALUE: \"" + output + "\" FOR STRING " + gf.getName());
						} else
							log.debug("*** NUMERIC FIELD \"" + gf.getName() + "\" IS NOT INITIALIZED.");
					}
				}
			} else {
				// Date and date-time fields
				if ((gf.getType() == GeneralizedFieldManager.TYPE_Date) || (gf.getType() == GeneralizedFieldManager.TYPE_DateTime)) {
					// Dates become epoch milliseconds as a Double, the same unit that the date
					// helpers below return.
					ts = (Timestamp) gf.getValue(issueToBeRead, mode, sesionIssue, transientVars);
					if (ts != null) {
						output = new Double(ts.getTime());
						log.debug("*** PROVIDED DATE VALUE: \"" + output + "\" FOR STRING " + gf.getName());
					} else
						output = null;
				} else {
					// Priority field
					if (gf.getType() == GeneralizedFieldManager.TYPE_Priority) {
						output = gf.getDoubleValue(issueToBeRead, mode, sesionIssue);
						log.debug("*** PROVIDED DATE VALUE: \"" + output + "\" FOR STRING " + gf.getName());
					} else {
						output = null;
						log.error("*** PROVIDED NULL VALUE FOR STRING \"" + gf.getName()
						+ "\" DUE TO GENERALIZED FIELD TYPE DIFFERENT FROM NUMBER, DATE-TIME OR PRIORITY.");
					}
				}
			}

		} catch (Exception e) {
			// Every failure collapses to null, which the comparison helpers treat as "no value"
			// rather than as an error.
			output = null;
			log.error("*** PROVIDED NULL VALUE FOR FIELD \"" + gf.getName() + "\" WITH VALUE \""
					+ gf.getStringValue(issueToBeRead, mode, sesionIssue, transientVars) + "\" DUE TO EXCEPTION " + e.getClass(), e);
		}

		return output;
	}

	/**
	 * Given a generalized field associated to a string value and executed in
	 * isssue, returns this value
	 * 
	 * @param s
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static String getStringValue(String s, Issue issueToBeRead, int mode, Issue sesionIssue,
			Map<String, Object> transientVars) {
		String output = null;
		GeneralizedField gf;

		try {
			gf = new GeneralizedField(s);
			output = getStringValue(gf, issueToBeRead, mode, sesionIssue, transientVars);
		} catch (NumberFormatException e) {
			output = null;
			log.error("*** PROVIDED NULL VALUE FOR STRING \"" + s + "\" DUE TO INVALID FORMAT NUMBER.");
		}

		return output;
	}

	/**
	 * Given a generalized field associated to a string value and executed in
	 * isssue, returns this value
	 * 
	 * @param field
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	public static String getStringValue(GeneralizedField field, Issue issueToBeRead, int mode, Issue sesionIssue,
			Map<String, Object> transientVars) {
		// Uses the JQL-oriented string form of the field, not getStringValue as isNull does, so
		// the two can differ for the same field.
		return field.getStringValueForJQL(issueToBeRead, mode, sesionIssue, transientVars);
	}

	/**
	 * Given a generalized field associated to a cascading or mutlicascading
	 * value indexed by index value and executed in isssue, returns this value
	 * 
	 * @param fieldId
	 * @param index
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @return output
	 */
	public static String getCascadingValue(String fieldId, String index, Issue issueToBeRead, int mode,
			Issue sesionIssue) {
		String output;
		// A non-numeric index throws NumberFormatException to the caller.
		int indexValue = Integer.parseInt(index);
		GeneralizedField gf = new GeneralizedField(fieldId);

		output = getCascadingValue(gf, indexValue, issueToBeRead, mode, sesionIssue);

		return output;
	}

	/**
	 * Given a generalized field associated to a cascading or mutlicascading
	 * value indexed by index value and executed in isssue, returns this value
	 * 
	 * @param field
	 * @param index
	 * @param issueToBeRead
	 * @param mode
	 * @param sesionIssue
	 * @return output
	 */
	private static String getCascadingValue(GeneralizedField field, int index, Issue issueToBeRead, int mode,
			Issue sesionIssue) {
		String output = null;

		try {
			if (field != null) {
				// Only fields with cascading levels accept an index. An index out of range is
				// logged and yields null.
				if (field.maximumAdmittedIndex() > 0)
					try {
						output = field.getIndexedValue(issueToBeRead, index, mode, sesionIssue);
					} catch (IndexOutOfBoundsException e) {
						log.error("*** INDEX " + index + " IS OUT OF BOUNDS FOR " + field.getTypeName() + " FIELD \""
								+ field.getIdAsString() + "\".");
					}
				else
					log.error("*** FIELD CODE " + field.getIdAsString()
					+ " DOESN'T CORRESPOND TO A CASCADING OR MULTI-CASCADING SELECT FIELD, AS EXPECTED.");
			}
		} catch (Exception e) {
			log.error("*** PROVIDED NULL VALUE FOR " + field.getTypeName() + " FIELD \"" + field.getIdAsString() + "\" WITH INDEX \""
					+ index + "\" DUE TO EXCEPTION " + e.getClass());
		}

		return output;
	}

	/**
	 * Given an string indicating some projects, returns all the issues that are
	 * on this projects
	 * 
	 * @param s
	 * @return output
	 */
	public static List<Issue> getIssuesFromProjects(String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		ArrayList<Project> projects;

		projects = parseProjects(s);

		for (Project p : projects) {
			// A failing project search is logged and skipped, so the result may cover only some
			// projects.
			try {
				output.addAll(WorkflowToolbox.getIssuesFromProject(p));
			} catch (SearchException e) {
				log.error("*** ERROR FOR SEARCHING ISSUES FOR PROJECT \"" + s + "\".");
				e.printStackTrace();
			}
		}

		return output;
	}

	/**
	 * Returns "true" if parameter is true and vice versa
	 * 
	 * @param b
	 * @return output
	 */
	public static String booleanToString(boolean b) {
		String output;

		if (b)
			output = "true";
		else
			output = "false";

		return output;
	}

	/**
	 * Given a list of numbers, returns the sum of all of them
	 * 
	 * @param l
	 * @return output
	 */
	public static double sum(List<Double> l) {
		double sum = 0;

		// Null entries are ignored, and an empty list sums to 0.
		for (Double n : l) {
			if (n != null)
				sum += n;
		}

		return sum;
	}

	/**
	 * Given a list of numbers, returns its maximum value
	 * 
	 * @param l
	 * @return output
	 * @throws WorkflowException
	 */
	public static Double max(List<Double> l) throws WorkflowException {
		Double output = null, n;
		int i, size;

		// Leading nulls are skipped to seed the result. An empty or all-null list gives null.
		for (i = 0, size = l.size(); (output == null) && (i < size); i++)
			output = l.get(i);

		// Starts after the seed element, and later nulls are ignored. [null, 3, null, 7] gives 7.
		for (; i < size; i++) {
			n = l.get(i);
			if ((n != null) && (output < n))
				output = n;
		}

		return output;
	}

	/**
	 * Given a list of numbers, returns its minimum value
	 * 
	 * @param l input list
	 * @return min value
	 * @throws WorkflowException
	 */
	public static Double min(List<Double> l) throws WorkflowException {
		Double output = null, n;
		int i, size;

		for (i = 0, size = l.size(); (output == null) && (i < size); i++)
			output = l.get(i);

		for (; i < size; i++) {
			n = l.get(i);
			if ((n != null) && (output > n))
				output = n;
		}

		return output;
	}

	/**
	 * Given a string, indicates if this is a numeric field code
	 * 
	 * @param tokenImage
	 * @return true if string is a numeric identifier; false otherwise
	 */
	public static boolean isNumericFieldId(String tokenImage) {
		// At least five digits inside the braces, with an optional minus sign and an optional "^"
		// or "^n" prefix. "{-12345}" and "^2{12345}" match, "{1234}" does not.
		String fieldId = "(\\^\\d*)?\\{-?\\d{5,}\\}";

		return tokenImage.matches(fieldId);
	}

	/**
	 * Given a string, indicates if this is a string field code
	 * 
	 * @param tokenImage
	 * @return true if string is a field identifier; false otherwise
	 */
	public static boolean isStringFieldId(String tokenImage) {
		String fieldId = "(\\^\\d*)?%\\{-?\\d{5,}\\}";

		return tokenImage.matches(fieldId);
	}

	/**
	 * Given a string, indicates if this is a cascading field code or
	 * multicascading subindex reference
	 * 
	 * @param tokenImage
	 * @return tru if string is a field identifier; false otherwise
	 */
	public static boolean isCascadingFieldId(String tokenImage) {
		// The cascading form adds ".n" or ".nn" before the closing brace, for example
		// "%{12345.1}". That suffix keeps it from matching the plain string pattern.
		String fieldId = "(\\^\\d*)?%\\{-?\\d{5,}\\.\\d{1,2}\\}";

		return tokenImage.matches(fieldId);
	}

	/**
	 * This function get a code of some field and returns it's plain ID
	 * 
	 * @param tokenImage
	 * @return the field id removing preceding '^' index, if any, '%', if any,
	 *         and brackets.
	 * @throws WorkflowException
	 */
	public static String getFieldId(String tokenImage) throws WorkflowException {
		String output = null;

		// The three patterns are mutually exclusive: "%" separates string from numeric codes, and
		// the ".n" suffix separates cascading from string codes. The order of the checks therefore
		// does not change the result.
		if (isNumericFieldId(tokenImage)) {
			output = getNumericFieldId(tokenImage);
		} else {
			if (isStringFieldId(tokenImage)) {
				output = getStringFieldId(tokenImage);
			} else {
				if (isCascadingFieldId(tokenImage))
					output = getCascadingFieldId(tokenImage);
				else
					throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}
		}

		return output;
	}

	/**
	 * Returns field id of a numeric field
	 * 
	 * @param t
	 * @return the field id removing preceding '^' index and brackets.
	 */
	public static String getNumericFieldId(String t) {
		return t.replaceFirst("^(\\^\\d*)?\\{", "").replaceFirst("\\}$", "");
	}

	/**
	 * Returns field id of a string field
	 * 
	 * @param t
	 * @return the field id removing preceding '%' and bracket.
	 */
	public static String getStringFieldId(String t) {
		return t.replaceFirst("^(\\^\\d*)?%\\{", "").replaceFirst("\\}$", "");
	}

	/**
	 * Returns field id of a cascading field or multicascading subindex
	 * 
	 * @param t
	 * @return the field id.
	 */
	public static String getCascadingFieldId(String t) {
		// For "^%{12345.1}" this gives "12345". The input is not validated here, unlike
		// getCascadingFieldIndex.
		return t.replaceFirst("^(\\^\\d*)?%\\{", "").replaceFirst("\\.\\d+\\}$", "");
	}

	/**
	 * Returns field index of a cascading field or multicascading subindex
	 * 
	 * @param t
	 * @return the field index.
	 */
	public static String getCascadingFieldIndex(String t) {
		String output;

		// For "%{12345.1}" this gives "1". Null is returned for anything that is not a cascading
		// code.
		if (isCascadingFieldId(t))
			output = t.replaceFirst("^(\\^\\d*)?%\\{-?\\d+\\.", "").replaceFirst("\\}$", "");
		else
			output = null;

		return output;
	}

	/**
	 * Given a field code (i.e., numeric, string or cascading), returns the
	 * accessed issue index: 0 when the code is not indexed, 1 for '^' and n
	 * for '^n'
	 * 
	 * @param tokenImage
	 * @return depth
	 */
	public static int getFieldAccessDepth(String tokenImage) {
		int depth;

		// Depth rules: "^{12345}" and "^%{12345}" give 1, "^3%{12345}" gives 3, a bare "^2%" gives
		// 2, and an unindexed "{12345}" gives 0.
		if (tokenImage.matches("^\\^%?\\{.*"))
			depth = 1;
		else {
			if (tokenImage.matches("^\\^\\d+%?\\{.*"))
				depth = Integer.parseInt(tokenImage.substring(1, tokenImage.length()).replaceFirst("%?\\{.*$", ""));
			else {
				if (tokenImage.matches("^\\^\\d+%?$"))
					depth = Integer.parseInt(tokenImage.substring(1, tokenImage.length()).replaceFirst("%$", ""));
				else
					depth = 0;
			}
		}

		return depth;
	}

	/**
	 * Returns string asset depth for current generalized remote index string
	 * code
	 * 
	 * @param tokenImage
	 * @return index
	 * @throws WorkflowException
	 */
	public static int getStringAccessDepth(String tokenImage) throws WorkflowException {
		int accessDepth;

		// Unlike getFieldAccessDepth, a bare "^%" maps to 0 here while "^1%" maps to 1.
		if (tokenImage.equals("^%")) {
			accessDepth = 0;
		} else {
			if (tokenImage.matches("\\^\\d+%"))
				accessDepth = Integer.parseInt(tokenImage.substring(1, tokenImage.length() - 1));
			else
				throw new WorkflowException("UNEXPECTED PARSER ERROR: Invalid indexed string reference '" + tokenImage
						+ "'. Pleae notify the issue at "
						+ "https://support.example/servicedesk/customer/portal/2");
		}

		return accessDepth;
	}

	/**
	 * Returns number asset depth for current generalized remote index number
	 * code
	 * 
	 * @param tokenImage
	 * @return the access depth for the number.
	 * @throws WorkflowException
	 */
	public static int getNumberAccessDepth(String tokenImage) throws WorkflowException {
		int accessDepth;

		// A bare "^" maps to 0 and "^n" maps to n. Any other shape is reported as a parser error.
		if (tokenImage.equals("^")) {
			accessDepth = 0;
		} else {
			if (tokenImage.matches("\\^\\d+"))
				accessDepth = Integer.parseInt(tokenImage.substring(1));
			else
				throw new WorkflowException("UNEXPECTED PARSER ERROR: Invalid indexed numeric value reference '"
						+ tokenImage + "'. Pleae notify the issue at "
						+ "https://support.example/servicedesk/customer/portal/2");
		}

		return accessDepth;
	}

	/**
	 * This function indicates wheter the field passed as string in isssue is
	 * null o not
	 * 
	 * @param issue
	 * @param s
	 * @param index
	 * @param mode
	 * @param sesionIssue
	 * @param transientVars
	 * @return output
	 */
	@SuppressWarnings("unchecked")
	public static boolean isNull(Issue issue, String s, String index, int mode, Issue sesionIssue,
			Map<String, Object> transientVars) {
		boolean output = false;
		int i;
		String stringValue, level;
		GeneralizedField gf;
		Object value;
		List<Option> valueList;
		Map<String, Option> valueMap;

		try {
			gf = new GeneralizedField(s);

			stringValue = gf.getStringValue(issue, mode, sesionIssue, transientVars);
			value = gf.getValue(issue, mode, sesionIssue, transientVars);

			// Type 0 is treated as an invalid code: it only logs, and the result stays false.
			if (gf.getType() != GeneralizedFieldManager.TYPE_None) {
				if (index == null) {
					// Without an index, a field is null when either its value or its string form
					// is missing, and an empty string also counts as null.
					if ((value != null) && (stringValue != null) && !stringValue.equals("")) {
						log.debug("*** FIELD WITH CODE \"" + s + "\" IS NOT NULL.");
					} else {
						output = true;
						log.debug("*** FIELD WITH CODE \"" + s + "\" IS NULL.");
					}
				} else {
					// Cascading select field
					if (gf.getType() == GeneralizedFieldManager.TYPE_CascadingSelect) {
						valueMap = (Map<String, Option>) gf.getValue(issue, mode, sesionIssue, transientVars);
						i = Integer.parseInt(index);
						// Only indexes 0 (parent) and 1 (child) are checked. Any other index
						// leaves the result false.
						if (i >= 0 && i <= 1) {
							if (i == 0)
								level = CascadingSelectCFType.PARENT_KEY;
							else
								level = "1";

							if ((valueMap == null) || (valueMap.get(level) == null))
								output = true;
							else
								output = false;
						}
					} else {
						// Multi-cascading select field
						if (gf.getType() == GeneralizedFieldManager.TYPE_MultiLevelCascading) {
							i = Integer.parseInt(index);
							valueList = (List<Option>) gf.getValue(issue, mode, sesionIssue, transientVars);
							// A multi-cascading level counts as null when the list is too short
							// for it or the option's value is "Any". Index 2 needs at least 3
							// entries.
							output = valueList == null
									|| valueList.size() < i + 1
									|| valueList.get(i).getValue().equals("Any");
						}
					}
				}
			} else
				log.error("*** INVALID FIELD CODE \"" + s + "\".");
		} catch (Exception e) {
			// Any failure, including a non-numeric index, is reported as "not null".
			log.error("*** PROVIDED NULL VALUE FOR STRING \"" + s + "\" DUE TO EXCEPTION " + e.getClass());
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Checks whether the current transition was triggered by a post-function
	 * 
	 * @return true if the current transition is a postfunction trigger
	 */
	public static boolean isPostfunctionTriggeredTransition() {
		// Detection relies on the call stack. Renaming or moving these methods changes the result
		// without any compile error.
		return WorkflowToolbox.inStackTrace(IssueTransitionManager.class, "transitionIssue")
				|| WorkflowToolbox.inStackTrace(CreateIssue.class, "createIssue");
	}

	/**
	 * Checks whether the current transition is executed by a bulk operation
	 * 
	 * @return true if the current transition is part of a bulk transition
	 *         operation
	 */
	public static boolean isBulkOperation() {
		// Detected from the call stack, like isPostfunctionTriggeredTransition.
		return WorkflowToolbox.inStackTrace(BulkWorkflowTransitionOperation.class, "perform");
	}

	/**
	 * Prefixes a field code starting with '{' with '%'
	 * 
	 * @param tokenImage
	 * @return the token image, turned into a string field code if needed
	 */
	public static String specialTreatmentForSelectableFieldFunctions(String tokenImage) {
		String output;

		// The input must be non-empty. "{12345}" becomes "%{12345}", while "^{12345}" and
		// "%{12345}" are returned as they are.
		if (tokenImage.charAt(0) == '{')
			output = "%" + tokenImage;
		else
			output = tokenImage;

		return output;
	}

	/**
	 * Builds the error message for an issue indexed field code with an invalid
	 * index
	 * 
	 * @param floatingDepth
	 * @param accessDepth
	 * @param tokenImage
	 * @return the error message
	 */
	public static String getErrorMessageForIssueIndexedFieldCode(int floatingDepth, int accessDepth,
			String tokenImage) {
		String errorMessage;

		// The "out of a predicate" message is used only for a depth-1 string code "^%{" at
		// floating depth 0. All other cases report the index limit.
		if ((floatingDepth == 0) && (accessDepth == 1) && (tokenImage.matches(".*\\^%\\{.*")))
			errorMessage = "Invalid usage of issue indexed field code (i.e., ^{nnnnn} or ^%{nnnnn}) out of a predicate or boolean sub-expression.";
		else
			errorMessage = "Issue index \"" + accessDepth + "\" in field code \"" + tokenImage
			+ "\" is higher than maximum allowed for current expression, which is " + floatingDepth + ".";

		return errorMessage;
	}

	/**
	 * Builds the error message for a remote indexed string code with an invalid
	 * index
	 * 
	 * @param floatingDepth
	 * @param accessDepth
	 * @param tokenImage
	 * @return the error message
	 */
	public static String getErrorMessageForRemoteIndexedStringCode(int floatingDepth, int accessDepth,
			String tokenImage) {
		String errorMessage;

		if (floatingDepth == 0 && accessDepth == 1 && tokenImage.matches(".*\\^%\\{.*"))
			errorMessage = "Invalid usage of issue indexed field code (i.e., ^{nnnnn} or ^%{nnnnn}) out of a predicate or boolean sub-expression.";
		else
			errorMessage = "Issue index \"" + accessDepth + "\" in field code \"" + tokenImage
					+ "\" is higher than maximum allowed for current expression, which is " + floatingDepth + ".";

		return errorMessage;
	}

	/**
	 * This function returns, given some project/s name/s and an integer
	 * mentioning a kind of versions (released, unreleased or archived), returns
	 * the names of those certain versions for those certain projects
	 * 
	 * @param projectsIds
	 * @param mode
	 * @return output
	 */
	public static ArrayList<String> getCertainVersions(String projectsIds, int mode) {
		ArrayList<String> output = new ArrayList<String>();
		ArrayList<Version> selectedVersions = new ArrayList<Version>();
		ArrayList<Project> projects;
		Collection<Version> versions;
		Version latestReleasedVersion = null;
		Version earliestReleasedVersion = null;

		// Getting project objects from project line ids parameter
		projects = parseProjects(projectsIds);

		// Getting versions from selected projects
		for (Project p : projects) {
			versions = p.getVersions();
			for (Version v : versions) {
				// Released, unreleased and archived modes collect all matches. The other modes
				// keep a single running best version.
				if ((mode == ParserToolbox.RELEASED_VERSIONS && v.isReleased())
						|| (mode == ParserToolbox.UNRELEASED_VERSIONS && !v.isReleased())
						|| (mode == ParserToolbox.ARCHIVED_VERSIONS && v.isArchived())) {
					selectedVersions.add(v);
				} else {
					if (mode == ParserToolbox.LATEST_RELEASED_VERSION) {
						// Only versions with a release date can win. Because the comparison is
						// strict, the first version found keeps a tie.
						if (v.isReleased() && v.getReleaseDate() != null
								&& (latestReleasedVersion == null || (v.getReleaseDate().getTime() > latestReleasedVersion
								.getReleaseDate().getTime()))) {
							latestReleasedVersion = v;
						}
					} else {
						if (mode == ParserToolbox.EARLIEST_UNRELEASED_VERSION) {
							// The earliest unreleased version is chosen by compareVersions, so a
							// version with any date comes before one with none.
							if (!v.isReleased() && (earliestReleasedVersion == null || compareVersions(v,
									earliestReleasedVersion) < 0))
								earliestReleasedVersion = v;
						} else {
							if (mode == ParserToolbox.LATEST_RELEASED_UNARCHIVED_VERSION) {
								if ((!v.isArchived()) && v.isReleased() && v.getReleaseDate() != null
										&& (latestReleasedVersion == null || (v.getReleaseDate().getTime() > latestReleasedVersion
										.getReleaseDate().getTime()))) {
									latestReleasedVersion = v;
								}
							} else {
								if (mode == ParserToolbox.EARLIEST_UNRELEASED_UNARCHIVED_VERSION) {
									if (!v.isReleased() && !v.isArchived()
											&& (earliestReleasedVersion == null || compareVersions(v,
													earliestReleasedVersion) < 0))
										earliestReleasedVersion = v;
								}
							}
						}
					}
				}
			}
		}

		// Single-result modes give a list of one name, or an empty list when nothing qualified.
		if (mode == ParserToolbox.LATEST_RELEASED_VERSION
				|| mode == ParserToolbox.LATEST_RELEASED_UNARCHIVED_VERSION) {
			if (latestReleasedVersion != null)
				output.add(latestReleasedVersion.getName());
		} else {
			// If an earliest mode found nothing, this falls through to sorting selectedVersions,
			// which is empty in those modes, so the result is still empty. An unknown mode also
			// gives an empty list.
			if ((mode == ParserToolbox.EARLIEST_UNRELEASED_VERSION || mode == ParserToolbox.EARLIEST_UNRELEASED_UNARCHIVED_VERSION)
					&& (earliestReleasedVersion != null)) {
				output.add(earliestReleasedVersion.getName());
			} else {
				// Sorting versions
				VersionComparator comparator = new VersionComparator();
				Collections.sort(selectedVersions, comparator);

				// Creating output object
				for (Version v : selectedVersions) {
					output.add(v.getName());
				}
			}
		}

		return output;
	}

	/**
	 * Compares two versions based on their release date or, if missing, their
	 * start date. Versions with a release date come before versions with only
	 * a start date, and versions with no dates come last. When both release
	 * dates are equal, start dates are compared and a missing start date comes
	 * last.
	 * 
	 * @param l left version to compare
	 * @param r right version to compare
	 * @return is equals, greater or lower depending if l/r are the same, upper
	 *         or lower based on their dates
	 */
	public static int compareVersions(@Nonnull Version l, @Nonnull Version r) {
		final int TYPE_RELEASE_TIME = 0, TYPE_START_TIME = 1;
		int lType = 0, rType = 0, output;
		Date lDate = null, rDate = null;

		// Ranking key: a release date is preferred, then a start date, then no date. Type 0 sorts
		// before type 1, and undated versions sort last.
		if (l.getReleaseDate() != null) {
			lType = TYPE_RELEASE_TIME;
			lDate = l.getReleaseDate();
		} else if (l.getStartDate() != null) {
			lType = TYPE_START_TIME;
			lDate = l.getStartDate();
		}

		if (r.getReleaseDate() != null) {
			rType = TYPE_RELEASE_TIME;
			rDate = r.getReleaseDate();
		} else if (r.getStartDate() != null) {
			rType = TYPE_START_TIME;
			rDate = r.getStartDate();
		}

		// Mixed kinds compare by type only. A version with a release date comes before one with
		// only a start date, whatever the actual dates are.
		if (lDate != null && rDate != null) {
			if (lType == rType) {
				output = lDate.compareTo(rDate);

				// Equal release dates are broken by start date, and a missing start date sorts
				// after a present one.
				if (output == 0 && lType == TYPE_RELEASE_TIME) {
					Date lSD = l.getStartDate();
					Date rSD = r.getStartDate();

					if (lSD != null && rSD != null)
						output = lSD.compareTo(rSD);
					else if (lSD == null && rSD == null)
						output = 0;
					else if (lSD == null)
						output = 1;
					else
						output = -1;
				}
			} else
				output = Integer.compare(lType, rType);
		} else if (lDate == null && rDate == null)
			output = 0;
		else if (lDate == null)
			output = 1;
		else
			output = -1;

		return output;
	}

	/**
	 * Given a JQL query executes it and returns obtained result
	 * 
	 * @param jqlQuery
	 * @param user
	 * @return output
	 * @throws WorkflowException
	 */
	@SuppressWarnings("deprecation")
	public static List<Issue> getIssuesFromJQLQuery(String jqlQuery, ApplicationUser user)
			throws WorkflowException {
		List<Issue> output = null;
		Query query;
		SearchResults results;
		String errorMessage = "";

		try {
			query = (ComponentAccessor.getComponentOfType(JqlQueryParser.class))
					.parseQuery(jqlQuery);
			results = JIRACompatibilityHelper.search(
					ComponentAccessor.getComponentOfType(SearchService.class), user, query,
					PagerFilter.getUnlimitedFilter());
			output = results.getIssues();
		} catch (JqlParseException e) {
			errorMessage = "INVALID JQL QUERY IN \"VALIDATION ON JQL QUERY\": \"" + jqlQuery + "\" : "
					+ e.getMessage();
			log.error("*** " + errorMessage);
			throw new WorkflowException(errorMessage);
		} catch (SearchException e) {
			errorMessage = "ERROR AT EXECUTING JQL QUERY IN \"VALIDATION ON JQL QUERY\": \"" + jqlQuery + "\" : "
					+ e.getMessage();
			log.error("*** " + errorMessage);
			throw new WorkflowException(errorMessage);
		} catch (IllegalArgumentException e) {
			errorMessage = "INVALID ARGUMENT ON JQL QUERY AT \"VALIDATION ON JQL QUERY\": \"" + jqlQuery + "\" : "
					+ e.getMessage();
			log.error("*** " + errorMessage);
			throw new WorkflowException(errorMessage);
		} catch (FieldValidationException e) {
			log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + jqlQuery + "\" : "
					+ e.getMessage());
		}

		// Null is returned, not an exception, when the query fails field validation, so callers
		// must handle a null list. The unlimited pager loads every match into memory.
		return output;
	}

	/**
	 * Returns the usernames of the users who executed the transition from
	 * origin to destination status. An empty status matches any status
	 * 
	 * @param origin
	 * @param destination
	 * @param issue
	 * @return output
	 */
	public static ArrayList<String> usersWhoExecutedTransition(String origin, String destination, Issue issue) {
		ArrayList<String> output = new ArrayList<String>();

		if (issue != null) {
			String originStatusName = null, destinationStatusName = null;

			// An empty origin or destination acts as a wildcard. A non-empty name that resolves to
			// no status leaves the name null, and the result is then empty.
			if (!origin.isEmpty()) {
				Status originStatus = WorkflowToolbox.getStatusFromString(origin);
				if (originStatus != null)
					originStatusName = originStatus.getName();
			} else
				originStatusName = "";

			if (!destination.isEmpty()) {
				Status destinationStatus = WorkflowToolbox.getStatusFromString(destination);
				if (destinationStatus != null)
					destinationStatusName = destinationStatus.getName();
			} else
				destinationStatusName = "";

			if (originStatusName != null && destinationStatusName != null) {
				ChangeHistoryManager changeHistoryManager = (ChangeHistoryManager) ComponentAccessor
						.getComponent(ChangeHistoryManager.class);
				List<ChangeHistoryItem> history = changeHistoryManager.getAllChangeItems(issue);
				Map<String, String> froms;
				Map<String, String> tos;
				String fromValue, toValue;

				for (ChangeHistoryItem change : history) {
					froms = change.getFroms();
					tos = change.getTos();

					// Only status changes are considered. Names are compared against
					// Status.getName(), and the first entry of each from/to map is the value used.
					if (change.getField().equals("status")) {
						fromValue = froms.size() > 0 ? froms.values().iterator().next() : "";
						toValue = froms.size() > 0 ? tos.values().iterator().next() : "";

						if ((originStatusName.isEmpty() || originStatusName.equals(fromValue))
								&& (destinationStatusName.isEmpty() || destinationStatusName.equals(toValue))) {
							// One entry per matching history item, so a user who made the
							// transition several times appears several times.
							output.add(UsersHelper.getUserNameFromUserKey(change.getUserKey()));
						}
					}
				}
			}
		}

		return output;
	}

	/**
	 * Returns the times, in milliseconds, at which the transition from origin
	 * to destination status was executed. An empty status matches any status
	 * 
	 * @param origin
	 * @param destination
	 * @param issue
	 * @return output
	 */
	public static ArrayList<Double> timesOfTransitionExecution(String origin, String destination, Issue issue) {
		ArrayList<Double> output = new ArrayList<Double>();

		if (issue != null) {
			String originStatusName = null, destinationStatusName = null;

			if (!origin.isEmpty()) {
				Status originStatus = WorkflowToolbox.getStatusFromString(origin);
				if (originStatus != null)
					originStatusName = originStatus.getName();
			} else
				originStatusName = "";

			if (!destination.isEmpty()) {
				Status destinationStatus = WorkflowToolbox.getStatusFromString(destination);
				if (destinationStatus != null)
					destinationStatusName = destinationStatus.getName();
			} else
				destinationStatusName = "";

			if (originStatusName != null && destinationStatusName != null) {
				ChangeHistoryManager changeHistoryManager = (ChangeHistoryManager) ComponentAccessor
						.getComponent(ChangeHistoryManager.class);
				List<ChangeHistoryItem> history = changeHistoryManager.getAllChangeItems(issue);
				Map<String, String> froms;
				Map<String, String> tos;
				String fromValue, toValue;

				for (ChangeHistoryItem change : history) {
					froms = change.getFroms();
					tos = change.getTos();

					if (change.getField().equals("status")) {
						fromValue = froms.size() > 0 ? froms.values().iterator().next() : "";
						toValue = froms.size() > 0 ? tos.values().iterator().next() : "";

						// Each matching status change adds its creation time in epoch
						// milliseconds, in history order.
						if ((originStatusName.isEmpty() || originStatusName.equals(fromValue))
								&& (destinationStatusName.isEmpty() || destinationStatusName.equals(toValue)))
							output.add(new Double(change.getCreated().getTime()));
					}
				}
			}
		}

		return output;
	}

	/**
	 * This function get a string with the names or ids of a collection of
	 * issues and returns a collection
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> parseIssues(String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		StringTokenizer st = new StringTokenizer(s, ",");
		String token;
		Issue issue;

		while (st.hasMoreTokens()) {
			token = st.nextToken().trim();
			issue = getIssueFromString(token);
			if (issue != null)
				output.add(issue);
		}

		return output;
	}

	/**
	 * This function get a string with the keys or ids of a collection of
	 * issues and returns a collection
	 * 
	 * @param s
	 * @return output
	 */
	public static ArrayList<Issue> parseIssuesFromID(String s) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		StringTokenizer st = new StringTokenizer(s, ",");
		String token;
		Issue issue;

		while (st.hasMoreTokens()) {
			token = st.nextToken().trim();
			issue = getIssueFromString(token);
			if (issue != null)
				output.add(issue);
		}

		return output;
	}

	/**
	 * Given an string, returns the corresponding issue
	 * 
	 * @param s
	 * @return issue
	 */
	private static Issue getIssueFromString(String s) {
		IssueManager issueManager = ComponentAccessor.getIssueManager();
		Issue output;
		Long longValue;

		// Issue keys are tried first, and a numeric issue id second. Unresolvable input yields
		// null rather than an exception.
		output = issueManager.getIssueObject(s.trim());
		if (output == null) {
			try {
				longValue = Long.valueOf(s.trim());
				output = issueManager.getIssueObject(longValue);
			} catch (NumberFormatException e) {
				output = null;
			}
		}

		return output;
	}

	/**
	 * Returns the number of occurrence of 'o' inside 'l'
	 * 
	 * @param l List to search the element.
	 * @param o Element to be searched.
	 * @return output
	 */
	private static <T> int cardinality(Collection<T> l, T o) {
		int output = 0;

		for (T e : l) {
			if (e.equals(o))
				output++;
		}

		return output;
	}

	/**
	 * This functions returns the username of the person responsible for a
	 * component
	 * 
	 * @param componentName to search for leaders.
	 * @param project where the component is included.
	 * @return String with the leader usernames, null if component name or
	 *         project is null, ("") if not leader in any component
	 */
	public static String leaderOfComponent(String componentName, Project project) {
		String output = null;
		StringTokenizer st;
		String token;
		UserManager userManager;
		Collection<ProjectComponent> components;
		String userKey;
		int i;

		// Null is returned when either argument is null, and an empty string when no named
		// component has a lead.
		if (componentName == null)
			log.debug("*** Parameter 'project_name' is null when calling funcion 'componentLeader()'.");
		else
			if (project == null)
				log.debug("*** Parameter 'project' is null when calling funcion 'componentLeader()'.");
			else {
				output = "";
				st = new StringTokenizer(componentName, ",");
				i = 0;

				while (st.hasMoreTokens()) { // Iterate components.
					token = st.nextToken().trim();
					userManager = ComponentAccessor.getUserManager();
					components = project.getProjectComponents();
					for (ProjectComponent c : components) { // Iterate project's components.
						// Names are matched trimmed and case-sensitively. For each token only the
						// first matching component with a lead is used.
						if (c.getName().trim().equals(token)) {
							userKey = c.getLead();
							if ((userKey != null) && !userKey.isEmpty()) {
								if (i > 0)
									output += ", ";

								output += userManager.getUserByKey(userKey).getName();
								i++;
								break;
							}
						}
					}
				}
			}

		return output;
	}

	/**
	 * This function returns true if list contains string, ignoring case. If
	 * string is null returns true. White spaces are not trimmed
	 * 
	 * @param list
	 * @param s
	 * @return output
	 */
	public static boolean stringListContainsStringIgnoreCase(List<String> list, String s) {
		boolean output = false;
		String sUpperCase;

		// A null s counts as contained. Comparison is by upper-case form, not trimmed.
		if (s != null) {
			sUpperCase = s.toUpperCase();
			for (String sl : list) {
				output = (sl != null && sl.toUpperCase().equals(sUpperCase));
				if (output)
					break;
			}
		} else
			output = true;

		return output;
	}

	/**
	 * This function returns true if list la equals lb, ignoring strings case.
	 * White spaces are not trimmed
	 * 
	 * @param la
	 * @param lb
	 * @return output
	 */
	public static boolean stringListEqualsIgnoreCase(List<String> la, List<String> lb) {
		String sb;
		int i;
		// Two null lists count as equal. Otherwise sizes must match and elements are compared
		// pairwise in order, ignoring case.
		boolean output = (la != null && lb != null && la.size() == lb.size()) || la == lb;

		if (la != null && output) {
			i = 0;
			for (String sa : la) {
				sb = lb.get(i);
				output = (sa != null && sb != null && sa.toUpperCase().equals(sb.toUpperCase())) || sa == sb;
				if (!output)
					break;
				i++;
			}
		}

		return output;
	}

	/**
	 * This function returns true if list container contains all elements in
	 * content, ignoring strings case. White spaces are not trimmed
	 * 
	 * @param container
	 * @param content
	 * @return output
	 */
	public static boolean containsAllElementsIgnoreCase(List<String> container, List<String> content) {
		// A null container gives false. A null content list gives true, and duplicates in content
		// are not counted.
		boolean output = container != null;

		if (output && content != null) {
			for (String s : content) {
				output = stringListContainsStringIgnoreCase(container, s);
				if (!output)
					break;
			}
		}

		return output;
	}

	/**
	 * This function returns true if list container contains some element in
	 * content, ignoring case. If container is null returns false; if content
	 * is null or empty returns true. White spaces are not trimmed
	 * 
	 * @param container
	 * @param content
	 * @return output
	 */
	public static boolean containsSomeElementIgnoreCase(List<String> container, List<String> content) {
		boolean output = false;

		if (container != null) {
			if (content != null && content.size() > 0) {
				for (String s : content) {
					output = stringListContainsStringIgnoreCase(container, s);
					if (output)
						break;
				}
			} else
				output = true;
		}

		return output;
	}

	/**
	 * This fuction gets a date and a number of days, adds the number of days
	 * and returns the date
	 * 
	 * @param calendar
	 * @param numberOfDays
	 * @return output
	 */
	public static double addDays(Calendar calendar, int numberOfDays) {
		// Calendar.add rolls over into larger fields, so adding 1 day to the last day of a month
		// moves into the next month. The caller's calendar is changed.
		calendar.add(Calendar.DATE, numberOfDays);
		return calendar.getTimeInMillis();
	}

	/**
	 * This fuction gets a date and a number of months, adds the number of
	 * months and returns the date
	 * 
	 * @param calendar
	 * @param numberOfMonths
	 * @return output
	 */
	public static double addMonths(Calendar calendar, int numberOfMonths) {
		calendar.add(Calendar.MONTH, numberOfMonths);
		return calendar.getTimeInMillis();
	}

	/**
	 * This fuction gets a date and a number of years, adds the number of years
	 * and returns the date
	 * 
	 * @param calendar
	 * @param numberOfYears
	 * @return output
	 */
	public static double addYears(Calendar calendar, int numberOfYears) {
		calendar.add(Calendar.YEAR, numberOfYears);
		return calendar.getTimeInMillis();
	}

	/**
	 * Gets a date and returns the date part normalized to the first millisecond
	 * of the day
	 * 
	 * @param calendar
	 * @return output
	 */
	public static double datePart(Calendar calendar) {
		return getDatePart(calendar).getTimeInMillis();
	}

	/**
	 * Returns the time part in milliseconds from 00:00:00.000
	 * 
	 * @param calendar
	 * @return output in milliseconds.
	 */
	public static double timePart(Calendar calendar) {
		final long S = 1000L, M = S * 60L, H = M * 60L;

		// HOUR_OF_DAY makes this independent of AM/PM. 01:02:03.004 gives 3,600,000 + 120,000 +
		// 3,000 + 4 = 3,723,004.
		return (H * (long) calendar.get(Calendar.HOUR_OF_DAY)) + (M * (long) calendar.get(Calendar.MINUTE))
				+ (S * (long) calendar.get(Calendar.SECOND)) + ((long) calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * This fuction returns the number of days in the month
	 * 
	 * @param calendar
	 * @return output
	 */
	public static double getNumberOfDaysInTheMonth(Calendar calendar) {
		return calendar.getActualMaximum(Calendar.DATE);
	}

	/**
	 * This fuction gets a date and returns the last day of the same month
	 * normalized to the first millisecond of the day
	 * 
	 * @param calendar
	 * @return output
	 */
	public static double lastDayOfTheMonth(Calendar calendar) {
		// Uses the actual month length, for example 29 in a leap-year February. The passed
		// calendar is modified.
		int lastDayOfTheMonth = calendar.getActualMaximum(Calendar.DATE);

		calendar.set(Calendar.DATE, lastDayOfTheMonth);

		return getDatePart(calendar).getTimeInMillis();
	}

	/**
	 * This fuction gets a date and returns the date when the given day of the
	 * week occurs after the date normalized to the first millisecond of the
	 * day. day of weeks starts from 1 for Sunday, 2 for Monday, ..., 7 for
	 * Saturday
	 * 
	 * @param calendar
	 * @param dayOfTheWeek
	 * @return output
	 */
	public static double nextDayOfTheWeek(Calendar calendar, int dayOfTheWeek) {
		int diff = dayOfTheWeek - calendar.get(Calendar.DAY_OF_WEEK);

		// The same weekday moves a full week ahead, never to today. From Wednesday (4) to Monday
		// (2): diff -2, so add 5 days. From Wednesday to Wednesday: diff 0, so add 7.
		calendar.add(Calendar.DATE, diff <= 0 ? diff + 7 : diff);

		return getDatePart(calendar).getTimeInMillis();
	}

	/**
	 * Normalizes input calendar
	 * 
	 * @param calendar
	 * @return output
	 */
	private static Calendar getDatePart(Calendar calendar) {
		// Mutates and returns the same calendar instance. Callers see their calendar set to
		// midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Given an issue returns the time logged in that issue in milliseconds.
	 * 
	 * @param issue to get the logged time.
	 * @param users source of the logged time. If null any user is counted.
	 * @param timeIni Starting periode to search for logged time.
	 * @param timeEnd Ending period to search for logged time.
	 * @param currentUser user used to read the worklogs.
	 * @return the logged time in milliseconds
	 */
	public static double getTimeLogged(@Nonnull Issue issue, @Nullable List<ApplicationUser> users,
			@Nullable Double timeIni, @Nullable Double timeEnd, ApplicationUser currentUser) {
		double output = 0;
		JiraServiceContext context = new JiraServiceContextImpl(currentUser);
		WorklogService worklogService;
		List<Worklog> worklogs;

		worklogService = ComponentAccessor.getComponent(WorklogService.class);
		worklogs = worklogService.getByIssue(context, issue);

		output = 0;

		for (Worklog worklog : worklogs) {
			// A worklog is counted once for each matching entry in users, and a null list counts
			// every author.
			if (users != null) {
				for (ApplicationUser user : users) {
					if (worklog.getAuthorObject().equals(user)) {
						output = getTimeLogged(timeIni, timeEnd, output, worklog);
					}
				}
			} else {
				output = getTimeLogged(timeIni, timeEnd, output, worklog);
			}
		}

		// Time spent is accumulated in the worklog's own unit and scaled by 1000 to milliseconds.
		// 3,600 seconds gives 3,600,000.
		return output * 1000.0d;
	}

	/**
	 * Returns worklog timespent inside a closed time frame
	 * 
	 * @param timeIni
	 * @param timeEnd
	 * @param output
	 * @param worklog
	 * @return the accumulated time spent
	 */
	private static double getTimeLogged(@Nullable Double timeIni, @Nullable Double timeEnd, double output,
			Worklog worklog) {
		// Bounds are inclusive epoch milliseconds compared with the worklog start. A worklog
		// without a start date is excluded as soon as either bound is given.
		if (((timeIni == null) || ((worklog.getStartDate() != null) && (worklog.getStartDate().getTime() >= timeIni)))
				&& ((timeEnd == null) || ((worklog.getStartDate() != null) && (worklog.getStartDate().getTime() <= timeEnd))))
			output += worklog.getTimeSpent();

		return output;
	}
} // Class
