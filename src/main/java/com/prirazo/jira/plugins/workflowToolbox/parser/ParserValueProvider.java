/*
 * Supplies every value and operation the expression Parser evaluates: issue field reads and field
 * history, link, sub-task and epic navigation, list filtering and mapping, date and work-time
 * arithmetic, regex and string helpers, user, group and role lookups, schedules and math. Each
 * public method takes one of three paths based on the shared mode flags. Check mode validates
 * token codes through ParserObjectChecker and returns sample values. Skip mode returns fixed
 * placeholders without reading Jira data. Otherwise real data is read. Values are addressed by
 * depth in three stacks of numbers, strings and issues. Per-element sub-expressions run in a new
 * Parser built from copies of those stacks with one element appended, so the deepest index names
 * the element being visited. Floating depths and the skip counter are mutable, and the caller must
 * raise and lower them in matching pairs.
 */
package com.prirazo.jira.plugins.workflowToolbox.parser;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JIRASoftwareSupport;
import com.prirazo.jira.plugins.workflowToolbox.schedule.Schedule;
import com.prirazo.jira.plugins.workflowToolbox.schedule.ScheduleToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueComparator;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.PluginSettingsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionsIssueLinks;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Every constant, Jira component and depth list below is fixed per instance. Only the three
 * floating depths, the check flag, the skip flag and its counter change after construction,
 * through the handlers further down.
 */
public class ParserValueProvider {
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. The weekend arithmetic scales
	 * whole-day counts by it, while several methods use the same literal inline.
	 */
	private final long MILLISECONDS_PER_DAY = 86400000;	
	/**
	 * Weekday numbers run from 1 (Sunday) to 7 (Saturday), equal to java.util.Calendar DAY_OF_WEEK
	 * values, so a parser number can be compared directly with Calendar.get(Calendar.DAY_OF_WEEK).
	 * They are doubles because the parser's numbers are doubles.
	 */
	private final double SUNDAY = 1;
	private final double MONDAY = 2;
	private final double TUESDAY = 3;
	private final double WEDNESDAY = 4;
	private final double THURSDAY = 5;
	private final double FRIDAY = 6;
	private final double SATURDAY = 7;
	/**
	 * Months are one-based, January = 1, unlike Calendar.MONTH. getInstant subtracts 1 before
	 * building a calendar, and numberLiteral maps each month name onto the weekday constant with
	 * the same number.
	 */
	private final double JANUARY = 1;
	private final double FEBRUARY = 2;
	private final double MARCH = 3;
	private final double APRIL = 4;
	private final double MAY = 5;
	private final double JUNE = 6;
	private final double JULY = 7;
	private final double AUGUST = 8;
	private final double SEPTEMBER = 9;
	private final double OCTOBER = 10;
	private final double NOVEMBER = 11;
	private final double DECEMBER = 12;

	private static Logger log = Logger.getLogger(ParserValueProvider.class);

	/**
	 * Jira components are fetched through ComponentAccessor once, when the instance is created,
	 * not on each call.
	 */
	private final IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
	private final IssueManager issueManager = ComponentAccessor.getIssueManager();
	private final JqlDateSupport jqlDateSupport = ComponentAccessor.getComponentOfType(JqlDateSupport.class);
	private final ProjectManager projectManager = ComponentAccessor.getComponentOfType(ProjectManager.class);
	private final GroupManager groupManager = ComponentAccessor.getComponentOfType(GroupManager.class);
	private final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
	private final UserManager userManager = ComponentAccessor.getUserManager();
	/**
	 * Duration formatter configured for 24-hour days and 7-day weeks, using the i18n helper of the
	 * user authenticated at construction time. Its format methods take seconds, so callers divide
	 * milliseconds by 1000 first.
	 */
	private final JiraDurationUtils.DurationFormatter durationFormatter = new JiraDurationUtils.PrettyDurationFormatter(24, 7, ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());

	/**
	 * Depth stacks: index 0 is the outermost value and the last index the innermost. A
	 * sub-expression's copy has one more element, so a token code whose depth equals the old size
	 * reaches the element being iterated.
	 */
	private final List<Double> numbersByDepthLevel;	
	private final List<String> stringsByDepthLevel;	
	private final List<Issue> issuesByDepthLevel;
	/**
	 * Base depth is the last index of each stack at construction. In normal evaluation, the checks
	 * below compare requested depths against it.
	 */
	private final int numbersBaseDepth;
	private final int stringsBaseDepth;
	private final int issuesBaseDepth;
	/**
	 * Floating depths start at the base and move up and down as the caller nests constructs. Check
	 * mode validates codes against them instead of the base, and they cannot go below the base
	 * without an exception.
	 */
	private int numbersFloatingDepth;
	private int stringsFloatingDepth;
	private int issuesFloatingDepth;	
	/**
	 * Issue the whole evaluation started from. Field readers, transition-screen lookups and the
	 * project-scoped functions use it. Once sub-expressions iterate over other issues, it is no
	 * longer the same as the issue at the base depth.
	 */
	private final Issue sesionIssue;
	private final int workflowFeatureMode;
	/**
	 * Number of setSkipEvaluationMode(true) calls not yet matched by a false call.
	 * skipRestEvaluation stays true while this is above zero.
	 */
	private int counterOfSkipRestEvaluation=0;
	/**
	 * When true, methods validate codes and return samples. Most methods test it before the skip
	 * flag, so check mode wins when both are set.
	 */
	private boolean onlyCheck=false;
	private boolean skipRestEvaluation=false;
	/**
	 * Resolved once from the session issue. JQL searches, available-item lists, remote-link reads
	 * and time-logged totals run with this user.
	 */
	private ApplicationUser currentUser;
	/**
	 * Workflow transient variables, passed unchanged to field readers and to every sub-parser.
	 */
	private final Map<String, Object> transientVars;

	/**
	 * CONSTRUCTOR: CONVENTIONAL CONSTRUCTOR
	 * Base depth levels are taken from the last index of each given list
	 */
	public ParserValueProvider(List<Double> numbersByDepthLevel, List<String> stringsByDepthLevel, List<Issue> issuesByDepthLevel, int workflowFeatureMode, Issue sesionIssue, Map<String, Object> transientVars) {
		this.numbersByDepthLevel = numbersByDepthLevel;
		this.stringsByDepthLevel = stringsByDepthLevel;
		this.issuesByDepthLevel = issuesByDepthLevel;
		// A stack of one element gives base depth 0. An empty stack gives -1, so every
		// non-negative depth request fails the comparison in getIssue.
		numbersBaseDepth = numbersByDepthLevel.size() - 1;
		stringsBaseDepth = stringsByDepthLevel.size() - 1;
		issuesBaseDepth = issuesByDepthLevel.size() - 1;
		numbersFloatingDepth = numbersBaseDepth;
		stringsFloatingDepth = stringsBaseDepth;
		issuesFloatingDepth = issuesBaseDepth;
		this.workflowFeatureMode = workflowFeatureMode;
		this.sesionIssue = sesionIssue;
		this.transientVars = transientVars;
		// The logged user is resolved once here and reused by every later call on this instance.
		this.currentUser = UsersHelper.getResilientLoggedUser(sesionIssue);
	}

	/**
	 * "SUB-PARSER CONSTRUCTOR"
	 * Current depth parameters are passed down to the sub-parser
	 */
	private Parser newSubParser(List<Double> numbersByDepthLevel, List<String> stringByDepthLevel, List<Issue> issuesByDepthLevel, String expression) throws WorkflowException {
		// The sub-parser gets the supplied stacks and the trimmed expression, plus this instance's
		// feature mode, session issue and transient variables, so nested evaluation sees the same
		// context as the outer one.
		return new Parser(numbersByDepthLevel, stringByDepthLevel, issuesByDepthLevel, expression.trim(), this.workflowFeatureMode, this.sesionIssue,transientVars);
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | IssueCodes
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Issue getIssue(String tokenImage) throws ParseException, WorkflowException{
		// The access depth is parsed from the token code itself, so a code addressing an outer
		// issue is read from that issue rather than the innermost one.
		return getIssue(ParserToolbox.getFieldAccessDepth(tokenImage), tokenImage);
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Access to issue given code
	// | Errors   | ParserObjectChecker errors
	// | Others	  | passing parameter "tokenImage" just in order to allow passing "null" when this parameter is not meaningful (i.e. at getIssueForBaseDepth).
	// +-----------------------------------------------------------------------------------------------------------------------------------------------+
	private Issue getIssue(int accessDepth, String tokenImage) throws ParseException, WorkflowException{
		// In check mode nothing is read, and null comes back once the depth check passes.
		Issue output = null;
		// Three paths. Check mode only validates: a depth above the floating depth is a
		// ParseException. Skip mode ignores the requested depth and returns the base-depth issue,
		// so placeholder evaluation cannot fail on depth. Normal mode checks against the base
		// depth and throws WorkflowException when it is exceeded. Example: with issue stack [P, C]
		// the base is 1, so depth 0 returns P, depth 1 returns C and depth 2 throws.
		if(onlyCheck){
			if(issuesFloatingDepth < accessDepth){
				throw new ParseException(ParserToolbox.getErrorMessageForIssueIndexedFieldCode(issuesFloatingDepth, accessDepth, tokenImage));
			}
		}else if(skipRestEvaluation){
			output = this.issuesByDepthLevel.get(issuesBaseDepth);
		}else{
			if(issuesBaseDepth < accessDepth){
				throw new WorkflowException(ParserToolbox.getErrorMessageForIssueIndexedFieldCode(issuesFloatingDepth, accessDepth, tokenImage));
			}else{
				output = this.issuesByDepthLevel.get(accessDepth);
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Access to base depth issue
	// +-----------------------------------------------------------------------------------------------------------------------------------------------+
	public Issue getIssueForBaseDepth() throws ParseException, WorkflowException{
		// Passes the base depth itself, so normal mode returns the innermost issue of the stack
		// and check mode returns null.
		return getIssue(this.issuesBaseDepth, null);
	}


	/**
	 * Unlike getIssueForBaseDepth, this is always the evaluation's starting issue, whatever stack
	 * level is current.
	 */
	public Issue getSesionIssue(){
		return this.sesionIssue;
	}

	// +----------------------------------------------------------------------------+
	// | FLOATING DEPTH HANDLERS
	// +----------------------------------------------------------------------------+

	// Number floating depth
	public int increaseNumberFloatingDepth(){
		// No upper bound is enforced here. Check mode compares numeric codes against the raised
		// value.
		this.numbersFloatingDepth++;
		return this.numbersFloatingDepth;
	}

	public int decreaseNumberFloatingDepth() throws WorkflowException{
		// Must pair with an earlier increase. The counter is lowered first, and if it falls below
		// the base depth a WorkflowException is raised instead of a return.
		this.numbersFloatingDepth--;
		if(this.numbersFloatingDepth < this.numbersBaseDepth){
			throw new WorkflowException("ERROR: Number floating depth lower that base depth. Please notify issue at https://support.example/portal");
		}else{
			return this.numbersFloatingDepth;
		}
	}

	// String floating depth
	public int increaseStringFloatingDepth(){
		// String counterpart of increaseNumberFloatingDepth. getRemoteStringValue validates string
		// codes against this value in check mode.
		this.stringsFloatingDepth++;
		return this.stringsFloatingDepth;
	}

	public int decreaseStringFloatingDepth() throws WorkflowException{
		// Lowers the counter first, then throws if it is below the string base depth.
		this.stringsFloatingDepth--;
		if(this.stringsFloatingDepth < this.stringsBaseDepth){
			throw new WorkflowException("ERROR: String floating depth lower that base depth. Please notify issue at https://support.example/portal");
		}else{
			return this.stringsFloatingDepth;
		}
	}

	// Issue floating depth
	public int increaseIssueFloatingDepth(){
		// Issue counterpart. In check mode, getIssue and the field checkers validate issue codes
		// against this value.
		this.issuesFloatingDepth++;
		return this.issuesFloatingDepth;
	}

	public int decreaseIssueFloatingDepth() throws WorkflowException{
		// Lowers the counter first, then throws if it is below the issue base depth.
		this.issuesFloatingDepth--;
		if(this.issuesFloatingDepth < this.issuesBaseDepth){
			throw new WorkflowException("ERROR: Issue floating depth lower that base depth. Please notify issue at https://support.example/portal");
		}else{
			return this.issuesFloatingDepth;
		}
	}

	// ----------------------------------------------------------------------------+
	// | CHECK MODE
	// ----------------------------------------------------------------------------+
	public void setCheckMode(boolean input) {
		// Set directly with no nesting count, unlike skip mode.
		this.onlyCheck = input;
	}

	public boolean isCheckMode(){
		return this.onlyCheck;
	}


	// ----------------------------------------------------------------------------+
	// | SKIP EVALUATION MODE
	// ----------------------------------------------------------------------------+
	/**
	 * Keeps track of how many nested calls have set the option to true, so disabling it requires
	 * as many calls with false
	 */
	public void setSkipEvaluationMode(boolean input) throws WorkflowException {
		// Nesting counter. Example: true, true, false leaves the counter at 1 with skipping still
		// on. A second false reaches 0 and turns it off. A third false, with the counter at 0,
		// throws WorkflowException.
		if(input){
			this.counterOfSkipRestEvaluation++;
			this.skipRestEvaluation = true;
		}else{
			if(this.counterOfSkipRestEvaluation == 0){
				throw new WorkflowException("ERROR: Unexpected call to method \"setSkipEvaluationMode(false)\". Please report an issue at https://support.example/portal");
			}else{
				this.counterOfSkipRestEvaluation--;
				if(this.counterOfSkipRestEvaluation == 0){
					this.skipRestEvaluation = false;
				}
			}
		}
	}

	public boolean isSkipEvaluationMode(){
		return this.skipRestEvaluation;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Historic function "previousValueIsNull"
	// | Others	  | Notice than in this case just String and Numeric fields are valid TokenImages. In case them are different
	// |          | an exception is thrown
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean previousValueIsNull(String tokenImage) throws ParseException, WorkflowException{
		// Check mode and skip mode both return false. Check mode also verifies that the code
		// supports historic values.
		boolean output = false;
		
		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(tokenImage, this.issuesFloatingDepth);
			ParserObjectChecker.checkForHistoricValueSupport(tokenImage);
		}else if(!this.skipRestEvaluation){
			// Numeric and date codes count as null only when no previous value exists. String and
			// cascading codes also count an empty string as null, since previousStringValue
			// returns "" for an empty history. Any other code type is rejected.
			if(ParserToolbox.isNumericFieldId(tokenImage)){
				output = previousNumDatValue(tokenImage) == null;
			}else if (ParserToolbox.isStringFieldId(tokenImage) || ParserToolbox.isCascadingFieldId(tokenImage)) {
				String value = previousStringValue(tokenImage);
				output = (value == null || value.equals("")); 
			}else{
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | IsNull Function
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isNull(String tokenImage) throws ParseException, WorkflowException{
		// Check and skip modes return false. Normal mode reads the issue at the code's depth and
		// splits the code into field id and cascading index; the index only matters for cascading
		// codes.
		boolean output = false;

		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(tokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){
			String fieldId = ParserToolbox.getFieldId(tokenImage);
			String index = ParserToolbox.getCascadingFieldIndex(tokenImage);

			output = ParserToolbox.isNull(getIssue(tokenImage), fieldId, index, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
		}
		return output;		
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets String fields value history cronologically ordered
	// | Errors   | Throws ParseException in check mode when an indexed value is requested from a field that doesn't support it
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> getStringValueHistory(String tokenImage) throws WorkflowException, ParseException{
		// Check mode returns a one-element sample list, so list operations downstream still have
		// something to type-check against.
		ArrayList<String> output = new ArrayList<String>();
		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(tokenImage, this.issuesFloatingDepth);
			ParserObjectChecker.checkForHistoricValueSupport(tokenImage);
			
			if(ParserToolbox.isCascadingFieldId(tokenImage)){
				GeneralizedField f = new GeneralizedField(ParserToolbox.getCascadingFieldId(tokenImage));
				// Only cascading and multi-cascading field types support indexed values
				if(f.getType() != GeneralizedFieldManager.TYPE_CascadingSelect && f.getType() != GeneralizedFieldManager.TYPE_MultiLevelCascading){
					throw new ParseException("Field \"" + f.getName() + "\" doesn't support indexed values.");
				}
			}
			output.add("EXAMPLE STRING");
		}else if(this.skipRestEvaluation){
			output.add("EXAMPLE STRING");
		}else{
			// The history is read from the issue at the code's depth. Cascading codes read the
			// history of the single indexed level, parsed as a Long and narrowed to int.
			String fieldId = ParserToolbox.getFieldId(tokenImage);
			GeneralizedField f = new GeneralizedField(fieldId);
			if(ParserToolbox.isCascadingFieldId(tokenImage)){
				int index = Long.valueOf(ParserToolbox.getCascadingFieldIndex(tokenImage)).intValue();
				output = f.getIndexedValueHistory(getIssue(tokenImage), this.sesionIssue, index, this.transientVars);
			}else{
				output = f.getStringValueHistory(getIssue(tokenImage), this.sesionIssue, this.transientVars);
			}
		}

		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets last String field value from history
	// | Errors   | Returns "" if no mathing record is found in historic 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String previousStringValue(String tokenImage) throws WorkflowException, ParseException{
		// The history is chronological, so its last element is the latest recorded value. Example:
		// history ["Open", "In Review"] gives "In Review", and an empty history gives "". In check
		// or skip mode this returns "EXAMPLE STRING".
		String output;
		ArrayList<String> history = new ArrayList<String>();

		history = getStringValueHistory(tokenImage);

		if(history.size() > 0){
			output = history.get(history.size() - 1);
		}else{
			output = "";
		}

		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets Number or Date fields value history cronologically ordered
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Double> getNumericValueHistory(String tokenImage, int mode) throws WorkflowException, ParseException{
		// Check mode returns a one-element list holding the sample value from checkNumericField,
		// and skip mode returns [1.0]. Otherwise the mode argument is passed unchanged to the
		// field's history reader.
		ArrayList<Double> output = new ArrayList<Double>();

		if(this.onlyCheck){
			double value = ParserObjectChecker.checkNumericField(tokenImage, this.issuesFloatingDepth);
			ParserObjectChecker.checkForHistoricValueSupport(tokenImage);

			output.add(value);
		}else if(this.skipRestEvaluation){
			output.add(1D);
		}else{
			GeneralizedField f = new GeneralizedField(ParserToolbox.getNumericFieldId(tokenImage));
			output = f.getNumericValueHistory(getIssue(tokenImage), this.sesionIssue, mode, this.transientVars);
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets last Number or Date field value from history
	// | Errors   | Returns null if no mathing record is found in historic 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double previousNumDatValue(String tokenImage) throws WorkflowException, ParseException{
		// Unlike previousStringValue, an empty history gives null rather than a default value. The
		// history is requested with mode 1 and its last element taken.
		Double output = null;
		ArrayList<Double> history = new ArrayList<Double>();

		history = getNumericValueHistory(tokenImage, 1);

		if(history.size() > 0){
			output = history.get(history.size() - 1);
		}

		return output;
	}

	
	
	// ----------------------------------------------------------------------------+
	// | "OTHERs CATEGORY" VALUE GETTERS: ISSUE LINKS AND OTHERS		
	// ----------------------------------------------------------------------------+

	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets linked issued using link descriptions provided by the user plus transition link.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Issue> getTransitionLinkedIssues(String issueLinkTypes){
		// Looks up the epic modified on the session issue's transition screen and delegates. The
		// epic and any links entered on the screen are therefore reported as linked issues before
		// they exist as stored links.
		return getTransitionLinkedIssues(issueLinkTypes, JIRASoftwareSupport.getModifiedEpicInTransitionScreen(this.sesionIssue));
	}
	
	/**
	 * Check or skip mode returns an empty list. The epic edited on the screen is included when
	 * there is no filter or the filter allows the inward "has Epic" name. Issues linked on the
	 * transition screen are included when there is no filter or the screen's link description
	 * matches the inward or outward name of an allowed type. Their keys are deduplicated and each
	 * is resolved through IssueManager.
	 */
	private ArrayList<Issue> getTransitionLinkedIssues(String issueLinkTypes, Issue customFieldEpicIssue){
		ArrayList<Issue> output = new ArrayList<Issue>();
		if(!isCheckMode() && !isSkipEvaluationMode()){
			
			ArrayList<IssueLinkType> allowedInwardIssueLinkTypes = WorkflowToolbox.parseInwardIssueLinkTypes(issueLinkTypes);
			
			// Epic set in the transition screen is handled separately
			if(customFieldEpicIssue != null 
					&& 
			   (issueLinkTypes.trim().equals("")
			   || containsIssueLinkType("has Epic", allowedInwardIssueLinkTypes, ParserValueProvider.MODE_INWARD))){
				output.add(customFieldEpicIssue);
			}
			
			TransitionsIssueLinks transitionIssueLinks = new TransitionsIssueLinks(this.sesionIssue, this.transientVars);
			
			if(transitionIssueLinks.getIssueLinkDescription() != null){
				
				Collection<String> transitionLinkedIssues = transitionIssueLinks.getLinkedIssues();
				String transitionLinkType = transitionIssueLinks.getIssueLinkDescription();
				
				// Both the linked keys and the description must be present; either one alone adds
				// nothing.
				if(transitionLinkedIssues != null && transitionLinkType != null){
				
					// Filtering linked issues
					ArrayList<IssueLinkType> allowedOutwardIssueLinkTypes = WorkflowToolbox.parseOutwardIssueLinkTypes(issueLinkTypes);
        			// The screen supplies one description for all its links, so it is compared
        			// with both the inward and outward names of the allowed types. A match on
        			// either admits every screen-linked issue.
        			if(issueLinkTypes.trim().equals("")
          			|| containsIssueLinkType(transitionLinkType, allowedInwardIssueLinkTypes, ParserValueProvider.MODE_INWARD)
          			|| containsIssueLinkType(transitionLinkType, allowedOutwardIssueLinkTypes, ParserValueProvider.MODE_OUTWARD)){
        			
        				// Duplicate keys entered on the screen are dropped here, so each
        				// screen-linked issue is added at most once.
        				ArrayList<String> refinedTransitionLinkedIssues = WorkflowToolbox.removeDuplicatedValues(transitionLinkedIssues);
        				for(String transitionIssueKey : refinedTransitionLinkedIssues){
        					output.add(this.issueManager.getIssueObject(transitionIssueKey));
        				}
					}
				}
			}
		}
		return output;
	}
	
	
	/**
	 * Mode selectors for containsIssueLinkType: inward compares against each type's inward name,
	 * outward against its outward name.
	 */
	private static final int MODE_INWARD = 0;
	private static final int MODE_OUTWARD = 1;
	/**
	 * Returns true at the first type whose name in the chosen direction equals the given name
	 * exactly; an empty collection gives false. && binds tighter than ||, so each mode test stays
	 * paired with its own name comparison.
	 */
	private boolean containsIssueLinkType(String issueLinkTypeName, Collection<IssueLinkType> issueLinkType, int mode){
		boolean output = false;
		for(IssueLinkType l:issueLinkType){
			if(mode == ParserValueProvider.MODE_INWARD && l.getInward().equals(issueLinkTypeName) 
			|| mode == ParserValueProvider.MODE_OUTWARD && l.getOutward().equals(issueLinkTypeName)){
				output = true;
				break;
			}
		}
		return output;
	}
	
	
	
	// ----------------------------------------------------------------------------+
	// | OTHER GET ISSUE LINKS FUNCTIONS
	// ----------------------------------------------------------------------------+	
	
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets recursively linked issues from a given input one
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getRecursivelyLinkedIssues(String issueLinkTypes) throws ParseException, WorkflowException {
		// Starts the traversal from the key of the innermost issue. Check and skip modes return an
		// empty list before touching the stack.
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = this.getRecursivelyLinkedIssues(issueLinkTypes,  this.getIssueForBaseDepth().getKey());
		}
		return output;
	}

	/**
	 * issueKeys is a key list that ParserToolbox.parseIssues turns into issues.
	 */
	public List<Issue> getRecursivelyLinkedIssues(String issueLinkTypes,  String issueKeys){
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getRecursivelyLinkedIssues(issueLinkTypes, ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * Breadth-first closure over links of the allowed types. The direct links of the inputs seed
	 * both the result and a queue. Each dequeued issue's links are fetched by key with the same
	 * filter, and any issue not yet in the result is appended to both. An issue enters the result
	 * only once, so cycles end: with A↔B and input [A] the result is [B, A], A being reached back
	 * through B. Order is discovery order.
	 */
	public List<Issue> getRecursivelyLinkedIssues(String issueLinkTypes, List<Issue> issues){
		ArrayList<Issue> output = new ArrayList<Issue>();
		if(!isCheckMode() && !isSkipEvaluationMode()){
			ArrayList<Issue> pendingIssues = new ArrayList<Issue>();
			output.addAll(ParserToolbox.distinctElementsList(getLinkedIssues(issueLinkTypes, issues)));
			pendingIssues.addAll(output);
			while(!pendingIssues.isEmpty()){
				Issue i = pendingIssues.get(0);
				pendingIssues.remove(0);
				// Going through the key overload re-applies the mode check and resolves the key
				// back into an issue at each step.
				List<Issue> linkedIssues = getLinkedIssues(issueLinkTypes, i.getKey());
				for(Issue j:linkedIssues){
					if(!output.contains(j)){
						output.add(j);
						if(!pendingIssues.contains(j)){
							pendingIssues.add(j);
						}
					}
				}
			}
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets issue links 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Issue> getLinkedIssues(String issueLinkTypes) throws ParseException, WorkflowException {
		// The innermost issue is wrapped in a one-element list and passed to the list overload.
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = getLinkedIssues(issueLinkTypes, issues);
		}
		return output;
	}

	public ArrayList<Issue> getLinkedIssues(String issueLinkTypes, String issueKeys){
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getLinkedIssues(issueLinkTypes, ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}
	
	
	/**
	 * Collects the issue at the other end of each link of the distinct inputs: the source for
	 * inward links, the destination for outward links. Sub-task links are dropped first. The
	 * result is not deduplicated, so an issue reached through two link types or from two inputs
	 * appears twice. Check and skip modes return an empty list.
	 */
	public ArrayList<Issue> getLinkedIssues(String issueLinkTypes, List<Issue> issues){
		ArrayList<Issue> output = new ArrayList<Issue>();
		if(!isCheckMode() && !isSkipEvaluationMode()){
			ArrayList<IssueLinkType> allowedInwardIssueLinkTypes = null;
			ArrayList<IssueLinkType> allowedOutwardIssueLinkTypes = null;
			
			List<Issue> distinctIssues = ParserToolbox.distinctElementsList(issues);
			boolean noIssueLinkTypeFilter = false;
			// An all-blank filter means every link type. Otherwise the same string is parsed
			// twice, once into allowed inward types and once into allowed outward types, and each
			// direction is filtered against its own list.
			if(issueLinkTypes.trim().equals("")){
				noIssueLinkTypeFilter = true;
			}else{
				allowedInwardIssueLinkTypes = WorkflowToolbox.parseInwardIssueLinkTypes(issueLinkTypes);
				allowedOutwardIssueLinkTypes = WorkflowToolbox.parseOutwardIssueLinkTypes(issueLinkTypes);
			}

			Collection<IssueLink> inwardLinks;
			Collection<IssueLink> outwardLinks;
			Long iId;
			// For transition screen Epic issue handling
			Issue epicIssueInHttpRequest = JIRASoftwareSupport.getModifiedEpicInTransitionScreen(this.sesionIssue);
			for (Issue i : distinctIssues) {
				iId = i.getId();
				// An issue without an id has no stored links, so for it only the transition-screen
				// part below can contribute.
				if(iId != null) {
					inwardLinks = issueLinkManager.getInwardLinks(iId);
					inwardLinks = WorkflowToolbox.removeSubtaskLinks(inwardLinks);
					outwardLinks = issueLinkManager.getOutwardLinks(iId);
					outwardLinks = WorkflowToolbox.removeSubtaskLinks(outwardLinks);

					for (IssueLink l : inwardLinks) {
						// For the session issue, when an epic was changed on the screen, its
						// stored system "has Epic" link is skipped. The old epic is then not
						// reported next to the new one that getTransitionLinkedIssues adds later.
						if((noIssueLinkTypeFilter || allowedInwardIssueLinkTypes.contains(l.getIssueLinkType()))
								// For transition screen Epic issue handling
								&& !(i.equals(this.sesionIssue) 
					     		&& epicIssueInHttpRequest != null
					     		&& l.isSystemLink()
					     		&& l.getIssueLinkType().getInward().equals("has Epic"))){
							// Transition screen Epic handling involves (1) ignoring standard "has Epic" link instances when modified in transition screen, 
							// and (2) adding the Epic instance modified at transition screen (see below) 

							output.add(l.getSourceObject());
						}
					}
					for (IssueLink l : outwardLinks) {
						if(noIssueLinkTypeFilter || allowedOutwardIssueLinkTypes.contains(l.getIssueLinkType()))
							output.add(l.getDestinationObject());
					}
				}
			}
			// Appending linked issue if we are in a transition screen with linked issues:
			if(issues.contains(this.sesionIssue)){
				// Screen links are appended only when the session issue itself is among the inputs
				// (compared by equals), tested on the original list rather than the deduplicated
				// one. The epic already fetched is passed on so it is not read twice.
				output.addAll(this.getTransitionLinkedIssues(issueLinkTypes, epicIssueInHttpRequest));
			}
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets subtasks 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Issue> getSubtasks() throws ParseException, WorkflowException {
		// Sub-tasks of the innermost issue; empty in check and skip mode.
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = getSubtasks(issues);
		}
		return output;
	}

	public ArrayList<Issue> getSubtasks(String issueKeys){
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getSubtasks(ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * Appends each distinct input's sub-tasks in the order getSubTaskObjects returns them. An
	 * issue without sub-tasks contributes nothing.
	 */
	public ArrayList<Issue> getSubtasks(List<Issue> issues){
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(!isCheckMode() && !isSkipEvaluationMode()){

			List<Issue> distinctIssues = ParserToolbox.distinctElementsList(issues);
			Collection<Issue> subtasks;

			for (Issue i : distinctIssues) {
				subtasks = i.getSubTaskObjects();
				for(Issue s:subtasks){
					output.add(s);
				}
			}

		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets sibling subtasks 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Issue> getSiblingSubtasks() throws ParseException, WorkflowException {
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = this.getSiblingSubtasks(issues);
		}
		return output;
	}

	public ArrayList<Issue> getSiblingSubtasks(String issueKeys){
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getSiblingSubtasks(ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * For each distinct input that has a parent, adds every other sub-task of that parent; inputs
	 * without a parent add nothing. Two inputs under the same parent each add the other siblings,
	 * so results can repeat. Example: inputs A and B under parent P with sub-tasks A, B and C give
	 * [B, C, A, C].
	 */
	public ArrayList<Issue> getSiblingSubtasks(List<Issue> issues){
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(!isCheckMode() && !isSkipEvaluationMode()){

			List<Issue> distinctIssues = ParserToolbox.distinctElementsList(issues);
			Collection<Issue> subtasks;
			Issue parent;

			for (Issue i : distinctIssues) {
				parent = i.getParentObject();
				if(parent != null){
					subtasks = parent.getSubTaskObjects();
					for(Issue s:subtasks){
						if(!s.equals(i)){
							output.add(s);
						}
					}
				}
			}

		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets epics of issues: an issue that is itself an epic, or the epic linked to the issue (or to its parent, for subtasks).
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getEpics() throws ParseException, WorkflowException {
		// The empty list created first is what check and skip mode return; otherwise at most one
		// epic is added to it.
		List<Issue> output = new ArrayList<Issue>();
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			Issue epic = getEpic(this.getIssueForBaseDepth());
			if(epic!=null) output.add(epic);
		}
		return output;
	}

	public List<Issue> getEpics(String issueKeys){
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getEpics(ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * One epic per distinct input that has one. Inputs sharing an epic each add it, so the list is
	 * not deduplicated.
	 */
	public List<Issue> getEpics(List<Issue> issues){
		List<Issue> output = new ArrayList<Issue>();

		if(!isCheckMode() && !isSkipEvaluationMode()){

			for (Issue i : ParserToolbox.distinctElementsList(issues)) {
				Issue epic = getEpic(i);
				if(epic!=null){
					output.add(epic);
				}
			}
		}
		return output;
	}

	/**
	 * A sub-task is first replaced by its parent. The issue is then returned if it is itself an
	 * epic, otherwise its linked epic, which may be null.
	 */
	@Nullable
	private Issue getEpic(@Nullable Issue issue){
		Issue issueUnderEpic;
		if(issue != null && issue.isSubTask()){
			issueUnderEpic = issue.getParentObject();
		}else{
			issueUnderEpic = issue;
		}

		return JIRASoftwareSupport.isEpic(issueUnderEpic) ? 
				issueUnderEpic :
				JIRASoftwareSupport.getLinkedEpic(issueUnderEpic);

	}

	/**
	 * Unlike getEpic, there is no parent substitution and no check of whether the issue is itself
	 * an epic: only an epic linked directly to this issue counts.
	 */
	@Nullable
	private Issue getDirectEpic(@Nullable Issue issue){
		return JIRASoftwareSupport.getLinkedEpic(issue);
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets issues under the epic of each given issue 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getIssuesUnderEpic() throws ParseException, WorkflowException{
		// Delegates straight to the single-issue helper, without a check or skip test of its own.
		return getIssuesUnderEpic(this.getIssueForBaseDepth());
	}

	public List<Issue> getIssuesUnderEpic(String issueKeys) throws ParseException, WorkflowException{
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getIssuesUnderEpic(ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * The union over all distinct inputs is deduplicated before returning; in check and skip mode
	 * it is empty.
	 */
	public List<Issue> getIssuesUnderEpic(List<Issue> issues) throws ParseException, WorkflowException{
		List<Issue> output = new ArrayList<Issue>();

		if(!isCheckMode() && !isSkipEvaluationMode()){

			List<Issue> distinctIssues = ParserToolbox.distinctElementsList(issues);

			for (Issue i : distinctIssues) {
				output.addAll(getIssuesUnderEpic(i));
			}
		}
		return ParserToolbox.distinctElementsList(output);
	}

	/**
	 * Children are the issues reached from the epic through links named "is Epic of". Because
	 * getEpic resolves a sub-task through its parent and an epic to itself, an epic input yields
	 * its own children.
	 */
	private List<Issue> getIssuesUnderEpic(Issue issue) throws ParseException, WorkflowException{
		Issue epic = getEpic(issue);
		List<Issue> output;
		if(epic!=null){
			output = getLinkedIssues("is Epic of", epic.getKey());
		}else{
			output = new ArrayList<Issue>();
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the other issues under the same epic as each given issue
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getSiblingIssuesUnderEpic() throws ParseException, WorkflowException {
		// Delegates to the single-issue helper with the innermost issue.
		return getSiblingIssuesUnderEpic(this.getIssueForBaseDepth());
	}

	public List<Issue> getSiblingIssuesUnderEpic(String issueKeys) throws ParseException, WorkflowException {
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = getSiblingIssuesUnderEpic(ParserToolbox.parseIssues(issueKeys));
		}
		return output;
	}

	/**
	 * Siblings from every distinct input are merged and deduplicated. Example: with inputs A and B
	 * under an epic with children A, B and C, the result is [B, C, A].
	 */
	public List<Issue> getSiblingIssuesUnderEpic(List<Issue> issuesUnderEpic) throws ParseException, WorkflowException {
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(!isCheckMode() && !isSkipEvaluationMode()){

			List<Issue> distinctIssues = ParserToolbox.distinctElementsList(issuesUnderEpic);

			for (Issue i : distinctIssues) {
				output.addAll(getSiblingIssuesUnderEpic(i));
			}
		}
		return ParserToolbox.distinctElementsList(output);
	}

	/**
	 * Uses getDirectEpic, so an input without its own epic link yields an empty list. The input is
	 * removed from the epic's children. Example: epic E with children A, B and C and input A gives
	 * [B, C].
	 */
	private List<Issue> getSiblingIssuesUnderEpic(@Nullable Issue issueUnderEpic) throws ParseException, WorkflowException{
		List<Issue> output = new ArrayList<Issue>();
		if(issueUnderEpic != null){
			Issue epic = getDirectEpic(issueUnderEpic);
			if(epic != null){
				output = this.getIssuesUnderEpic(epic);
				output.remove(issueUnderEpic);
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets issues with specified keys. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getIssuesWithKeys(String issueKeys){
		// Issues are resolved from the key list only in normal mode; check and skip modes get an
		// empty list.
		ArrayList<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = ParserToolbox.parseIssues(issueKeys);
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Counts remote links, optionally filtered by relationship 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public int numberOfRemotelyLinkedIssues(String issueLinkTypes, String issueTypes, String statuses) throws ParseException, WorkflowException{
		// Counts remote links of the innermost issue whose relationship appears in the
		// comma-separated issueLinkTypes; a blank filter counts every remote link. Check and skip
		// modes return 1.
		List<RemoteIssueLink> remoteIssueLinks;

		int output = 0;

		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = 1;
		}else{

			RemoteIssueLinkService remoteIssueLinkService = ComponentAccessor.getComponent(RemoteIssueLinkService.class);

			remoteIssueLinks = JIRACompatibilityHelper.getRemoteIssueLinksForIssue(remoteIssueLinkService, this.currentUser, this.getIssueForBaseDepth());

			// Obtaining allowed filters for link types
			ArrayList<String> allowedLinkTypes = null;
			// Tokens and relationships both pass through WorkflowToolbox.normalizeString, so the
			// two sides are compared in the same normalized form.
			if(!issueLinkTypes.trim().equals("")){
				allowedLinkTypes = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(issueLinkTypes, ",");
				while(st.hasMoreTokens()){
					String token = st.nextToken();
					allowedLinkTypes.add(WorkflowToolbox.normalizeString(token));
				}
			}
			
			for(RemoteIssueLink r: remoteIssueLinks){

				// Filtering remote link types
				if(allowedLinkTypes != null && !allowedLinkTypes.contains(WorkflowToolbox.normalizeString(r.getRelationship()))){
					continue;
				}

				output ++;
			}
		}

		return output;
	}

	/**
	 * Check mode validates the numeric code and returns an empty list, and skip mode returns an
	 * empty list. Otherwise an unknown field id raises WorkflowException, and filtering is
	 * delegated with the operator code unchanged.
	 */
	public ArrayList<Issue> filterByNumericFieldValue(String tokenImage, int operator, Double comparisonValue, List<Issue> issues) throws ParseException, WorkflowException{
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(this.onlyCheck){
			ParserObjectChecker.checkNumericField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getNumericFieldId(tokenImage));
			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
				output = ParserToolbox.filterByNumericFieldValue(field, operator, comparisonValue, issues, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
			}	
		}

		return output;
	}


	/**
	 * Same three paths for string fields, using the string code checker and the string field id.
	 */
	public ArrayList<Issue> filterByStringFieldValue(String tokenImage, int operator, String comparisonValue, List<Issue> issues) throws ParseException, WorkflowException{
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(this.onlyCheck){
			ParserObjectChecker.checkStringField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getStringFieldId(tokenImage));
			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
				output = ParserToolbox.filterByStringFieldValue(field, operator, comparisonValue, issues, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
			}	
		}

		return output;
	}

	/**
	 * Cascading codes carry a level index, parsed here with Integer.parseInt and passed to the
	 * filter together with the field.
	 */
	public ArrayList<Issue> filterByCascadingFieldValue(String tokenImage, int operator, String comparisonValue, List<Issue> issues) throws ParseException, WorkflowException{
		ArrayList<Issue> output = new ArrayList<Issue>();

		if(this.onlyCheck){
			ParserObjectChecker.checkCascadingField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getCascadingFieldId(tokenImage));

			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
				String indexId = ParserToolbox.getCascadingFieldIndex(tokenImage);
				int index = Integer.parseInt(indexId);

				output = ParserToolbox.filterByCascadingFieldValue(field, index, operator, comparisonValue, issues, this.workflowFeatureMode, this.sesionIssue);
			}
		}
		return output;
	}

	/**
	 * For each value, the sub-expression is evaluated in a new Parser whose number stack is a copy
	 * with the value appended, so the code at depth equal to the old stack size refers to that
	 * value. Values whose predicate is true are kept in order. Example: an empty stack and values
	 * [3, 8] evaluate the predicate twice, with number depth 0 bound first to 3, then to 8. Check
	 * and skip modes return an empty list without evaluating.
	 */
	public ArrayList<Double> filterNumberListByPredicate(String subExpression, List<Double> numericValues) throws ParseException, WorkflowException{
		ArrayList<Double> output = new ArrayList<Double>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Double n:numericValues){
				// A fresh copy per element leaves the shared stack unchanged, so each iteration
				// sees only its own element at the new depth.
				ArrayList<Double> newNumbersByDepthLevel = new ArrayList<Double>(this.numbersByDepthLevel);
				newNumbersByDepthLevel.add(n);
				Parser subParser = newSubParser(newNumbersByDepthLevel, this.stringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				if(subParser.getLogicalValue()){
					output.add(n);
				}
			}
		}
		return output;
	}

	/**
	 * String counterpart: each string is pushed on a copy of the string stack, while the number
	 * and issue stacks are passed as they are.
	 */
	public ArrayList<String> filterStringListByPredicate(String subExpression, List<String> stringValues) throws ParseException, WorkflowException{
		ArrayList<String> output = new ArrayList<String>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(String s:stringValues){
				ArrayList<String> newStringsByDepthLevel = new ArrayList<String>(this.stringsByDepthLevel);
				newStringsByDepthLevel.add(s);
				Parser subParser = newSubParser(this.numbersByDepthLevel, newStringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				if(subParser.getLogicalValue()){
					output.add(s);
				}
			}
		}
		return output;
	}

	/**
	 * Maps each issue to the sub-expression's numeric value, with the issue bound at the new
	 * deepest issue level. Null results are dropped, so the output can be shorter than the input
	 * and positions need not line up.
	 */
	public ArrayList<Double> mathOnIssueList(String subExpression, List<Issue> issues) throws WorkflowException, ParseException{
		ArrayList<Double> output = new ArrayList<Double>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Issue i:issues){
				ArrayList<Issue> newIssuesByDepthLevel = new ArrayList<Issue>(this.issuesByDepthLevel);
				newIssuesByDepthLevel.add(i);
				Parser subParser = newSubParser(this.numbersByDepthLevel, this.stringsByDepthLevel, newIssuesByDepthLevel, subExpression);
				Double value = subParser.getMathValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Numeric mapping over strings: each string becomes the deepest string level, and null results
	 * are dropped.
	 */
	public ArrayList<Double> mathOnStringList(String subExpression, List<String> stringList) throws WorkflowException, ParseException{
		ArrayList<Double> output = new ArrayList<Double>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(String s:stringList){
				ArrayList<String> newStringsByDepthLevel = new ArrayList<String>(this.stringsByDepthLevel);
				newStringsByDepthLevel.add(s);
				Parser subParser = newSubParser(this.numbersByDepthLevel, newStringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				Double value = subParser.getMathValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Numeric mapping over numbers: each number becomes the deepest number level, and null results
	 * are dropped.
	 */
	public ArrayList<Double> mathOnNumberList(String subExpression, List<Double> numberList) throws WorkflowException, ParseException{
		ArrayList<Double> output = new ArrayList<Double>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Double d:numberList){
				ArrayList<Double> newNumbersByDepthLevel = new ArrayList<Double>(this.numbersByDepthLevel);
				newNumbersByDepthLevel.add(d);
				Parser subParser = newSubParser(newNumbersByDepthLevel, this.stringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				Double value = subParser.getMathValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Text mapping over issues: each issue becomes the deepest issue level, and null results are
	 * dropped.
	 */
	public ArrayList<String> textOnIssueList(String subExpression, List<Issue> issues) throws WorkflowException, ParseException{
		ArrayList<String> output = new ArrayList<String>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Issue i:issues){
				ArrayList<Issue> newIssuesByDepthLevel = new ArrayList<Issue>(this.issuesByDepthLevel);
				newIssuesByDepthLevel.add(i);
				Parser subParser = newSubParser(this.numbersByDepthLevel, this.stringsByDepthLevel, newIssuesByDepthLevel, subExpression);
				String value = subParser.getStringValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Text mapping over strings, with the same null-dropping rule.
	 */
	public ArrayList<String> textOnStringList(String subExpression, List<String> stringList) throws WorkflowException, ParseException{
		ArrayList<String> output = new ArrayList<String>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(String s:stringList){
				ArrayList<String> newStringsByDepthLevel = new ArrayList<String>(this.stringsByDepthLevel);
				newStringsByDepthLevel.add(s);
				Parser subParser = newSubParser(this.numbersByDepthLevel, newStringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				String value = subParser.getStringValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Text mapping over numbers: each number is pushed on a copy of the number stack, and null
	 * results are dropped.
	 */
	public ArrayList<String> textOnNumberList(String subExpression, List<Double> numberList) throws WorkflowException, ParseException{
		ArrayList<String> output = new ArrayList<String>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Double d:numberList){
				ArrayList<Double> newNumbersByDepthLevel = new ArrayList<Double>(this.numbersByDepthLevel);
				newNumbersByDepthLevel.add(d);

				Parser subParser = newSubParser(newNumbersByDepthLevel, this.stringsByDepthLevel, this.issuesByDepthLevel, subExpression);
				String value = subParser.getStringValue();
				if(value != null){
					output.add(value);
				}
			}	
		}
		return output;
	}

	/**
	 * Keeps each issue whose predicate is true when the issue is bound at the new deepest issue
	 * level. Order is preserved, and duplicates in the input stay.
	 */
	public ArrayList<Issue> filterIssueListByPredicate(String subExpression, List<Issue> issues) throws ParseException, WorkflowException{
		ArrayList<Issue> output = new ArrayList<Issue>();
		if(!this.onlyCheck && !this.skipRestEvaluation){
			for(Issue i:issues){
				ArrayList<Issue> newIssuesByDepthLevel = new ArrayList<Issue>(this.issuesByDepthLevel);
				newIssuesByDepthLevel.add(i);
				Parser subParser = newSubParser(this.numbersByDepthLevel, this.stringsByDepthLevel, newIssuesByDepthLevel, subExpression);
				if(subParser.getLogicalValue()){
					output.add(i);
				}
			}
		}
		return output;
	}


	// -------------------------------------------------------------------------------------------------+
	// | CUSTOM FIELD GETTERS
	// -------------------------------------------------------------------------------------------------+

	public Double numericFieldValue(String tokenImage) throws ParseException, WorkflowException{
		// The issue at the code's depth is fetched before the value is read. In check mode, a
		// depth beyond the floating issue depth therefore fails there with a ParseException before
		// the field itself is checked.
		return numericFieldValue(tokenImage, this.getIssue(tokenImage));
	}

	/**
	 * Check mode returns the checker's sample number, and skip mode returns 1.
	 */
	private Double numericFieldValue(String tokenImage, Issue issueToBeRead) throws ParseException, WorkflowException{
		Double output;
		if(this.onlyCheck){
			output = ParserObjectChecker.checkNumericField(tokenImage, this.issuesFloatingDepth);
		}else if(this.skipRestEvaluation){
			output = 1D;
		}else{
			String fieldId = ParserToolbox.getNumericFieldId(tokenImage);
			output = ParserToolbox.getDoubleValue(fieldId, issueToBeRead, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
			// A null read is ambiguous. It counts as an error only when the field id does not
			// exist, so an existing but empty field yields null.
			if(output == null){
				GeneralizedField field = new GeneralizedField(fieldId);
				if(!field.exists()){
					throw new WorkflowException("\"" + tokenImage + "\" is not a valid Number or Date field identifier.");
				}
			}
		}
		return output;
	}

	public String stringFieldValue(String tokenImage) throws ParseException, WorkflowException{
		return stringFieldValue(tokenImage, this.getIssue(tokenImage));
	}

	private String stringFieldValue(String tokenImage, Issue issueToBeRead) throws ParseException, WorkflowException{
		String output;
		if(this.onlyCheck){
			// Check mode returns the checker's sample string, and skip mode a fixed placeholder.
			output = ParserObjectChecker.checkStringField(tokenImage, this.issuesFloatingDepth);
		}else if(this.skipRestEvaluation){
			output = "FIELD_STRING_VALUE";
		}else{
			String fieldId = ParserToolbox.getStringFieldId(tokenImage);
			output = ParserToolbox.getStringValue(fieldId, issueToBeRead, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
			// Same rule as for numbers: an existing empty field returns null, and an unknown field
			// id throws.
			if(output == null){
				GeneralizedField field = new GeneralizedField(fieldId);
				if(!field.exists()){
					throw new WorkflowException("\"" + tokenImage + "\" is not a valid String field identifier.");
				}
			}
		}
		return output;
	}

	public String cascadingFieldValue(String tokenImage) throws ParseException, WorkflowException{
		return cascadingFieldValue(tokenImage, this.getIssue(tokenImage));
	}

	/**
	 * The code is split into field id and level index, and the value at that level is read. Check
	 * and skip modes return samples.
	 */
	private String cascadingFieldValue(String tokenImage, Issue issueToBeRead) throws ParseException, WorkflowException{
		String output;
		if(this.onlyCheck){
			output = ParserObjectChecker.checkCascadingField(tokenImage, this.issuesFloatingDepth);
		}else if(this.skipRestEvaluation){
			output = "FIELD_CASCADING_VALUE";
		}else{
			String fieldId = ParserToolbox.getCascadingFieldId(tokenImage);
			String index = ParserToolbox.getCascadingFieldIndex(tokenImage);
			output = ParserToolbox.getCascadingValue(fieldId, index, issueToBeRead, this.workflowFeatureMode, this.sesionIssue);
			// An unknown field throws, while an existing field with no value at that level returns
			// null.
			if(output == null){
				GeneralizedField field = new GeneralizedField(fieldId);
				if(!field.exists()){
					throw new WorkflowException("\"" + tokenImage + "\" is not a valid indexable field (Cascading, Multi-Cascading... ) identifier.");
				}else{
					output = null;
				}
			}
		}
		return output;
	}
	

	// ----------------------------------------------------------------------------+
	// | MULTI-VALUED FIELD GETTERS
	// ----------------------------------------------------------------------------+

	public ArrayList<String> multivaluedFieldToStringList(String tokenImage) throws ParseException, WorkflowException {
		// Check mode validates the code as multi-valued and returns an empty list, as skip mode
		// does. Otherwise each value of the field, on the issue at the code's depth, becomes one
		// string.
		ArrayList<String> output = new ArrayList<String>();
		if(this.onlyCheck){
			ParserObjectChecker.checkMultiValueField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){
			String fieldId = ParserToolbox.getStringFieldId(tokenImage);
			GeneralizedField gf = new GeneralizedField(fieldId);
			output = gf.getValueAsStringCollection(getIssue(tokenImage), this.workflowFeatureMode, this.sesionIssue, this.transientVars);
		}
		return output;
	}

	// ----------------------------------------------------------------------------+
	// | SELECTABLE VALUES MANAGEMENT
	// ----------------------------------------------------------------------------+

	public double getNumberOfSelectedItems(String tokenImage) throws WorkflowException, ParseException{
		// Starts at 1, which is returned in check and skip mode and also, in normal mode, when the
		// field id does not exist.
		double output = 1;

		// The code is rewritten by specialTreatmentForSelectableFieldFunctions before both
		// checking and reading, so both paths see the same form. The original code is used only in
		// the error message.
		String refinedTokenImage = ParserToolbox.specialTreatmentForSelectableFieldFunctions(tokenImage);

		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(refinedTokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){

			String fieldId = ParserToolbox.getFieldId(refinedTokenImage);
			// A NumberFormatException while building or reading the field becomes a
			// WorkflowException that names the code as written.
			try {
				GeneralizedField field = new GeneralizedField(fieldId);

				if(field.exists()){
					// Selected items are counted on the issue at the rewritten code's depth.
					output = field.getSelectedItems(getIssue(refinedTokenImage), this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				}
			} catch (NumberFormatException e) {
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}
		}	
		return output;
	}

	/**
	 * Counts the options available to the current user for the field on the issue at the code's
	 * depth, with an empty path and allOptions false. Check and skip modes, and an unknown field,
	 * give 1.
	 */
	public double getNumberOfAvailableItems(String tokenImage) throws WorkflowException, ParseException{
		double output = 1;

		String refinedTokenImage = ParserToolbox.specialTreatmentForSelectableFieldFunctions(tokenImage);

		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(refinedTokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){

			String fieldId = ParserToolbox.getFieldId(refinedTokenImage);
			try {
				GeneralizedField field = new GeneralizedField(fieldId);

				if(field.exists()){
					output = field.getAvailableItems(this.getIssue(refinedTokenImage), this.currentUser,"",false).size();
				}
			} catch (NumberFormatException e) {
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}
		}	
		return output;
	}

	/**
	 * Returns the available options as strings, passing path and allOptions through to the field.
	 * An unknown field, or check or skip mode, gives an empty list.
	 */
	public ArrayList<String> availableItems(String tokenImage,String path,boolean allOptions) throws WorkflowException, ParseException{
		ArrayList<String> output = new ArrayList<String>();

		String refinedTokenImage = ParserToolbox.specialTreatmentForSelectableFieldFunctions(tokenImage);

		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(refinedTokenImage, this.issuesFloatingDepth);
		}else if(!this.skipRestEvaluation){

			String fieldId = ParserToolbox.getFieldId(refinedTokenImage);
			try {
				GeneralizedField field = new GeneralizedField(fieldId);

				if(field.exists()){
				 	output = field.getAvailableItems(this.getIssue(refinedTokenImage), this.currentUser, path, allOptions);
				}
			} catch (NumberFormatException e) {
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}
		}	
		return output;
	}

	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets a calendar for the given milliseconds set to the given time zone
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Calendar getCalendar(double milliSeconds, String timeZoneName) throws ParseException, WorkflowException{

		// There is no mode test here: a calendar is always built from the milliseconds, truncated
		// toward zero to a long, so date helpers get a real calendar even in check mode.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis( new Double(milliSeconds).longValue() );

		TimeZone timeZone = WorkflowToolbox.getTimeZone(timeZoneName, this.sesionIssue);
		// An unknown zone is a ParseException in check mode and a WorkflowException in normal
		// mode. In skip mode the calendar keeps the JVM default zone and evaluation continues.
		if(timeZone != null){
			calendar.setTimeZone(timeZone);
		}else{
			if(this.onlyCheck){
				throw new ParseException(timeZoneName + " is not a valid timeZone.");
			}else if(!this.skipRestEvaluation){
				throw new WorkflowException(timeZoneName + " is not a valid timeZone.");
			}
		}

		return calendar;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets milliseconds of provided Date
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double getInstant(Double year, Double month, Double dayOfMonth, Double hourOfDay, Double minute, String timeZone) throws ParseException, WorkflowException{
		// Check and skip modes return 0. Otherwise any null argument gives null, the parts are
		// truncated to int, and the month is shifted to Calendar's zero-based numbering. Example:
		// year 2024, month 3, day 15, 9:30 becomes GregorianCalendar(2024, 2, 15, 9, 30) in the
		// named zone.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(year != null && month != null && dayOfMonth != null && hourOfDay != null && minute != null && timeZone != null) {
				// Note that for constructor for months we take as January = 0
				GregorianCalendar calendar = new GregorianCalendar(year.intValue(), month.intValue() - 1, dayOfMonth.intValue(), hourOfDay.intValue(), minute.intValue());
				// The zone is resolved in the session issue's context; an unknown name throws
				// instead of falling back to a default.
				TimeZone tz = WorkflowToolbox.getTimeZone(timeZone, this.sesionIssue);
				if(tz == null){
					throw new WorkflowException(timeZone + " is not a valid timeZone.");
				}
				calendar.setTimeZone(tz);
				output = Double.valueOf(calendar.getTimeInMillis());
			}
		}else{
			output = 0D;
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Return number of days in the particular month of the date given.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double getNumberOfDaysInTheMonth(Double instant, String timeZone) throws ParseException, WorkflowException{
		// Returns 30 in check and skip mode, and null when either argument is null. Otherwise it
		// counts the days of the month containing the instant in the given zone, so the month
		// boundary follows that zone.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(instant != null && timeZone != null) {
				output = ParserToolbox.getNumberOfDaysInTheMonth(getCalendar(instant, timeZone));
			}
		}else{
			output = 30D;
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Return the last day in months based on a date given.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double lastDayOfTheMonth(Double instant, String timeZone) throws ParseException, WorkflowException{
		// Returns 0 in check and skip mode and null on a null argument; otherwise delegates with a
		// calendar in the given zone.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(instant != null && timeZone != null) {
				output = ParserToolbox.lastDayOfTheMonth(getCalendar(instant, timeZone));
			}
		}else{
			output = 0D;
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets next day of the week based on the date and number of week given.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double nextDayOfTheWeek(Double instant, Double dayOfTheWeek, String timeZone) throws ParseException, WorkflowException{
		// The weekday number is truncated to int before delegation, so 2.7 counts as Monday. Check
		// and skip modes give 0, and any null argument gives null.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(instant != null && dayOfTheWeek != null && timeZone != null) {
				output = ParserToolbox.nextDayOfTheWeek(getCalendar(instant, timeZone), dayOfTheWeek.intValue());
			}
		}else{
			output =0D;
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the time part of datetime given.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double timePart(Double instant, String timeZone) throws ParseException, WorkflowException{
		// Time of day of the instant in the given zone; check and skip modes give 0. addWorkTime
		// and subtractSkippingWeekends call this, so in those modes their time part is 0.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(instant != null && timeZone != null) {
				output = ParserToolbox.timePart(getCalendar(instant, timeZone));
			}
		}else{
			output = 0D;
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the date part of a datetime given, at midnight.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double datePart(Double instant, String timeZone) throws ParseException, WorkflowException{
		// Date part at midnight in the given zone. Check and skip modes give 0, and a null
		// argument gives null.
		Double output = null;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			if(instant != null && timeZone != null) {
				output = ParserToolbox.datePart(getCalendar(instant, timeZone));
			}
		}else{
			output = 0D;
		}
		return output;
	}

	
	
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks if input is in group given.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isInGroup(String input, String group) throws WorkflowException, ParseException{
		// True in check and skip mode, so conditions built on it do not fail during checking.
		// Otherwise the innermost issue is passed as context.
		boolean output = true;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			output = ParserToolbox.isInGroup(input, group, this.getIssueForBaseDepth());
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks if input is in playing role at current issue
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isInProjectRole(String input, String projectRole) throws WorkflowException, ParseException{
		// Uses the project of the innermost issue, not the session issue's project.
		boolean output = true;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			Issue issueForBaseDepth = this.getIssueForBaseDepth();
			output = ParserToolbox.isInProjectRole(input, projectRole, issueForBaseDepth.getProjectObject().getKey());
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks if input is in playing role at project input. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isInProjectRole(String input, String projectRole, String projectKey) throws WorkflowException{
		// Same test for an explicit project key; true in check and skip mode.
		boolean output = true;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			output = ParserToolbox.isInProjectRole(input, projectRole, projectKey);
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks if input is non-blank and active JIRA user. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isActive(String input) throws WorkflowException, ParseException{
		// True in check and skip mode; otherwise delegated with the innermost issue as context.
		boolean output = true;

		if (!this.onlyCheck && !this.skipRestEvaluation){
			output = ParserToolbox.isActive(input, this.getIssueForBaseDepth());
		}
		return output;
	}

	// ----------------------------------------------------------------------------+
	// | TIME MANAGEMENT
	// ----------------------------------------------------------------------------+

	private int translateDayOfTheWeek(double parserDay){
		// Simply converting to integer type: 1-based JAVA calendar day number
		return (int) parserDay;
	}

	/**
	 * Weekend from bow to eow inclusive, wrapping past Saturday when bow > eow. Saturday 7 to
	 * Sunday 1 marks days 7 and 1, and Friday 6 to Saturday 7 marks days 6 and 7. A one-day
	 * weekend uses bow = eow.
	 */
	private boolean isWeekend(int dayOfTheWeek, int bow, int eow){
		return (bow > eow && (dayOfTheWeek >= bow || dayOfTheWeek <= eow)) ||
				(bow <= eow && dayOfTheWeek >= bow && dayOfTheWeek <= eow);
	}

	/**
	 * Inclusive day count from bow to eow, wrapping through the end of the week. Saturday 7 to
	 * Sunday 1 gives 7 − 7 + 1 − 1 + 2 = 2; Friday 6 to Sunday 1 gives 3; Friday 6 to Saturday 7
	 * gives 2. The two distance helpers reuse it as a plain day span between any two weekdays.
	 */
	private int weekendDuration(int bow, int eow){
		int output;
		if(bow > eow){
			output = 7 - bow + eow-1 + 2;
		}else{
			output = eow - bow +1;
		}
		return output;
	}

	/**
	 * Time from the instant to the midnight that starts the next weekend. The span from bow to the
	 * current day counts the days since the weekend began, and 8 minus that span is the days left.
	 * Example with bow Saturday 7 on Wednesday 10:00: span 5, so 3 days minus 10 hours lands on
	 * Saturday 00:00. On Saturday itself the span is 1, which gives the following Saturday.
	 */
	private double forwardDistanceToWeekend(int dayOfTheWeek, int bow, double timePart){
		return (8 - weekendDuration(bow, dayOfTheWeek))*MILLISECONDS_PER_DAY - timePart;
	}

	/**
	 * Time back from the instant to the midnight that ended the last weekend. Example with eow
	 * Sunday 1 on Wednesday 10:00: the span from Wednesday to Sunday is 5, so 2 days plus 10 hours
	 * reaches Monday 00:00. On Monday the span is 7 and only the time part remains.
	 */
	private double backwardsDistanceToWeekend(int dayOfTheWeek, int eow, double timePart){
		return (7-weekendDuration(dayOfTheWeek, eow))*MILLISECONDS_PER_DAY+timePart;
	}




	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Adds | substracts time but skipping free day.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double addWorkTime(Double baseTime, Double timeToBeAdded, String timezone, Double beginingOfWeekend, Double endOfWeekend) throws ParseException, WorkflowException{

		// A null base, amount or weekend bound gives null. The time zone is not tested here;
		// getCalendar resolves it.
		if(baseTime != null && timeToBeAdded != null && beginingOfWeekend != null && endOfWeekend != null){

			// 1. Initializations
			int bow = translateDayOfTheWeek(beginingOfWeekend);
			// Weekend day numbers are truncated to int and keep Calendar numbering, Sunday 1 to
			// Saturday 7.
			int eow = translateDayOfTheWeek(endOfWeekend);
			int weekEndDuration = weekendDuration(bow, eow);
			int dayOfTheWeek = getCalendar(baseTime, timezone).get(Calendar.DAY_OF_WEEK);
			// In check and skip mode timePart returns 0, so the arithmetic then runs as if base
			// were at midnight.
			double timePart = timePart(baseTime, timezone);
			// Splits the amount into whole working weeks plus leftover days; each full work week
			// of 7 − weekend days becomes 7 calendar days. With a Saturday–Sunday weekend, 7 days
			// give quotient 1 and remainder 2, that is 9 calendar days before any weekend
			// correction. Fractional days stay in the remainder.
			double nDays = timeToBeAdded/86400000;
			double quotient   = Math.floor(Math.abs(nDays)/(7-weekEndDuration));
			double remainder  = Math.abs(nDays)-(quotient*(7-weekEndDuration));
			double distanceToWeekend;
			double output;

			// 2. Calculating
			if(timeToBeAdded >= 0){
				// Forward case. Example, Saturday–Sunday weekend, base Wednesday 10:00, add 3
				// days: the distance to the weekend is 62 hours and 72 hours is not less, so
				// output is first Saturday 10:00. The 3-day remainder reaches the weekend, so 2
				// days are added, giving Monday 10:00. Adding 1 day stays under the distance and
				// gives Thursday 10:00.
				distanceToWeekend = forwardDistanceToWeekend(dayOfTheWeek, bow, timePart);

				// Starting on a working day, amounts shorter than the distance to the weekend are
				// added directly.
				if(!isWeekend(dayOfTheWeek, bow, eow)){
					if(timeToBeAdded < distanceToWeekend){
						output = baseTime + timeToBeAdded;
					}else{
						output = baseTime + ((7*quotient+remainder)*86400000);

						// The leftover days cross into the weekend when their length reaches the
						// distance from base to the weekend, and then the full weekend length is
						// added. Whole weeks already include their weekends through the 7 ×
						// quotient term.
						if(remainder*86400000 >= distanceToWeekend){
							//  Due to weekend days
							output = output + weekEndDuration*MILLISECONDS_PER_DAY;
						}
					}
				}else{
					// Starting inside the weekend, the distance to the next weekend minus one work
					// week skips the rest of the current one. Example: base Saturday 10:00, add 1
					// day gives 24 + 158 − 120 = 62 hours later, Tuesday 00:00, the end of one
					// full Monday.
					output = baseTime+((7*quotient+remainder)*86400000)+distanceToWeekend-((7-weekEndDuration)*MILLISECONDS_PER_DAY);
				}

			}else{
				// The backward case works on the magnitude; quotient and remainder were already
				// computed from the absolute day count.
				timeToBeAdded = -timeToBeAdded;
				// Distance back to the end of the previous weekend, for example 58 hours from
				// Wednesday 10:00 with a Saturday–Sunday weekend.
				distanceToWeekend = backwardsDistanceToWeekend(dayOfTheWeek, eow, timePart);

				if(!isWeekend(dayOfTheWeek, bow, eow)){

					// Amounts shorter than that distance stay within the current working stretch
					// and are subtracted directly.
					if(timeToBeAdded < distanceToWeekend){
						output = baseTime - timeToBeAdded;
					}else{

						output = baseTime - (7*quotient+remainder)*86400000;

						// Leftover days that reach past the previous weekend move the result back
						// by the weekend length plus 1000 ms, then by the further adjustment
						// below.
						if(remainder*86400000 > distanceToWeekend){
							// 1000 because of rounding error
							output = output - (weekEndDuration*MILLISECONDS_PER_DAY+1000);
							//by last week eow adjustment
							output = output-java.lang.Math.max(1000-(remainder*86400000)-distanceToWeekend,0);
						}
					}

				}else{
					// Starting inside the weekend, this mirrors the forward case: the distance and
					// one work week step out of the current weekend.
					output = baseTime-((7*quotient+remainder)*86400000)-distanceToWeekend+((7-weekEndDuration)*MILLISECONDS_PER_DAY);
				}
			}	
			return output;
		}else{
			return null;
		}
	}

	/**
	 * Defaults to a Saturday–Sunday weekend.
	 */
	public Double addWorkTime(Double baseTime, Double timeToBeAdded, String timezone) throws ParseException, WorkflowException{
		return addWorkTime(baseTime, timeToBeAdded, timezone, SATURDAY, SUNDAY);
	}


	/**
	 * Converts days to milliseconds before delegating, so 2.5 days becomes 216,000,000 ms. A null
	 * day count gives null without calling addWorkTime.
	 */
	public Double addWorkDays(Double baseTime, Double nDays, String timezone, Double beginingOfWeekend, Double endOfWeekend) throws ParseException, WorkflowException{
		Double output = null;
		if(nDays != null){
			output = addWorkTime(baseTime, nDays * 86400000, timezone, beginingOfWeekend, endOfWeekend);
		}
		return output;
	}

	/**
	 * Same conversion, with the Saturday–Sunday weekend.
	 */
	public Double addWorkDays(Double baseTime, Double nDays, String timezone) throws ParseException, WorkflowException{
		Double output = null;
		if(nDays != null){
			output = addWorkTime(baseTime, nDays * 86400000, timezone, SATURDAY, SUNDAY);
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Subtracts two instants skipping weekend days
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double subtractSkippingWeekends(Double minuend, Double subtrahend, String timezone, Double beginingOfWeekend, Double endOfWeekend) throws ParseException, WorkflowException{
		// A null instant or weekend bound gives null. The result is in milliseconds and negative
		// when the minuend is earlier.
		if(minuend != null && subtrahend !=null && beginingOfWeekend != null && endOfWeekend != null){

			// 1. Initializations
			int bow = translateDayOfTheWeek(beginingOfWeekend);
			int eow = translateDayOfTheWeek(endOfWeekend);
			double weekendDuration = weekendDuration(bow, eow);
			// Working time in one calendar week, for example 5 days = 432,000,000 ms with a
			// Saturday–Sunday weekend.
			double workWeek = (7-weekendDuration)*86400000;
			double base;
			double top;
			double signChanger; // -1 when subtrahend is greater than minuend, 1 otherwise
			// The span is always measured from the earlier instant; signChanger restores the sign
			// at the end.
			if(minuend<subtrahend){
				base = minuend;
				top = subtrahend;
				signChanger = -1;
			}else{
				base = subtrahend;
				top = minuend;
				signChanger = 1;
			}
			// 6.048E8 is one week in milliseconds (7 × 86,400,000). Each whole week counts as one
			// work week, and base is moved forward by them so the remainder spans less than 7
			// days.
			double quotient = Math.floor((top-base)/6.048E8);
			double remainder = (top - base - quotient * 7 * 86400000);
			base = base + quotient*7*86400000;
			// Weekdays are read in the given zone after base has been shifted, so both ends lie
			// within one week's span.
			int baseDayOfTheWeek = getCalendar(base, timezone).get(Calendar.DAY_OF_WEEK);
			int topDayOfTheWeek = getCalendar(top, timezone).get(Calendar.DAY_OF_WEEK);
			double remaindersWeekEndPart = 0;
			// When the shifted base lies inside a weekend, the rest of that weekend after base is
			// not working time. From Saturday 10:00 it is 7 days − 10 hours − 5 days = 38 hours.
			if(isWeekend(baseDayOfTheWeek, bow, eow)){
				remaindersWeekEndPart = forwardDistanceToWeekend(baseDayOfTheWeek, bow, timePart(base, timezone))-workWeek;
			}

			// If the remainder is longer than that weekend part, any weekend time just before top
			// is added too. Otherwise the whole remainder lies in the weekend and counts as
			// nothing.
			if(remaindersWeekEndPart < remainder){

				if(isWeekend(topDayOfTheWeek, bow, eow)){
					// Weekend time between the start of the weekend and top. From Sunday 15:00,
					// with eow Sunday, this is 6 days + 15 hours − 5 days = 39 hours.
					remaindersWeekEndPart = remaindersWeekEndPart+backwardsDistanceToWeekend(topDayOfTheWeek, eow, timePart(top, timezone))-workWeek;
				}

				// Adjustment when remainder is less than task duration
				if(remaindersWeekEndPart == 0 && remainder > 86400000 && topDayOfTheWeek <= baseDayOfTheWeek ){
					// A remainder longer than a day whose end weekday is not after its start
					// weekday has crossed a whole weekend, so the full weekend is removed.
					// Example: Friday 09:00 to Monday 09:00 gives remainder 3 days, topDay 2 ≤
					// baseDay 6 and a weekend part of 2 days, so the result is 1 day.
					remaindersWeekEndPart = weekendDuration*86400000;
				}
			}else{
				remaindersWeekEndPart = remainder;
			}

			// Whole weeks of working time, plus the remainder minus its weekend share, then
			// signed. Example: minuend Monday 09:00 and subtrahend the preceding Friday 09:00 give
			// +86,400,000; swapping them gives −86,400,000.
			double output = (quotient*workWeek+remainder-remaindersWeekEndPart)*signChanger;

			return output;
		}else{
			return null;
		}
	}

	/**
	 * Defaults to a Saturday–Sunday weekend.
	 */
	public Double subtractSkippingWeekends(Double minuend, Double subtrahend, String timezone) throws ParseException, WorkflowException{
		return subtractSkippingWeekends(minuend, subtrahend, timezone, SATURDAY, SUNDAY);
	}

	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets numeric field values from a list of issues
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Double> numericFieldValue(String tokenImage, List<Issue> listOfIssues) throws ParseException {
		// Check mode validates the numeric code and returns an empty list. Otherwise each issue's
		// value is read and nulls are dropped, so the result can be shorter than the issue list.
		// Unlike the single-issue read, an unknown field id is not reported here.
		List<Double> output = new ArrayList<Double>();
		if(this.isCheckMode()){
			ParserObjectChecker.checkNumericField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			GeneralizedField gf = new GeneralizedField(ParserToolbox.getNumericFieldId(tokenImage));

			Double value;
			for(Issue i:listOfIssues){
				value = ParserToolbox.getDoubleValue(gf, i, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				if(value != null){
					output.add(value);
				}
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets string field values from a list of issues
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> stringFieldValue(String tokenImage, List<Issue> listOfIssues) throws ParseException, WorkflowException {
		// Issues with a null or empty value are skipped. A multi-valued field contributes each
		// value separately, so an issue whose field holds a and b adds two entries; other fields
		// add one string per issue.
		List<String> output = new ArrayList<String>();
		if(this.isCheckMode()){
			ParserObjectChecker.checkStringField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			String value;
			GeneralizedField gf = new GeneralizedField(ParserToolbox.getStringFieldId(tokenImage));

			if(!gf.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid String Field identifier.");
			}else{

				boolean isMultiValuedField = gf.isMultiValued();
				for(Issue i:listOfIssues){
					value = gf.getStringValue(i, this.workflowFeatureMode, this.sesionIssue ,this.transientVars);
					if(value != null && !value.equals("")){
						if(isMultiValuedField){
							ArrayList<String> values = gf.getValueAsStringCollection(i, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
							output.addAll(values);
						}else{
							output.add(value);
						}
					}
				}
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets cascading field values from a list of issues
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> cascadingFieldValue(String tokenImage, List<Issue> listOfIssues) throws ParseException{
		// Check mode returns a one-element list holding the checker's sample. Normal mode reads
		// the indexed level from each issue and drops nulls.
		List<String> output = new ArrayList<String>();
		if(this.isCheckMode()){
			output.add(ParserObjectChecker.checkCascadingField(tokenImage, this.issuesFloatingDepth));
		}else if(!this.isSkipEvaluationMode()){
			String value;
			String fieldId = ParserToolbox.getCascadingFieldId(tokenImage);
			String index = ParserToolbox.getCascadingFieldIndex(tokenImage);

			for(Issue i:listOfIssues){
				value = ParserToolbox.getCascadingValue(fieldId, index, i, this.workflowFeatureMode, this.sesionIssue);
				if(value != null){
					output.add(value);
				}
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the string value at the depth level referenced by the code
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String getRemoteStringValue(String tokenImage) throws ParseException, WorkflowException{
		// Reads a value from the string stack at the depth encoded in the code. Check mode
		// validates against the floating string depth. Normal mode bounds the depth by the stack
		// size: stack ["x", "y"] gives "y" for depth 1 and an exception for depth 2. Skip mode
		// returns the placeholder.
		String output = "REMOTE_STRING_VALUE";

		if(this.isCheckMode()){
			ParserObjectChecker.checkRemoteStringValue(tokenImage, this.stringsFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			int accessDepth = ParserToolbox.getStringAccessDepth(tokenImage);
			// In normal mode the bound is the actual stack size.
			int maxAccessDepth = this.stringsByDepthLevel.size() - 1;
			if(maxAccessDepth < accessDepth){
				throw new WorkflowException("Reference index \"" + accessDepth + "\" in \"" + tokenImage + "\" string code is higher than maximum allowed for current expression, which is " + maxAccessDepth + ".");
			}else{
				output = this.stringsByDepthLevel.get(accessDepth);
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the numeric value at the depth level referenced by the code
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double getRemoteNumericValue(String tokenImage) throws ParseException, WorkflowException{
		// Number-stack counterpart; skip mode returns 1. Example: inside
		// filterNumberListByPredicate over [3, 8] from an empty stack, depth 0 gives 3, then 8.
		Double output = 1D;

		if(this.isCheckMode()){
			ParserObjectChecker.checkRemoteNumericValue(tokenImage, this.numbersFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){

			int accessDepth = ParserToolbox.getNumberAccessDepth(tokenImage);
			int maxAccessDepth = this.numbersByDepthLevel.size() - 1;
			if(maxAccessDepth < accessDepth){
				throw new WorkflowException("Reference index \"" + accessDepth + "\" in \"" + tokenImage + "\" numeric value code is higher than maximum allowed for current expression, which is " + maxAccessDepth + ".");
			}else{
				output = this.numbersByDepthLevel.get(accessDepth);
			}
		}

		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Adds Days to a given Calendar date.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double addDays(Double baseTime, Double numberOfDays, String timezone) throws ParseException, WorkflowException{
		// No mode test: a calendar in the given zone is always built. Days are truncated to int,
		// so 2.9 adds 2, and any null argument gives null.
		Double output = null;

		if(baseTime != null && numberOfDays != null && timezone != null){
			output = ParserToolbox.addDays(getCalendar(baseTime, timezone), numberOfDays.intValue());
		}
		return output;
	}

	/**
	 * Months are truncated to int and added on a calendar in the given zone; any null argument
	 * gives null.
	 */
	public Double addMonths(Double baseTime, Double numberOfMonths, String timezone) throws ParseException, WorkflowException{
		Double output = null;

		if(baseTime != null && numberOfMonths != null && timezone != null){
			output = ParserToolbox.addMonths(getCalendar(baseTime, timezone), numberOfMonths.intValue());
		}
		return output;
	}

	/**
	 * Years are truncated to int; any null argument gives null.
	 */
	public Double addYears(Double baseTime, Double numberOfYears, String timezone) throws ParseException, WorkflowException{
		Double output = null;

		if(baseTime != null && numberOfYears != null && timezone != null){
			output = ParserToolbox.addYears(getCalendar(baseTime, timezone), numberOfYears.intValue());
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks number literals
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public double numberLiteral(String tokenImage) throws ParseException, WorkflowException{
		// Resolved in every mode, since literals are constant. Duration names become milliseconds,
		// with a month fixed at 30 days (2,592,000,000) and a year at 365 days (31,536,000,000).
		// Weekday and month names share the numbers 1 to 7, so {MONDAY} and {FEBRUARY} both give
		// 2.
		double numberValue;
		if(tokenImage.equals("{SECOND}")){
			numberValue = 1000D;
		}else if(tokenImage.equals("{MINUTE}")){
			numberValue = 60000D;
		}else if(tokenImage.equals("{HOUR}")){
			numberValue = 3600000D;
		}else if(tokenImage.equals("{DAY}")){
			numberValue = 86400000D;
		}else if(tokenImage.equals("{WEEK}")){
			numberValue = 604800000D;
		}else if(tokenImage.equals("{MONTH}")){
			numberValue = 2592000000D;
		}else if(tokenImage.equals("{YEAR}")){
			numberValue = 31536000000D;
		}else if(tokenImage.equals("{SUNDAY}") || tokenImage.equals("{JANUARY}")){
			numberValue = SUNDAY;
		}else if(tokenImage.equals("{MONDAY}") || tokenImage.equals("{FEBRUARY}")){
			numberValue = MONDAY;
		}else if(tokenImage.equals("{TUESDAY}") || tokenImage.equals("{MARCH}")){
			numberValue = TUESDAY;
		}else if(tokenImage.equals("{WEDNESDAY}") || tokenImage.equals("{APRIL}")){
			numberValue = WEDNESDAY;
		}else if(tokenImage.equals("{THURSDAY}") || tokenImage.equals("{MAY}")){
			numberValue = THURSDAY;
		}else if(tokenImage.equals("{FRIDAY}") || tokenImage.equals("{JUNE}")){
			numberValue = FRIDAY;
		}else if(tokenImage.equals("{SATURDAY}") || tokenImage.equals("{JULY}")){
			numberValue = SATURDAY;
		}else if(tokenImage.equals("{AUGUST}")){
			numberValue = AUGUST;
		}else if(tokenImage.equals("{SEPTEMBER}")){
			numberValue = SEPTEMBER;
		}else if(tokenImage.equals("{OCTOBER}")){
			numberValue = OCTOBER;
		}else if(tokenImage.equals("{NOVEMBER}")){
			numberValue = NOVEMBER;
		}else if(tokenImage.equals("{DECEMBER}")){
			numberValue = DECEMBER;
		}else if(tokenImage.matches("\\d+(\\.\\d+)?|(\\.\\d+)")){
			// Plain decimals such as 12, 12.5 or .5 match the whole-string pattern. A trailing
			// dot, as in 12., does not match and falls through to the later patterns.
			numberValue = Double.parseDouble(tokenImage);
		}else if(tokenImage.matches("(\\d)?\\d:(\\d)?\\d")){
			// Time of day as h:mm or hh:mm, converted to milliseconds since midnight: 9:05 gives 5
			// × 60,000 + 9 × 3,600,000 = 32,700,000. Hours above 23 or minutes above 59 are
			// rejected.
			StringTokenizer st = new StringTokenizer(tokenImage,":");
			double hour = Double.parseDouble(st.nextToken()); 
			double minute = Double.parseDouble(st.nextToken());

			if(hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59){
				numberValue = minute*1000*60 + hour*1000*60*60;
			}else{
				throw new ParseException(tokenImage + " is not a valid time literal. Valid time format is: \"hh:mm\".");
			}

		}else{
			// Anything else goes to JqlDateSupport.convertToDate. A null answer means the text is
			// not a date and raises a ParseException; otherwise the date's epoch milliseconds are
			// returned.
			Date expectedValue = jqlDateSupport.convertToDate(tokenImage);
			if(expectedValue == null){
				throw new ParseException(tokenImage + " is not a valid date literal. Valid date format is: \"yyyy/MM/dd [hh:mm]\" or \"yyyy-MM-dd [hh:mm]\".");	
			}else{
				numberValue = expectedValue.getTime();
			}
		}
		return numberValue;
	}
	
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Tries to convert a string to an integer number using given radix. 
	// | Others   | Returns a Double object in order to allow returning a null value when conversion is not possible
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double stringToInteger(String s, Double radix) throws WorkflowException{
		// Check and skip modes return 1. A fractional radix throws. Text that does not parse in
		// the radix, or a radix Integer.parseInt does not accept, gives null with a warning.
		// Example: "ff" in radix 16 gives 255, while "12" in radix 2 gives null.
		Double output = 1D;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){

		}else{
			if(radix%1 != 0){
				log.warn("*** Parameter \"radix\" in function \"toInteger\" should be an integer, but actual value is: " + radix);
				throw new WorkflowException("Parameter \"radix\" in function \"toInteger\" should be an integer, but actual value is: " + radix);
			}else{
				try{
					output = Double.valueOf(Integer.parseInt(s, radix.intValue()));
				}catch(NumberFormatException exception){
					// Conversion failure is logged and null is returned instead of throwing
					log.warn("*** String \"" + s + "\" can't be cast to number with radix "+ radix +".");
					output = null;
				}
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Tries to convert a string to a number. 
	// | Others   | Returns a Double object in order to allow returning a null value when conversion is not possible
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double stringToNumber(String s){
		// Check and skip modes return 1. A null string returns null, and text Double.parseDouble
		// rejects also returns null after a warning.
		Double output = 1D;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){

		}else{
			output = null;
			if(s != null){
				try{
					output = Double.parseDouble(s);
				}catch(NumberFormatException exception){
					// Conversion failure is logged and null is returned instead of throwing
					log.warn("*** String \"" + s + "\" can't be cast to number.");
				}
			}
		}
		return output;
	}

	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Tries to cast a string to miliseconds value
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double stringToDate(String s, String timeZone) throws WorkflowException{
		// Check and skip modes return 1. Otherwise the text is parsed in the session issue's
		// context and zone. A NumberFormatException or a null result leaves null, and a warning is
		// logged whenever the result is null.
		Double output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = 1D;
		}else{
			try{
				Timestamp t = WorkflowToolbox.stringToDate(s, this.sesionIssue, timeZone, null);
				if(t != null){
					output = new Double(t.getTime());
				}
			}catch (NumberFormatException e) {
				// Conversion failure leaves output as null; it is logged below
			}

		}
		if(output == null){
			log.warn("*** String \"" + s + "\" can't be cast to number. Valid formats are: yyyy/MM/dd HH:mm, yyyy-MM-dd HH:mm and yyyy/MM/dd, yyyy-MM-dd.");
		}
		return output;
	}
	
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Creates calendar object from string using custom format
	// | Others	  | Return Timestamp's time representation, or null, if date format is not properly parsed
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	final String URL_DATE_TIME_PATTERNS = "http://goo.gl/QtYq93";
	/**
	 * Prefix added to the message of every pattern syntax error raised by the regex functions
	 * below.
	 */
	static final String REGEX_ERROR_MESSAGE_PREFIX = " BADLY FORMED REGEX : ";
	/**
	 * Check and skip modes return 1. A bad or null pattern makes SimpleDateFormat throw, which is
	 * reported as a WorkflowException. Text that does not fit the pattern only logs a warning and
	 * returns null. Parsing uses the JVM default time zone and locale.
	 */
	public Double stringToDateCustomFormat(String s, String format) throws WorkflowException{
		Double output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = 1D;
		}else{
			try{
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);

				try{
					output= new Double( new Timestamp(dateFormat.parse(s).getTime()).getTime() );
				}catch(java.text.ParseException e){
					String ERROR_MESSAGE_1 = "String \"" + s + "\" can't be cast to date-time since it doesn't contain a valid date for specified format: " + format;
					log.warn("*** " + ERROR_MESSAGE_1);
				}
			}catch(IllegalArgumentException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern \"" + format + "\" is not valid. Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}catch(NullPointerException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern \"" + format + "\" is not valid. Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}
		}

		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Creates calendar object from string using custom format and locale info.
	// | Others	  | Return Timestamp's time representation, or null, if date format is not properly parsed
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double stringToDateCustomFormat(String s, String format, String language, String country) throws WorkflowException{
		// Same as the two-argument version, except that the locale built from language and country
		// supplies month and day names.
		Double output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = 1D;
		}else{
			try{

				SimpleDateFormat dateFormat = new SimpleDateFormat(format, new Locale(language, country));

				try{
					output= new Double( new Timestamp(dateFormat.parse(s).getTime()).getTime() );
				}catch(java.text.ParseException e){
					String ERROR_MESSAGE_1 = "String '" + s + "' can't be cast to date-time since it doesn't contain a valid date for specified format / language / country: " + format + " / " + language + " / " + country;
					log.warn("*** " + ERROR_MESSAGE_1);
				}
			}catch(IllegalArgumentException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern '" + format + "' is not valid for language / country " + language + " / " + country + ". Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}catch(NullPointerException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern '" + format + "' is not valid for language / country " + language + " / " + country + ". Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}
		}
		return output;
	}

	
	// -------------------------------------------------------------------------------------------------+
	// | PROJECT'S PROPERTY GETTERS 														  			  |
	// | KEY-VALUE properties set up at each project description							  			  |
	// -------------------------------------------------------------------------------------------------+

	public boolean projectPropertyExists(String propertyName) {
		// Properties are key-value entries read from the project description; this version uses
		// the session issue's project. Check and skip modes return false.
		boolean output = false;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			Project project = this.sesionIssue.getProjectObject();
			output = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription()) != null;
		}
		return output;
	}

	/**
	 * An unknown project key throws WorkflowException; the lookup ignores key case.
	 */
	public boolean projectPropertyExists(String propertyName, String projectKey) throws WorkflowException{
		boolean output = false;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			Project project = this.projectManager.getProjectObjByKeyIgnoreCase(projectKey);
			if(project == null){ // Non existing project key
				throw new WorkflowException("There isn't a project with key \"" + projectKey + "\".");
			}else{
				output = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription()) != null;
			}
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets project properties 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String getProjectProperty(String propertyName) throws WorkflowException{
		// A missing property returns null with a warning, not an exception. Check and skip modes
		// return a placeholder.
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			Project project = this.sesionIssue.getProjectObject();
			output = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription());
			if(output == null){
				log.warn("*** Project property \"" + propertyName + "\" doesn't exist in project " + project.getKey() + ".");	
			}
		}else{
			output = "PROJECT_PROPERTY_VALUE";
		}
		return output;
	}


	/**
	 * An unknown project key throws, while a missing property returns null with a warning; the key
	 * lookup ignores case.
	 */
	public String getProjectProperty(String propertyName, String projectKey) throws WorkflowException{
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			Project project = this.projectManager.getProjectObjByKeyIgnoreCase(projectKey);
			if(project == null){ // Non existing project key
				throw new WorkflowException("There isn't a project with key \"" + projectKey + "\".");
			}else{
				output = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription());
				if(output == null){
					log.warn("*** Project property \"" + propertyName + "\" doesn't exist in project " + project.getKey() + ".");	
				}
			}
		}else{
			output = "PROJECT_PROPERTY_VALUE";
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Convert issues list to string
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String issueListToString(List<Issue> issueList, String separator){
		// ParserToolbox joins the issues with the separator. In check and skip mode a placeholder
		// keeps the expression type-correct without reading data.
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.issueListToString(issueList, separator);
		}else{
			output = "ISSUE-KEY-LIST-EXAMPLE";
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Convert string list to string
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String stringListToString(List<String> stringList, String separator){
		// Joins strings with the separator; placeholder in check and skip mode.
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.stringListToString(stringList, separator);
		}else{
			output = "STRING-LIST-EXAMPLE-TO-STRING";
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Convert number list to string
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String numberListToString(List<Double> numberList){
		// Joins numbers using ParserToolbox's default formatting; placeholder in check and skip
		// mode.
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.numberListToString(numberList);
		}else{
			output = "NUMBER-LIST-EXAMPLE-TO-STRING";
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Convert number list to string with separator and number of decimal places limit
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String numberListToString(List<Double> numberList, double decimals, String separator){
		// decimals and separator are passed through to ParserToolbox unchanged; placeholder in
		// check and skip mode.
		String output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.numberListToString(numberList, decimals, separator);
		}else{
			output = "NUMBER-LIST-EXAMPLE-TO-STRING";
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Compares the values of two multi-valued fields
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean compareMultiValuedFields(String tFieldA, int operator, String tFieldB) throws ParseException, WorkflowException{
		// Check mode validates both codes as string fields. Normal mode reads each field on the
		// issue at its own code's depth, so the two sides can come from different issues, and then
		// compares the value lists. If a field id is unknown, the first unknown one is named in
		// the exception.
		boolean output = false;

		if(this.isCheckMode()){
			ParserObjectChecker.checkStringField(tFieldA, this.issuesFloatingDepth);
			ParserObjectChecker.checkStringField(tFieldB, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){

			String fieldAId = ParserToolbox.getStringFieldId(tFieldA);
			String fieldBId = ParserToolbox.getStringFieldId(tFieldB);
			GeneralizedField fieldA = new GeneralizedField(fieldAId);
			GeneralizedField fieldB = new GeneralizedField(fieldBId);

			if(fieldA.exists() && fieldB.exists()){

				ArrayList<String> fieldAValues = fieldA.getValueAsStringCollection(this.getIssue(tFieldA), this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				ArrayList<String> fieldBValues = fieldB.getValueAsStringCollection(this.getIssue(tFieldB), this.workflowFeatureMode, this.sesionIssue, this.transientVars);

				output = compareStringLists(operator, fieldAValues, fieldBValues);
			}else{
				String badFieldId;
				if(!fieldA.exists()){
					badFieldId = fieldAId;
				}else{
					badFieldId = fieldBId;
				}
				throw new WorkflowException("\"" + badFieldId + "\" is not a valid field ID.");
			}
		}
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Compares two string lists using the given comparison operator code
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	private boolean compareStringLists(int operator, List<String> listA, List<String> listB) throws ParseException{
		// Order is ignored. Code 1 means same size and A contains all of B, and 2 is its negation.
		// 7 and 8 test and negate A ⊇ B, 9 and 10 test and negate B ⊇ A, and 11 and 12 test and
		// negate a shared element. Duplicates are not counted: [a, a, b] and [a, b, b] satisfy
		// code 1. Any other code is a ParseException.
		boolean output;
		if(operator == 1){
			output = listA.size() == listB.size() && listA.containsAll(listB);
		}else if(operator == 2){
			output = listA.size() != listB.size() || !listA.containsAll(listB);
		}else if(operator == 7){
			output = listA.containsAll(listB);
		}else if(operator == 8){
			output = !listA.containsAll(listB);
		}else if(operator == 9){
			output = listB.containsAll(listA);
		}else if(operator == 10){
			output = !listB.containsAll(listA);
		}else if(operator == 11){
			output = ParserToolbox.containsSomeElement(listB, listA);
		}else if(operator == 12){
			output = !ParserToolbox.containsSomeElement(listB, listA);
		}else{
			log.error("*** UNEXPECTED OPERATOR AT MULTI-VALUED FIELDS COMPARISON: \"" + operator + "\"");
			throw new ParseException("\"" + operator + "\" is an unexpected comparison operator for multi-valued fields.");
		}
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Compares the values of a multi-valued field with a string list
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean compareMultiValuedFields(String tField, int operator, List<String> stringList) throws ParseException, WorkflowException{
		// Compares a field's values, on the issue at its code's depth, with a literal list using
		// the same operator codes; an unknown field throws.
		boolean output = false;

		if(this.isCheckMode()){
			ParserObjectChecker.checkStringField(tField, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){

			GeneralizedField field = new GeneralizedField(ParserToolbox.getStringFieldId(tField));
			if(field.exists()){
				ArrayList<String> fieldValues = field.getValueAsStringCollection(this.getIssue(tField), this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				output = compareStringLists(operator, fieldValues, stringList);
			}else{
				throw new WorkflowException("\"" + tField + "\" is not a valid field ID.");
			}

		}
		return output;
	}

	/**
	 * Delegated to ParserToolbox; check and skip modes return 1.
	 */
	public Double min(List<Double> numbers) throws WorkflowException{
		Double output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.min(numbers);
		}else{
			output = 1D;
		}
		return output;
	}
	
	/**
	 * Delegated to ParserToolbox; check and skip modes return 1.
	 */
	public Double max(List<Double> numbers) throws WorkflowException{
		Double output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.max(numbers);
		}else{
			output = 1D;
		}
		return output;
	}

	/**
	 * The list set operations below delegate to ParserToolbox and return an empty list in check
	 * and skip mode.
	 */
	public <E> List<E> intersectList(List<E> l, List<E> r){
		List<E> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.intersectList(l, r);
		}else{
			output = new ArrayList<E>();
		}
		
		return output;
	}
	
	public <E> List<E> unionLists(List<E> l, List<E> r){
		List<E> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.unionLists(l, r);
		}else{
			output = new ArrayList<E>();
		}
		
		return output;
	}
	
	public <E> List<E> exceptLists(List<E> l, List<E> r){
		List<E> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.exceptLists(l, r);
		}else{
			output = new ArrayList<E>();
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Filters string list elements by their number of occurrences
	// -------------------------------------------------------------------------------------------------------------+
	public List<String> filterStringListByCardinality(List<String> list, int operator, double d){
		// The operator code and count are passed unchanged to ParserToolbox; check and skip modes
		// return an empty list.
		List<String> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterStringListByCardinality(list, operator, d);
		}else{
			output = new ArrayList<String>();
		}
		
		return output;
	}
	
	/**
	 * Keeps strings that compare with value under the operator code, as ParserToolbox applies it;
	 * empty in check and skip mode.
	 */
	public List<String> filterStringListByValue(List<String> list, int operator, String value){
		List<String> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterStringListByValue(list, operator, value);
		}else{
			output = new ArrayList<String>();
		}

		return output;
	}
	
	/**
	 * The issue filters below delegate to ParserToolbox with the name passed as given, and return
	 * an empty list in check and skip mode.
	 */
	public List<Issue> filterByProjectCategory(List<Issue> list, String category) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByProjectCategory(list, category);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	public List<Issue> filterByStatusCategory(List<Issue> list, String category) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByStatusCategory(list, category);
		}else{
			output = new ArrayList<Issue>();
		}
		return output;
	}
	
	public List<Issue> filterByStatus(List<Issue> list, String status) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByStatus(list, status);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	public List<Issue> filterByIssueType(List<Issue> list, String issueType) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByIssueType(list, issueType);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	public List<Issue> filterByProject(List<Issue> list, String project) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByProject(list, project);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	public List<Issue> filterByResolution(List<Issue> list, String resolution) {
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterByResolution(list, resolution);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	/**
	 * Issue counterpart of the string cardinality filter; the operator code and count pass through
	 * unchanged.
	 */
	public List<Issue> filterIssueListByCardinality(List<Issue> list, int operator, double d){
		List<Issue> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterIssueListByCardinality(list, operator, d);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	/**
	 * Concatenation by ParserToolbox; empty in check and skip mode.
	 */
	public <E> List<E> appendLists(List<E> l, List<E> r){
		List<E> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.appendLists(l, r);
		}else{
			output = new ArrayList<E>();
		}
		
		return output;
	}

	/**
	 * Deduplication by ParserToolbox; empty in check and skip mode.
	 */
	public <E> List<E> distinctElementsList(List<E> l){
		List<E> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.distinctElementsList(l);
		}else{
			output = new ArrayList<E>();
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Filters number list elements by their number of occurrences
	// -------------------------------------------------------------------------------------------------------------+
	public List<Double> filterNumberListByCardinality(List<Double> list, int operator, Double d){
		// Number counterpart of the string cardinality filter.
		List<Double> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterNumberListByCardinality(list, operator, d);
		}else{
			output = new ArrayList<Double>();
		}

		return output;
	}
	
	/**
	 * Keeps numbers that compare with d under the operator code; empty in check and skip mode.
	 */
	public List<Double> filterNumberListByValue(List<Double> list, int operator, Double d){
		List<Double> output;
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.filterNumberListByValue(list, operator, d);
		}else{
			output = new ArrayList<Double>();
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks whether the issue is being cloned or has a "clones" link
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isAClone() throws ParseException, WorkflowException{
		// No mode test of its own. In check and skip mode getLinkedIssues returns an empty list,
		// so the result then rests only on WorkflowToolbox.issueIsBeingCloned. Otherwise any
		// "clones" link from the innermost issue also counts.
		return WorkflowToolbox.issueIsBeingCloned() || this.getLinkedIssues("clones").size() > 0;
	}
	
	/**
	 * Sorts the given list in place with IssueComparator and returns the same list object, so the
	 * caller's list is modified. "DESC" (exact case) reverses the ascending order; any other
	 * string leaves it ascending. Check and skip modes return the list untouched.
	 */
	public List<Issue> sortIssueListByStringField(List<Issue> l, String tokenImage, String order) throws ParseException, WorkflowException{
		
		List<Issue> output = l;
		
		if(this.isCheckMode()){
			ParserObjectChecker.checkStringField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getStringFieldId(tokenImage));
			
			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
				IssueComparator issueComparator = new IssueComparator(field, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				
				Collections.sort(output, issueComparator);
				// The ascending sort runs first, so "DESC" is the exact reverse of the ascending
				// result, including the relative order of equal keys.
				if(order.equals("DESC")){
					Collections.reverse(output);
				}
			}	
		}
		
		return output;
	}
	
	/**
	 * Cascading variant: the level index from the code is passed to the comparator. The same
	 * in-place sort and "DESC" reversal apply.
	 */
	public List<Issue> sortIssueListByCascadingField(List<Issue> l, String tokenImage, String order) throws ParseException, WorkflowException{
		
		List<Issue> output = l;
		
		if(this.isCheckMode()){
			ParserObjectChecker.checkCascadingField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getCascadingFieldId(tokenImage));
			
			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
			
				// Obtaining cascading field index
				String index = ParserToolbox.getCascadingFieldIndex(tokenImage);
				IssueComparator issueComparator = new IssueComparator(field, Integer.parseInt(index), this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				
				Collections.sort(output, issueComparator);
				if(order.equals("DESC")){
					Collections.reverse(output);
				}
			}	
		}
		
		return output;
	}
	
	/**
	 * Numeric variant, with the same in-place sort and reversal.
	 */
	public List<Issue> sortIssueListByNumberField(List<Issue> l, String tokenImage, String order) throws ParseException, WorkflowException{
		
		List<Issue> output = l;
		
		if(this.isCheckMode()){
			ParserObjectChecker.checkNumericField(tokenImage, this.issuesFloatingDepth);
		}else if(!this.isSkipEvaluationMode()){
			GeneralizedField field = new GeneralizedField(ParserToolbox.getNumericFieldId(tokenImage));
			
			if(!field.exists()){
				throw new WorkflowException("\"" + tokenImage + "\" is not a valid field identifier.");
			}else{
				IssueComparator issueComparator = new IssueComparator(field, this.workflowFeatureMode, this.sesionIssue, this.transientVars);
				
				Collections.sort(output, issueComparator);
				if(order.equals("DESC")){
					Collections.reverse(output);
				}
			}	
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a 'l' list and a 'n' number, this function gets [l,n] element
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String nthElementInStringList(List<String> l, Double d) throws WorkflowException{
		
		// n is one-based. A null n, an empty list, or n above the size gives null with a debug
		// log. A non-integer n, or n ≤ 0 on a non-empty list, throws. Example: [a, b, c] with n 2
		// gives b, n 4 gives null and n 0 throws. An empty list with n 0 gives null because the
		// size test comes first.
		String output = null;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			// Output is an empty string
			output = "";
		}else{
			if(d == null){
				log.debug("*** Function 'nthElement(l, n)' has received null at parameter 'n'.");
			}else{
				double n = d;
				// Casting to int rejects fractions such as 2.5, while integral doubles such as 2.0
				// pass.
				if(n != (int) n){
					throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" contains a non-integer value: " + n);
				}else{
					if(l.size() == 0){
						// Output is a null string
						log.debug("*** Function \"nthElement(l, n)\" has received an empty \"l\" string list as input.");
					}else{
						if(n > l.size()){
							// Output is a null string
							log.debug("*** Argument \"n\" in function \"nthElement(l, n)\" is greater than the number of elements in \"l\", i.e., n > count(l). Actual values are: count(l) = " + l.size() + " and n = " + n);
						}else{
							if(n <= 0){
								throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" should contain and integer value greater than zero, but actual values is: " + n);
							}else{
								output = l.get((int)n-1);
							}
						}
					}
				}
			}
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a 'l' list and a 'n' number, this function gets [l,n] element
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double nthElementInNumberList(List<Double> l, Double d) throws WorkflowException{
		
		// Same rules as the string version; check and skip modes return 1.
		Double output = null;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			// Output is a sample number
			output = 1D;
		}else{
			if(d == null){
				log.debug("*** Function 'nthElement(l, n)' has received null at parameter 'n'.");
			}else{
				double n = d;
				if(n != (int) n){
					throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" contains a non-integer value: " + n);
				}else{
					if(l.size() == 0){
						// Output is null
						log.debug("*** Function \"nthElement(l, n)\" has received an empty \"l\" number list as input.");
					}else{
						if(n > l.size()){
							// Output is null
							log.debug("*** Argument \"n\" in function \"nthElement(l, n)\" is greater than the number of elements in \"l\", i.e., n > count(l). Actual values are: count(l) = " + l.size() + " and n = " + n);
						}else{
							if(n <= 0){
								throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" should contain and integer value greater than zero, but actual values is: " + n);
							}else{
								output = l.get((int)n-1);
							}
						}
					}
				}
			}
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a 'l' list and a 'n' number, this function gets [l,n] element
	// | Others   | Returns an empty list when no element is selected.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Issue> nthElementInIssueList(List<Issue> l, Double d) throws WorkflowException{
		// Same rules, but the result is a list of zero or one issue, so the caller stays in list
		// form. Where the other versions return null, this returns an empty list.
		ArrayList<Issue> output = new ArrayList<Issue>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			if(d == null){
				log.debug("*** Function 'nthElement(l, n)' has received null at parameter 'n'.");
			}else{
				double n = d;
				if(n != (int) n){
					throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" contains a non-integer value: " + n);
				}else{
					if(l.size() == 0){
						// Output is an empty list
						log.debug("*** Function \"nthElement(l, n)\" has received an empty \"l\" issue list as input.");
					}else{
						if(n > l.size()){
							// Output is an empty list
							log.debug("*** Argument \"n\" in function \"nthElement(l, n)\" is greater than the number of elements in \"l\", i.e., n > count(l). Actual values are: count(l) = " + l.size() + " and n = " + n);
						}else{
							if(n <= 0){
								throw new WorkflowException("Argument \"n\" in function \"nthElement(l, n)\" should contain and integer value greater than zero, but actual values is: " + n);
							}else{
								output.add(l.get((int)n-1));
							}
						}
					}
				}
			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Returns issue list matching given projects keys. 
	// -------------------------------------------------------------------------------------------------------------+
	public List<Issue> getIssuesFromProjects(String projectsKeysOrNames){
		// Project keys or names are resolved by ParserToolbox; empty in check and skip mode.
		List<Issue> output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ParserToolbox.getIssuesFromProjects(projectsKeysOrNames);
		}else{
			output = new ArrayList<Issue>();
		}
		
		return output;
	}
	
	/**
	 * An empty list gives null; check and skip modes give 1.
	 */
	public Double firstFromNumberList(List<Double> l){
		Double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(l.size() > 0){
				output = l.get(0).doubleValue();
			}else{
				output = null;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	/**
	 * Last element, or null for an empty list; check and skip modes give 1.
	 */
	public Double lastFromNumberList(List<Double> l){
		Double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(l.size() > 0){
				output = l.get(l.size()-1).doubleValue();
			}else{
				output = null;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	/**
	 * First element, or null for an empty list; check and skip modes give "".
	 */
	public String firstFromStringList(List<String> l){
		String output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(l.size() > 0){
				output = l.get(0);
			}else{
				output = null;
			}
		}else{
			output = "";
		}
		
		return output;
	}
	
	/**
	 * Last element, or null for an empty list; check and skip modes give "".
	 */
	public String lastFromStringList(List<String> l){
		String output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(l.size() > 0){
				output = l.get(l.size()-1);
			}else{
				output = null;
			}
		}else{
			output = "";
		}
		
		return output;
	}
	
	/**
	 * An empty list averages to 0 instead of dividing by zero; check and skip modes give 1.
	 * Example: [2, 4, 9] gives 5.
	 */
	public double avg(List<Double> l){
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			int size = l.size();
			if(size > 0){
				output = ParserToolbox.sum(l) / l.size();
			}else{
				output = 0;
			}
		}else{
			output = 1;
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | If some parameter is wrong we throw a WorkflowException
	// -------------------------------------------------------------------------------------------------------------+
	public String substring(String s, Double n, Double m) throws WorkflowException{
		
		// Indices are floored and the end is exclusive: substring("hello", 1.7, 3.2) uses 1 and 3
		// and gives "el". Null indices throw, a null string gives null, and an out-of-range index
		// becomes a WorkflowException carrying the JDK message. Check and skip modes return "".
		String output = "";
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			
		}else{
			if(n == null || m == null){
				throw new WorkflowException("Error in call to 'substring(s, beginIndex, endIndex)' due to one of the arguments is null: beginIndex = " + n + "; endIndex = " + m);
			}else if(s == null){
				output = null;
			}else{
				try{
					// Float index support prevention
					output = s.substring(((Double)Math.floor(n.doubleValue())).intValue(), ((Double)Math.floor(m.doubleValue())).intValue());
				}catch(java.lang.IndexOutOfBoundsException e){
					throw new WorkflowException("Error in call to \"substring(s, beginIndex, endIndex)\" function : " + e.getMessage());
				}
			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | If some parameter is wrong we throw a WorkflowException
	// -------------------------------------------------------------------------------------------------------------+
	public <T> List<T> subList(List<T> l, Double fromIndexParam, Double toIndexParam) throws WorkflowException{
		
		// One-based and inclusive: fromIndex 2 and toIndex 3 on [a, b, c, d] call subList(1, 3)
		// and give [b, c]. Null or fractional bounds, an empty list, toIndex above the size and
		// fromIndex below 1 all throw. The result is a List.subList view backed by l; check and
		// skip modes return l itself.
		List<T> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = l;
		}else{
			if(fromIndexParam == null || toIndexParam == null){
				throw new WorkflowException("Error in call to function 'subList(l, fromIndex, toIndex)' due to one of the arguments is null: fromIndex = " + fromIndexParam + "; toIndex = " + toIndexParam);
			}else{
				double fromIndex = fromIndexParam.doubleValue();
				double toIndex = toIndexParam.doubleValue();

				if(fromIndex != (int) fromIndex){
					throw new WorkflowException("Argument \"fromIndex\" in function \"subList(l, fromIndex, toIndex)\" contains a non-integer value: " + fromIndex);
				}else{
					if(toIndex != (int) toIndex){
						throw new WorkflowException("Argument \"toIndex\" in function \"subList(l, fromIndex, toIndex)\" contains a non-integer value: " + toIndex);
					}else{
						if(l.size() == 0){
							throw new WorkflowException("Function \"subList(l, fromIndex, toIndex)\" has received an empty \"l\" list as input.");
						}else{
							if(toIndex > l.size()){
								throw new WorkflowException("Argument \"toIndex\" in function \"subList(l, fromIndex, toIndex)\" is greater than the number of elements in \"l\", i.e., n > count(l). Actual values are: count(l) = " + l.size() + " and toIndex = " + toIndex);
							}else{
								if(fromIndex < 1){
									throw new WorkflowException("Argument \"fromIndex\" in function \"subList(l, fromIndex, toIndex)\" should contain and integer value greater than zero, but actual values is: " + fromIndex);
								}else{
									output = l.subList(((Double) fromIndex).intValue() - 1, ((Double) toIndex).intValue());
								}
							}
						}
					}
				}
			}
		}
		return output;
	}
	
	// 1-based index, 0 when not found
	public double indexOfString(List<String> l, String s){
		// One-based position of the first equal element, or 0 if absent, in every mode. Example:
		// ["x", "y", "x"] and "x" give 1.
		int output = 0;
		
		if(l.contains(s)){
			output = l.indexOf(s) + 1;
		}
		
		return output;
	}
	
	/**
	 * Same one-based, first-match rule for numbers, compared with Double.equals.
	 */
	public double indexOfNumber(List<Double> l, Double d){
		int output = 0;
		
		if(l.contains(d)){
			output = l.indexOf(d) + 1;
		}
		
		return output;
	}
	
	/**
	 * Matches by exact key rather than by issue equality. The first match wins, and 0 means not
	 * found.
	 */
	public double indexOfIssue(List<Issue> l, String issueKey){
		int output = 0;
		int index=1;
			
		for(Issue i:l){
			if(i.getKey().equals(issueKey)){
				output = index;
				break;
			}else{
				index++;
			}
		}
			
		return output;
	}
	
	/**
	 * Only the first issue of l2 is looked up; an empty l2 gives 0.
	 */
	public double indexOfIssue(List<Issue> l, List<Issue> l2){
		int output = 0;
		
		if(l2.size() > 0){
			output = (int) this.indexOfIssue(l, l2.get(0).getKey());
		}
		
		return output;
	}
	
	/**
	 * The change is tested on the innermost issue, whatever depth the code names, and cascading
	 * codes test the indexed level. Check mode validates the code and checks that the field
	 * supports change detection. Check and skip modes return false.
	 */
	public boolean fieldHasChanged(String tokenImage) throws ParseException, WorkflowException{
		boolean output = false;
		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(tokenImage, this.issuesFloatingDepth);
			ParserObjectChecker.checkForHasChangedInTransitionSupport(tokenImage);
		}else if(!this.skipRestEvaluation){
			GeneralizedField f = new GeneralizedField(ParserToolbox.getFieldId(tokenImage));			
			if(ParserToolbox.isCascadingFieldId(tokenImage)){
				String index = ParserToolbox.getCascadingFieldIndex(tokenImage);
				output = f.hasChangedIndexValueInTransition(this.getIssueForBaseDepth(), Long.valueOf(index).intValue(), this.workflowFeatureMode, this.sesionIssue);
			}else{
				output = f.hasChangedInTransition(this.getIssueForBaseDepth(), this.transientVars);
			}
		}
		
		return output;
	}
	
	/**
	 * Check mode verifies that the field supports this test. Normal mode asks the field whether it
	 * was set on the transition screen, passing no issue.
	 */
	public boolean setInTransitionScreen(String tokenImage) throws ParseException, WorkflowException{
		boolean output = false;
		if(this.onlyCheck){
			ParserObjectChecker.checkFieldCode(tokenImage, this.issuesFloatingDepth);
			ParserObjectChecker.checkForIsSetInTransitionSupport(tokenImage);
		}else if(!this.skipRestEvaluation){
			GeneralizedField f = new GeneralizedField(ParserToolbox.getFieldId(tokenImage));			
			output = f.hasBeenSetInTransition();
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Find replace first occurrence in input string
	// -------------------------------------------------------------------------------------------------------------+
	public String replaceFirst(String original, String regex, String replacement) throws ParseException, WorkflowException{
		// Check and skip modes return the input unchanged. Regex and replacement follow
		// String.replaceFirst, so $ and \ in the replacement act as group references and escapes.
		// Inside this branch both flags are already false, so a bad pattern surfaces as a
		// WorkflowException.
		String output = original;
		
		if(this.onlyCheck || this.skipRestEvaluation){
		}else{
			try {
				output = original.replaceFirst(regex, replacement);
			} catch (PatternSyntaxException e) {
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}
		}

		return output;
	}
	

	// -------------------------------------------------------------------------------------------------------------+
	// | Find replace all occurrences in input string
	// -------------------------------------------------------------------------------------------------------------+
	public String replaceAll(String original, String regex, String replacement) throws ParseException, WorkflowException{
		// Same as replaceFirst, applied to every match.
		String output = original;
		
		if(this.onlyCheck || this.skipRestEvaluation){
		}else{
			
			try {
				output = original.replaceAll(regex, replacement);
			} catch (PatternSyntaxException e) {
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}

		}
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Replaces each regex match with the value of a sub-expression, which receives the match ordinal as an
	// | additional number level and the matched text as an additional string level
	// -------------------------------------------------------------------------------------------------------------+
	public String findModify(String original, String regexp, String replacement, boolean ignoreCase) throws ParseException, WorkflowException{
		// Rebuilds the text one match at a time. Text between matches is copied. Each match is
		// replaced by the replacement sub-expression's string value, evaluated with the one-based
		// match number pushed on the number stack and the matched text on the string stack.
		// Example: "a1b22" with \d+ evaluates the sub-expression for "1" as match 1 and "22" as
		// match 2, giving "a" + r1 + "b" + r2. A null input comes back null.
		String output = original;
		
		if(!this.onlyCheck && !this.skipRestEvaluation && output != null){
			
			// DOTALL lets . match line breaks, and UNICODE_CASE makes the optional
			// case-insensitive flag apply beyond ASCII. The flag values are distinct bits, so +
			// combines them the same way | does.
			int flags = Pattern.DOTALL + Pattern.UNICODE_CASE;
			StringBuilder newOutput = new StringBuilder();
			
			try{
				Pattern p = Pattern.compile(regexp, (ignoreCase) ? flags | Pattern.CASE_INSENSITIVE:flags);
				Matcher m = p.matcher(original);
				int i = 1;
				int regionBeginsAt = 0;
				
				while(m.find()){
					newOutput.append(original.substring(regionBeginsAt, m.start()));
					ArrayList<Double> newNumbersByDepthLevel = new ArrayList<Double>(this.numbersByDepthLevel);
					newNumbersByDepthLevel.add(Double.valueOf(i));
					ArrayList<String> newStringsByDepthLevel = new ArrayList<String>(this.stringsByDepthLevel);
					newStringsByDepthLevel.add(m.group());
					Parser subParser = newSubParser(newNumbersByDepthLevel, newStringsByDepthLevel, this.issuesByDepthLevel, replacement);
					newOutput.append(subParser.getStringValue());
					regionBeginsAt = m.end();
					i++;
				}
				newOutput.append(original.substring(regionBeginsAt, original.length()));
				output = newOutput.toString();
			}catch(PatternSyntaxException e){
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Checks whether the whole input string matches a regex
	// -------------------------------------------------------------------------------------------------------------+
	public boolean matches(String s, String regex) throws ParseException, WorkflowException{
		// Whole-string match, as in String.matches; false in check and skip mode.
		boolean output = false;
		
		if(this.onlyCheck || this.skipRestEvaluation){
			// Do nothing
		}else{
			try {
				output = s.matches(regex);
			} catch (PatternSyntaxException e) {
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}
		}
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Find and replace
	// | Note that pattern flags are: Pattern.DOTALL (dot matches line separators) + Pattern.UNICODE_CASE + Pattern.LITERAL (pattern is taken literally)
	// -------------------------------------------------------------------------------------------------------------+
	public String findAndReplace(String inputString, String pattern, String replacement, boolean ignoreCase, boolean replaceAll) throws ParseException, WorkflowException{
		// LITERAL makes the pattern plain text, so "a.b" matches only those three characters. The
		// replacement still goes through Matcher, where $ and \ are special. Check and skip modes
		// return "" rather than the input.
		String output = "";
		
		if(this.onlyCheck || this.skipRestEvaluation){
			// Do nothing
		}else{
			
			int flags = Pattern.DOTALL + Pattern.UNICODE_CASE + Pattern.LITERAL;
			
			try{
				Pattern p = Pattern.compile(pattern, (ignoreCase) ? flags | Pattern.CASE_INSENSITIVE:flags);
				Matcher m = p.matcher(inputString);

				if(replaceAll){
					output = m.replaceAll(replacement);
				}else{
					output = m.replaceFirst(replacement);
				}
			}catch(PatternSyntaxException e){
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}
		}
	

		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Get released or non released versions
	// -------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> getCertainVersions(int mode){
		// Versions of the session issue's project; mode is passed to ParserToolbox unchanged.
		ArrayList<String> output;
		if(this.onlyCheck || this.skipRestEvaluation){
			output = new ArrayList<String>();
		}else{
			String projectKey = this.sesionIssue.getProjectObject().getKey();
			output = ParserToolbox.getCertainVersions(projectKey, mode);
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Get released or non released versions
	// -------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> getCertainVersions(String projectsIds, int mode){
		// Same selection, for the projects named in projectsIds.
		ArrayList<String> output;
		if(this.onlyCheck || this.skipRestEvaluation){
			output = new ArrayList<String>();
		}else{
			output = ParserToolbox.getCertainVersions(projectsIds, mode);
		}
		
		return output;
	}

	// -------------------------------------------------------------------------------------------------------------+
	// | Get released or non released versions
	// -------------------------------------------------------------------------------------------------------------+
	public String getCertainVersion(int mode){
		// First element of the same list, or "" when there is none.
		String output = "";
		if(!this.onlyCheck && !this.skipRestEvaluation){
			String projectKey = this.sesionIssue.getProjectObject().getKey();
			ArrayList<String> version = ParserToolbox.getCertainVersions(projectKey, mode);
			if(version.size() > 0){
				output = version.get(0);
			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Get released or non released versions
	// -------------------------------------------------------------------------------------------------------------+
	public String getCertainVersion(String projectsIds, int mode){
		// First element for the given projects, or "" when there is none.
		String output = "";
		if(!this.onlyCheck && !this.skipRestEvaluation){
			ArrayList<String> version = ParserToolbox.getCertainVersions(projectsIds, mode);
			if(version.size() > 0){
				output = version.get(0);
			}
		}
		
		return output;
	}


	// -------------------------------------------------------------------------------------------------------------+
	// | Find all regex matches
	// -------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> findByRegexp(String inputString, String pattern, boolean ignoreCase) throws ParseException, WorkflowException{
		// All non-overlapping matches in order, each as the full matched text; empty in check and
		// skip mode.
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.onlyCheck || this.skipRestEvaluation){
			// Do nothing
		}else{

			int flags = Pattern.DOTALL + Pattern.UNICODE_CASE;
			
			try{
			
				Pattern p = Pattern.compile(pattern, (ignoreCase) ? flags | Pattern.CASE_INSENSITIVE:flags);
				Matcher m = p.matcher(inputString);

				while(m.find()){
					output.add(m.group());
				}
			}catch(PatternSyntaxException e){
				if(this.onlyCheck){
					throw new ParseException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}else if (!this.skipRestEvaluation){
					throw new WorkflowException(REGEX_ERROR_MESSAGE_PREFIX + e.getMessage());
				}
			}
		}

		return output;
	}
	
	/**
	 * The search runs with the permissions of the user resolved at construction.
	 */
	public List<Issue> getIssuesFromJQLQuery(String jqlQuery) throws WorkflowException{
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			output = ParserToolbox.getIssuesFromJQLQuery(jqlQuery, this.currentUser);
		}

		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets a collection of issues from jql queries using a given user privileges.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<Issue> getIssuesFromJQLQuery(String jqlQuery, String userName) throws WorkflowException{
		// The search runs as the named user, looked up by name on each call.
		List<Issue> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<Issue>();
		}else{
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
			output = ParserToolbox.getIssuesFromJQLQuery(jqlQuery, user);
		}

		return output;
	}
		
	/**
	 * Bodies of every comment on the innermost issue.
	 */
	public List<String> allComments() throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = allComments(issues);
		}
		
		return output; 
	}
	
	public List<String> allComments(String issueKeys) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			output = allComments(ParserToolbox.parseIssues(issueKeys));
		}

		return output;
	}
	
	
	/**
	 * Bodies in input order, then in the order CommentManager returns each issue's comments.
	 * Inputs are not deduplicated, so a repeated issue repeats its comments.
	 */
	public List<String> allComments(List<Issue> issues) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			CommentManager commentManager = ComponentAccessor.getCommentManager();
			
			output = new ArrayList<String>();
			
			List<Comment> comments;
			for(Issue i:issues){
				comments = commentManager.getComments(i);
				for(Comment c:comments){
					output.add(c.getBody());
				}
			}
		}
		
		return output; 
	}
	
	/**
	 * Authors and editors of the innermost issue's comments.
	 */
	public List<String> allCommenters() throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = allCommenters(issues);
		}
		
		return output; 
	}
	
	public List<String> allCommenters(String issueKeys) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			output = allCommenters(ParserToolbox.parseIssues(issueKeys));
		}

		return output;
	}
	
	
	/**
	 * Each comment adds its author and, separately, its last editor when present, so a comment
	 * edited by its own author adds that name twice. The list is not deduplicated.
	 */
	public List<String> allCommenters(List<Issue> issues) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			CommentManager commentManager = ComponentAccessor.getCommentManager();
			
			output = new ArrayList<String>();
			
			List<Comment> comments;
			ApplicationUser author;
			for(Issue i:issues){
				comments = commentManager.getComments(i);
				for(Comment c:comments){
					author = c.getAuthorApplicationUser();
					if(author != null){
						output.add(author.getName());
					}
					author = c.getUpdateAuthorApplicationUser();
					if(author != null){
						output.add(author.getName());
					}
				}
			}
		}
		
		return output; 
	}
	
	public List<String> allCommentCreators() throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add(this.getIssueForBaseDepth());
			output = allCommentCreators(issues);
		}
		
		return output; 
	}
	
	public List<String> allCommentCreators(String issueKeys) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			output = allCommentCreators(ParserToolbox.parseIssues(issueKeys));
		}

		return output;
	}

	/**
	 * One entry per comment, with "" where there is no author, so the list has exactly as many
	 * entries as the comments read.
	 */
	public List<String> allCommentCreators(List<Issue> issues) throws ParseException, WorkflowException{
		List<String> output;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			CommentManager commentManager = ComponentAccessor.getCommentManager();
			
			output = new ArrayList<String>();
			
			List<Comment> comments;
			ApplicationUser author;
			for(Issue i:issues){
				comments = commentManager.getComments(i);
				for(Comment c:comments){
					author = c.getAuthorApplicationUser();
					if(author != null){
						output.add(author.getName());
					}else{
						output.add("");
					}
				}
			}
		}
		
		return output; 
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Translates datetime milliseconds to a string using a given "yyyy/MM/dd"-like custom format an a language.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String dateToStringCustomFormat(Double dateTime, String format, String language) throws WorkflowException{
		// A null dateTime, or check or skip mode, gives "". The pattern is applied in the JVM
		// default time zone with the locale from UsersHelper.getLocale; a bad or null pattern
		// becomes a WorkflowException.
		String output = "";
		
		if(this.isCheckMode() || this.isSkipEvaluationMode() || dateTime == null){
		}else{
			
			try{
				SimpleDateFormat dateFormat = new SimpleDateFormat(format, UsersHelper.getLocale(language));
				output = dateFormat.format(new Date(dateTime.longValue()));
			}catch(IllegalArgumentException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern \"" + format + "\" is not valid. Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}catch(NullPointerException e){
				String ERROR_MESSAGE_2 = "Custom date-time pattern \"" + format + "\" is not valid. Check up valid patterns at " + URL_DATE_TIME_PATTERNS;
				throw new WorkflowException(ERROR_MESSAGE_2);
			}
			
		}
		
		return output; 
	}
	
	/**
	 * Returns "" in check and skip mode.
	 */
	public String getUserProperty(String property, String userName){
		String output = "";
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			output = UsersHelper.getUserProperty(property, userName);
		}
		
		return output; 
	}
	
	/**
	 * Properties that come back empty are dropped, so the output can be shorter than userNames and
	 * positions do not line up.
	 */
	public ArrayList<String> getUserProperty(String property, List<String> userNames){
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			for(String userName:userNames){
				String propertyValue = UsersHelper.getUserProperty(property, userName);
				if(!propertyValue.equals("")){
					output.add(propertyValue);
				}
			}
		}
		
		return output; 
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets times of execution of a transition on current issue.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Double> timesOfTransitionExecution(String originStatus, String destinationStatus){
		// Executions on the session issue; origin and destination statuses are passed unchanged.
		ArrayList<Double> output = new ArrayList<Double>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			output = ParserToolbox.timesOfTransitionExecution(originStatus, destinationStatus, this.sesionIssue);
		}
		
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets times of execution of a transition on a given issue.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<Double> timesOfTransitionExecution(String originStatus, String destinationStatus, String issueKey){
		// The issue is looked up by its current key.
		ArrayList<Double> output = new ArrayList<Double>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Issue issue = this.issueManager.getIssueByCurrentKey(issueKey);
			output = ParserToolbox.timesOfTransitionExecution(originStatus, destinationStatus, issue);
		}
		
		return output;
	}

	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | List of user names who executed a given transitions. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> usersWhoExecutedTransition(String originStatus, String destinationStatus){
		// Users who ran the transition on the session issue.
		ArrayList<String> output = new ArrayList<String>();

		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			output = ParserToolbox.usersWhoExecutedTransition(originStatus, destinationStatus, this.sesionIssue);
		}

		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | List of user names who executed a given transitions on a given issue. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public ArrayList<String> usersWhoExecutedTransition(String originStatus, String destinationStatus, String issueKey){
		// The issue is looked up by its current key.
		ArrayList<String> output = new ArrayList<String>();

		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Issue issue = this.issueManager.getIssueByCurrentKey(issueKey);
			output = ParserToolbox.usersWhoExecutedTransition(originStatus, destinationStatus, issue);
		}

		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a comma separated list of group names, function returns a list of user names. 
	// |          | Returns an empty list if 'groupNames' is blank. An exception is thrown if no group is found for a non-blank 'groupNames'.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> usersInGroup(String groupNames) throws WorkflowException{
		// User names from all listed groups, deduplicated. If no group resolves, a blank input
		// gives an empty list and any other input throws.
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			ArrayList<Group> groups = ParserToolbox.parseGroups(groupNames);
			
			if(groups.size() > 0){
				for(Group g:groups){
					output.addAll(groupManager.getUserNamesInGroup(g));
				}
			}else if(!groupNames.trim().isEmpty()){
				throw new WorkflowException("Group with name '" + groupNames + "' not found.");	
			}
			
		}
		
		return ParserToolbox.distinctElementsList(output);
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a comma separated sequence of user names, the function return all groups that each user is part of. 
	// |          | Returns an empty list if 'userNames' is blank. An exception is thrown if no user is found for a non-blank 'userNames'.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> groupsUserBelongsTo(String userNames) throws WorkflowException{
		// Group names of all listed users, deduplicated, with users resolved relative to the
		// session issue's project. If no user resolves, a blank input gives an empty list and any
		// other input throws.
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			List<ApplicationUser> users = UsersHelper.extractUsers(userNames, this.sesionIssue.getProjectObject());
			
			if(users.size() > 0){
				for(ApplicationUser u:users){
					output.addAll(groupManager.getGroupNamesForUser(u.getUsername()));
				}
			}else if(!userNames.trim().isEmpty()){
				throw new WorkflowException("User with name '" + userNames + "' not found.");	
			}
			
		}
		
		return ParserToolbox.distinctElementsList(output);
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a project role name, function returns user names in "active" state playing that role in current project. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> usersInProjectRole(String projectRoleName) throws WorkflowException{
		// Uses the session issue's project key.
		List<String> output;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			output = usersInProjectRole(projectRoleName, this.sesionIssue.getProjectObject().getKey());
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given project role names, function returns user names in "active" state playing those roles in a given project. 
	// | Returns an empty list if 'projectRoleNames' is blank. An exception is thrown if no role is found for a non-blank 'projectRoleNames'.
	// | WARNING:	IT CHECKS EVERY USER IN THE INSTANCE FOR EACH ROLE.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> usersInProjectRole(String projectRoleNames, String projectKey) throws WorkflowException{
		// For each role, every user of the instance is tested, so the cost grows with roles ×
		// users. Only active users are kept, and the result is deduplicated because a user can
		// hold several of the listed roles.
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Project project = this.projectManager.getProjectByCurrentKey(projectKey);
			if(project == null){
				throw new WorkflowException("Project with key '" + projectKey + "' not found.");
			}else{

				ArrayList<ProjectRole> projectRoles = ParserToolbox.parseProjectRoles(projectRoleNames);

				if(projectRoles.size() > 0){
					
					Collection<ApplicationUser> allUsers = this.userManager.getAllApplicationUsers();
					
					for(ProjectRole r:projectRoles){
						for(ApplicationUser user:allUsers){
							if(this.projectRoleManager.isUserInProjectRole(user, r, project) && user.isActive()){
									output.add(user.getName());
							}
						}
					}
				}else if(!projectRoleNames.trim().isEmpty()){
					throw new WorkflowException("Project role with name '" + projectRoleNames + "' not found.");
				}

			}
		}
		
		return ParserToolbox.distinctElementsList(output);
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given comma separated sequence of user names, function returns all roles they play in current issue's project. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> roleUserPlays(String userNames) throws WorkflowException{
		// Uses the session issue's project key.
		List<String> output;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = new ArrayList<String>();
		}else{
			output = roleUserPlays(userNames, this.sesionIssue.getProjectObject().getKey());
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given comma separated sequence of user names, function returns all roles they play in a given project. 
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public List<String> roleUserPlays(String userNames, String projectKey) throws WorkflowException{
		// Roles are looked up in the given project, while users are extracted relative to the
		// session issue's project. Each role name is collected once, in first-seen order.
		ArrayList<String> output = new ArrayList<String>();
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Project project = this.projectManager.getProjectByCurrentKey(projectKey);
			if(project == null){
				throw new WorkflowException("Project with key '" + projectKey + "' not found.");
			}else{

				List<ApplicationUser> users = UsersHelper.extractUsers(userNames, this.sesionIssue.getProjectObject());

				if(users.size() > 0){
					
					for(ApplicationUser u:users){
						Collection<ProjectRole> projectRoles = this.projectRoleManager.getProjectRoles(u, project);
						for(ProjectRole p:projectRoles){
							String projectRoleName = p.getName();
							if(!output.contains(projectRoleName)) output.add(projectRoleName);
						}
						
					}
				}else if(!userNames.trim().isEmpty()){
					throw new WorkflowException("User with name '" + userNames + "' not found.");
				}

			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Given a project role name, gets its default user in current issue's project
	// -------------------------------------------------------------------------------------------------------------+
	public String defaultUserForProjectRole(String projectRoleNames) throws WorkflowException{
		// Looks up the default user in the session issue's project; the argument is used as a
		// single role name.
		String output = "";		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			output = defaultUserForProjectRole(projectRoleNames, this.sesionIssue.getProjectObject().getKey());
		}		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Given a project role name, gets its default user in a given project
	// -------------------------------------------------------------------------------------------------------------+
	public String defaultUserForProjectRole(String projectRoleName, String projectKey) throws WorkflowException{
		// An unknown project or role throws; a role with no default user gives "".
		String output = "";		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Project project = this.projectManager.getProjectByCurrentKey(projectKey);
			if(project == null){
				throw new WorkflowException("Project with key '" + projectKey + "' not found.");
			}else{
				ProjectRole projectRole = this.projectRoleManager.getProjectRole(projectRoleName);
				if(projectRole == null){
					throw new WorkflowException("Project role with name '" + projectRoleName + "' not found."); 
				}else{
					ApplicationUser user = UsersHelper.getDefaultUserForProjectRole(projectRole.getName(),project);

					if(user!=null) output = user.getName();
				}
			}
		}		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Given project role names, gets the last assignee playing any of them
	// -------------------------------------------------------------------------------------------------------------+
	public String lastAssigneeInProjectRole(String projectRoleNames) throws WorkflowException{
		// Uses the session issue's key.
		String output = "";		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			output = lastAssigneeInProjectRole(projectRoleNames, this.sesionIssue.getKey());
		}		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Given project role names, gets the last assignee of a given issue playing any of them
	// -------------------------------------------------------------------------------------------------------------+
	public String lastAssigneeInProjectRole(String projectRoleNames, String issueKey) throws WorkflowException{
		// Unlike the list functions, a blank role list is not accepted: an empty parse result
		// always throws.
		String output = "";		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Issue issue = this.issueManager.getIssueByCurrentKey(issueKey);
			
			if(issue == null){
				throw new WorkflowException("Issue with key '" + issueKey + "' not found.");
			}else{
				ArrayList<ProjectRole> projectRoles = ParserToolbox.parseProjectRoles(projectRoleNames);

				if(projectRoles.size() > 0){
					output = UsersHelper.lastAssigneeInAnyProjectRole(issue, projectRoles);
				}else{
					throw new WorkflowException("Project role with name '" + projectRoleNames + "' not found.");
				}
			}
		}		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Given project role names, gets the user playing them with fewer assigned issues
	// -------------------------------------------------------------------------------------------------------------+
	public String leastBusyUserInProjectRole(String projectRoleNames, String projectKey, String subQuery) throws WorkflowException{
		// The sub-query is validated before anything else. A null projectKey selects the session
		// issue's project, and an unknown key throws. If no user is found the result is "".
		String output = "";
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			WorkflowToolbox.checkJQLQuery(subQuery);
			Project project;
			if(projectKey != null){
				project = this.projectManager.getProjectByCurrentKey(projectKey);
			}else{
				project = this.sesionIssue.getProjectObject();
			}	
			
			if(project == null){
				throw new WorkflowException("Project with key '" + projectKey + "' not found.");
			}else{
				ArrayList<ProjectRole> projectRoles = ParserToolbox.parseProjectRoles(projectRoleNames);

				if(projectRoles.size() > 0){
					ApplicationUser user = UsersHelper.getUserInRoleWithFewerAssignedIssues(projectRoles, project, this.sesionIssue, subQuery, this.currentUser);
					
					if(user != null) output = user.getName();
				}else{
					throw new WorkflowException("Project role with name '" + projectRoleNames + "' not found.");
				}
			}
		}
		
		return output;
	}
	
	// -------------------------------------------------------------------------------------------------------------+
	// | Return length of string
	// -------------------------------------------------------------------------------------------------------------+
	public double stringLength(String s){
		// Runs in every mode; null has length 0.
		double output = 0;
		if(s != null){
			output = s.length();
		}
		return output;
	}
	
	
	// ----------------------------------------------------------------------------+
	// | MATH LIBRARY FUNCTIONS
	// ----------------------------------------------------------------------------+

	public Double mathRound(Double x) throws WorkflowException {
		// Math.round rounds half up toward positive infinity, so 2.5 gives 3 and −2.5 gives −2.
		// The unary functions that follow share the same shape: null in gives null out, and check
		// and skip modes give 1.
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.round(x.doubleValue());
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathFloor(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.floor(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathCeil(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.ceil(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathAbs(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.abs(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	public Double mathSqrt(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.sqrt(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	/**
	 * The binary functions throw on a null argument instead of returning null; check and skip
	 * modes return 1.
	 */
	public double mathMax(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at 'x' argument when calling function 'max(x, y)'.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at 'y' argument when calling function 'max(x, y)'.");
			}else{
				output = Math.max(x, y);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public double mathMin(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at 'x' argument when calling function 'min(x, y)'.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at 'y' argument when calling function 'min(x, y)'.");
			}else{
				output = Math.min(x, y);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public double mathPow(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at 'x' argument when calling function 'pow(x, y)'.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at 'y' argument when calling function 'pow(x, y)'.");
			}else{
				output = Math.pow(x, y);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	// Math.IEEEremainder(), exposed as function 'remainder(x, y)'
	public double mathIEEEremainder(Double x, Double y) throws WorkflowException {
		// The IEEE remainder rounds the quotient to the nearest integer: remainder(7, 4) is 7 − 2
		// × 4 = −1, whereas modulus(7, 4) is 3.
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at 'x' argument when calling function 'remainder(x, y)'.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at 'y' argument when calling function 'remainder(x, y)'.");
			}else{
				output = Math.IEEEremainder(x, y);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	// Same as % operator in JAVA
	public double mathModulus(Double x, Double y) throws WorkflowException {
		// The sign follows the dividend: modulus(−7, 3) is −1 and modulus(7, −3) is 1.
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at 'x' argument when calling function 'modulus(x, y)'.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at 'y' argument when calling function 'modulus(x, y)'.");
			}else{
				output = x % y;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	/**
	 * Natural logarithm: log of 0 gives −Infinity and log of a negative number gives NaN, as
	 * Math.log defines.
	 */
	public Double mathLog(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = (double) Math.log(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	public Double mathLog10(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.log10(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	public Double mathCbrt(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.cbrt(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	public Double mathSin(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.sin(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathCos(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.cos(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathTan(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.tan(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}

	public Double mathSinh(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.sinh(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathCosh(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.cosh(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathTanh(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.tanh(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathAsin(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.asin(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathAcos(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.acos(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathAtan(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.atan(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathToDegrees(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.toDegrees(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public Double mathToRadians(Double x) throws WorkflowException {
		Double output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x != null){
				output = Math.toRadians(x);
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	// ----------------------------------------------------------------------------+
	// | ARITHMETIC FUNCTIONS
	// ----------------------------------------------------------------------------+
	
	public double arithPlus(Double x, Double y) throws WorkflowException {
		// The arithmetic operators reject null operands with an exception naming the side; check
		// and skip modes return 1.
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at left hand side operand in arithmetic sum operation.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at right hand side operand in arithmetic sum operation.");
			}else{
				output = x + y;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public double arithMinus(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at left hand side operand in arithmetic subtraction operation.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at right hand side operand in arithmetic subtraction operation.");
			}else{
				output = x - y;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	public double arithTimes(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at left hand side operand in arithmetic multiplication operation.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at right hand side operand in arithmetic multiplication operation.");
			}else{
				output = x * y;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	/**
	 * Division by zero is reported as an error instead of producing Infinity or NaN.
	 */
	public double arithDividedBy(Double x, Double y) throws WorkflowException {
		double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(x == null){
				throw new WorkflowException("Error: null value at left hand side operand (dividend) in arithmetic division operation.");
			}else if(y == null){
				throw new WorkflowException("Error: null value at right hand side operand (divisor) in arithmetic division operation.");
			}else if(y.doubleValue() == 0){
				throw new WorkflowException("Error: trying divide by zero in arithmetic operation.");
			}else{
				output = x / y;
			}
		}else{
			output = 1D;
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What 	  | getMatchingValue function
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public <T> String getMatchingStringValue(T k, List<T> keys, List<String> values) throws WorkflowException {
		// keys and values are matched by position, and values must have at least as many elements
		// as keys. Check and skip modes return a sample string.
		String output = "STRING_SAMPLE";			
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			if (keys == null) throw new WorkflowException("Error: received null at second argument ('keys'), instead of a string list, as was expected.");
			if (values == null) throw new WorkflowException("Error: received null at third argument ('values'), instead of a string list, as was expected.");
			if (keys.size() > values.size()) throw new WorkflowException("Error: third argument ('values') should contain at least as many elements as second argument ('keys').");
			output = ParserToolbox.getMatchingValue(k, keys, values);
		}		
		return output;
	}
	
	/**
	 * Number counterpart, with sample 1 in check and skip mode.
	 */
	public <T> Double getMatchingNumberValue(T k, List<T> keys, List<Double> values) throws WorkflowException {
		Double output = 1D;			
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			if (keys == null) throw new WorkflowException("Error: received null at second argument ('keys'), instead of a string list, as was expected.");
			if (values == null) throw new WorkflowException("Error: received null at third argument ('values'), instead of a string list, as was expected.");
			if (keys.size() > values.size()) throw new WorkflowException("Error: third argument ('values') should contain at least as many elements as second argument ('keys').");
			output = ParserToolbox.getMatchingValue(k, keys, values);
		}		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | number to ascii
	// | Others   | Returns null when the number is not an integer in ASCII table range
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String getAscii(Double n) {
		// Only whole numbers from 0 to 255 convert: 65 gives "A", while 65.5 and 300 give null.
		// The number is cast to char, so 128 to 255 become the matching Latin-1 characters. Check
		// and skip modes return a space.
		String output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = " ";
		}else{
			// If is not an integer or is not in ASCII table range
			if(n%1 != 0 || !(0 <= n && n <= 255)){
				// Do nothing
			}else{
				output = "" + (char) n.intValue();
			}
		}
		return output;
	}
	
	/**
	 * Check and skip modes return the fixed sample 50.
	 */
	public Double stringSimilarity(String s1, String s2){
		Double output;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = StringToolbox.stringSimilarityAfterNormalization(s1, s2);
		}else{
			output = 50D;
		}
		
		return output;
	}
	
	// ----------------------------------------------------------------------------+
	// | Wiki to HTML transformation
	// ----------------------------------------------------------------------------+
	public String wikiToHTML(String s){
		// Renders wiki markup with the renderer registered as "atlassian-wiki-renderer", in the
		// session issue's render context; null in check and skip mode.
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = ComponentAccessor.getRendererManager().getRenderedContent("atlassian-wiki-renderer", s, this.sesionIssue.getIssueRenderContext());
		}
		
		return output;
	}

	// ----------------------------------------------------------------------------+
	// | HTML escape
	// ----------------------------------------------------------------------------+
	public String escapeHTML(String s){
		// Escapes HTML 4 entities: for example, "<b>" becomes "&lt;b&gt;".
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = StringEscapeUtils.escapeHtml4(s);
		}else{
			output = "HTML";
		}
		
		return output;
	}
	
	// ----------------------------------------------------------------------------+
	// | HTML unescape
	// ----------------------------------------------------------------------------+
	public String unescapeHTML(String s){
		// Turns HTML 4 entities back into characters: "&lt;b&gt;" becomes "<b>".
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			output = StringEscapeUtils.unescapeHtml4(s);
		}else{
			output = "NOHTML";
		}
		
		return output;
	}
	
	// ----------------------------------------------------------------------------+
	// | DURATION FORMAT
	// ----------------------------------------------------------------------------+
	public String formatDuration(Double t){
		// Milliseconds are truncated to whole seconds before formatting, so 90,061,000 ms becomes
		// 90,061 seconds. The result uses the current user's locale with 24-hour days and 7-day
		// weeks, and null input gives null.
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(t != null){
				output = this.durationFormatter.format(t.longValue()/1000, UsersHelper.getCurrentUsersLocale());
			}
		}else{
			output = "DURATION";
		}
		
		return output;
	}
	
	/**
	 * Short form of the same formatter, with the same seconds truncation.
	 */
	public String shortFormatDuration(Double t){
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(t != null){
				output = this.durationFormatter.shortFormat(t.longValue()/1000, UsersHelper.getCurrentUsersLocale());
			}
		}else{
			output = "SHORT_DURATION";
		}
		
		return output;
	}
	
	/**
	 * The duration first passes through WorkflowToolbox.adjustForWorkTime and is then formatted as
	 * in formatDuration.
	 */
	public String formatWorkDuration(Double t){
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(t != null){
				output = this.durationFormatter.format(WorkflowToolbox.adjustForWorkTime(t).longValue()/1000, UsersHelper.getCurrentUsersLocale());
			}
		}else{
			output = "DURATION";
		}
		
		return output;
	}
	
	/**
	 * Short form of the work-time adjusted duration.
	 */
	public String shortFormatWorkDuration(Double t){
		String output = null;
		
		if(!this.isCheckMode() && !this.isSkipEvaluationMode()){
			if(t != null){
				output = this.durationFormatter.shortFormat(WorkflowToolbox.adjustForWorkTime(t).longValue()/1000, UsersHelper.getCurrentUsersLocale());
			}
		}else{
			output = "SHORT_DURATION";
		}
		
		return output;
	}

	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets next active user name in a group, keeping a separate rotation for each group name plus queue name (circular assignment)
	// | Others	  | Last returned user is stored in plugin settings; returns null when no active user is found
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String nextUserInGroup(String groupName, String queueName) throws WorkflowException {
		// Round-robin over the group's members, with one rotation per group and queue name, stored
		// in plugin settings under "nextUserInGroup:<group>:<queue>". The next active member after
		// the last one handed out is chosen. The scan wraps to the first active member when none
		// follows, when the stored name is missing, or on the first request. Example: with members
		// u1, u2, u3 and u2 inactive, u1 is followed by u3 and u3 by u1.
		String output = "";

		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			
			output = null;
			
			// An unknown group throws; an existing group with no members returns null and stores
			// nothing.
			if(this.groupManager.getGroup(groupName) == null){
				throw new WorkflowException("ERROR: Group with name '" + groupName + "' doesn't exist in current JIRA instance.");
			}else{
				
				String userName;
				Collection<String> usersNames = this.groupManager.getUserNamesInGroup(groupName);
				
				if(usersNames == null || usersNames.isEmpty()){
					// Nothing to rotate over
				}else{
					
					String key = "nextUserInGroup:" + groupName + ":" + queueName;
					String lastUserNameInQueue = PluginSettingsHelper.getString(key);
					
					// The very first request
					if(lastUserNameInQueue == null || lastUserNameInQueue.isEmpty()){
						
					}else{
						
						boolean found = false;
						
						// Scans in the collection's iteration order; once the stored name is
						// passed, the first active name after it wins. If the stored name is no
						// longer in the group, found never becomes true and the wrap-around below
						// applies.
						for(Iterator<String> iterator = usersNames.iterator(); iterator.hasNext(); ){
							userName = iterator.next();
							
							if(userName.equals(lastUserNameInQueue)){
								found = true;
								continue;
							}
							
							if(found && UsersHelper.isActive(userName)){
								output = userName;
								break;
							}
						}
					}
					
						// Restarting rotation from the first active user
						if(output == null){
							// Wrap-around or first request: the first active member in iteration
							// order. No active member leaves null.
							for(String u:usersNames){
								if(UsersHelper.isActive(u)){
									output = u;
									break;
								}
							}
						}
						
					// The choice is saved only when a user was found, so the next call continues
					// after this user.
					if(output != null) PluginSettingsHelper.save(key, output);
				}
			}
		}
		
		return output;
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the leader of a given component of current JIRA project
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String leaderOfComponent(String componentName){
		// Uses the session issue's project; null in check and skip mode.
		String output = null;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){

		}else{
			output = ParserToolbox.leaderOfComponent(componentName, this.sesionIssue.getProjectObject());
		}
		
		return output;
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets the leader of a given component of a given project
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String leaderOfComponent(String componentName, String project_key){
		// A null project key gives null with a debug log; the key is matched ignoring case.
		String output = null;

		if(this.isCheckMode() || this.isSkipEvaluationMode()){

		}else{
			if(project_key == null){
				log.debug("*** Parameter 'project_key' is null when calling function 'componentLeader()'");
			}else{
				output = ParserToolbox.leaderOfComponent(componentName, this.projectManager.getProjectByCurrentKeyIgnoreCase(project_key));
			}
		}
		
		return output;
	}
	
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Checks if a given timestamp is in the scope of a given schedule.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public boolean isInSchedule(Double d, String scheduleName, String additionalTerms, String timeZoneName) throws ParseException{
		// The schedule and zone are resolved first, and an unknown name is a ParseException even
		// at evaluation time. The instant is truncated to long milliseconds. Check and skip modes
		// return false.
		boolean output = false;

		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			Schedule schedule = getSchedule(scheduleName, additionalTerms);
			TimeZone timeZone = getTimeZone(timeZoneName);
			output = schedule.isInScope(d.longValue(), timeZone);	
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given two time stamps and a schedule, the function returns the time elapsed between both dates in milliseconds taking into account only the schedule periods.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double datesDifference(Double left, Double right, String scheduleName, String additionalTerms, String timeZoneName) throws ParseException{
		// The schedule and zone are validated before the null checks, so a bad name fails even
		// when the dates are null. A null date gives null with a debug log.
		Double output = null;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			
			Schedule schedule = getSchedule(scheduleName, additionalTerms);
			TimeZone timeZone = getTimeZone(timeZoneName);
			
			if(left == null){
				log.debug("*** Null first argument in function 'datesDifference()'");
			}else if(right == null){
				log.debug("*** Null second argument in function 'datesDifference()'");
			}else{
				output = Double.valueOf(schedule.dateDifference(left.longValue(), right.longValue(), timeZone));
			}
		}
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Adds a time offset to a timestamp using a given schedule.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double addTimeToDate(Double base, Double offset, String scheduleName, String additionalTerms, String timeZoneName) throws ParseException, WorkflowException{
		// Same validation order. base and offset are truncated to long milliseconds, and a null
		// argument gives null.
		Double output = null;
		
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			
			Schedule schedule = getSchedule(scheduleName, additionalTerms);
			TimeZone timeZone = getTimeZone(timeZoneName);
			
			if(base == null){
				log.debug("*** Null first argument in function 'addTime()'");
			}else if(offset == null){
				log.debug("*** Null second argument in function 'addTime()'");
			}else{
				output = Double.valueOf(schedule.addTimeToDate(base.longValue(), offset.longValue(), timeZone));
			}
		}
		
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Given a time snapshot and a schedule, the function advances time till next time in schedule.
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double nextTime(Double time, String scheduleName, String additionalTerms, String timeZoneName) throws ParseException, WorkflowException{
		// A null time is returned as null. Check and skip modes return the input unchanged.
		Double output = time;
	
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
		}else{
			
			Schedule schedule = getSchedule(scheduleName, additionalTerms);
			TimeZone timeZone = getTimeZone(timeZoneName);
			
			if(time == null){
				log.debug("*** Null first argument in function 'advanceUptoSchedule()'");
			}else{
				output = Double.valueOf(schedule.nextTime(time.longValue(), timeZone));
			}
		}
		
		return output;
	}

	/**
	 * Selectors for the dateType argument of getVersionDates.
	 */
	public final int RELEASE_DATE = 1;
	public final int START_DATE = 2;

	// -------------------------------------------------------------------------------------------------------------+
	// | Gets release or start dates of versions
	// | versions and projectKeys are comma separated strings
	// -------------------------------------------------------------------------------------------------------------+
	public ArrayList<Double> getVersionDates(String versions, String projectKeys, int dateType){
		// For each project and each trimmed version name, the version is looked up by project id
		// and name. Missing versions, missing dates and an unknown dateType add nothing. Dates
		// come out in project order, then name order. A null projectKeys uses the session issue's
		// project.
		ArrayList<Double> output = new ArrayList<Double>();

		if(this.isCheckMode() || this.isSkipEvaluationMode()){

		}else{

			ArrayList<Project> projects;
			if(projectKeys != null){
				projects = ParserToolbox.parseProjects(projectKeys);
			}else{
				projects = new ArrayList<Project>();
				projects.add(this.sesionIssue.getProjectObject());
			}
			ArrayList<String> versionNames = StringToolbox.getTokens(versions, ",");

			for(Project p:projects){
				for(String v:versionNames){
					Version version = ComponentAccessor.getVersionManager().getVersion(p.getId(), v.trim());
					if(version != null){
						Date date = null;
						if(dateType == this.RELEASE_DATE){
							date = version.getReleaseDate();
						}else if(dateType == this.START_DATE){
							date = version.getStartDate();
						}
						if(date != null){
							output.add(new Double(date.getTime()));
						}
					}
				}
			}
		}
		return output;
	}

	/**
	 * Unknown schedules are a ParseException in every mode.
	 */
	private Schedule getSchedule(String name, String additionalTerms) throws ParseException{
		Schedule output = ScheduleToolbox.getSchedule(name, additionalTerms);
		if(output == null) throw new ParseException("Invalid scheduke name: '" + name + "'.");
		return output;
	}
	
	/**
	 * The zone name is resolved in the session issue's context; null means the name is unknown.
	 */
	private TimeZone getTimeZone(String name) throws ParseException{
		TimeZone output = WorkflowToolbox.getTimeZone(name, this.sesionIssue);
		if(output == null) throw new ParseException("Invalid timezone name: '" + name + "'."); 
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets comma separated issue ids from issue keys
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String getIssueIDFromKey(String issueKey){
		// Builds a comma-and-space list of ids, skipping null entries. i counts only appended ids,
		// so no separator comes first. Example: [A-1, null, A-2] with ids 101 and 102 gives "101,
		// 102". If nothing resolves the result stays null. Check and skip modes return a sample
		// id.
		String output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = "10000"; 
		}else{
			ArrayList<Issue> issues = ParserToolbox.parseIssues(issueKey);
			int i = 0;
			for(Issue issue:issues){
				if(i>0 && issue != null){
					output += ", ";
				}else if (issue != null){
					output = "";
				}
				if (issue!= null){
					output += issue.getId().toString();
					i++;
				}
			}
		}
		return output;
	}
	
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | Gets comma separated issue keys from issue ids
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public String getIssueKeyFromID(String issueID){
		// Mirror of getIssueIDFromKey: issues are resolved from the id list, keys joined the same
		// way, and the result is null when none resolve.
		String output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = "EXAMPLE-10"; 
		}else{
			ArrayList<Issue> issues = ParserToolbox.parseIssues(issueID);
			int i = 0;
			for(Issue issue:issues){
				if(i>0 && issue != null){
					output += ", ";
				}else if (issue != null){
					output = "";
				}
				if (issue!= null){
					output += issue.getKey();
					i++;	
				}
			}
		}
		return output;
	}


	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	// | What	  | TIME LOGGED AT ISSUE TASKS
	// +-----------------------------------------------------------------------------------------------------------------------------------------+
	public Double getTimeLogged(List<Issue> issues, String userNames, Double timeIni, Double timeEnd){
		// Sums logged time over the issues, counting an issue each time it appears. A null
		// userNames means no user filter; otherwise users are extracted relative to the session
		// issue's project. timeIni and timeEnd are passed through, and the current user is handed
		// on for the lookup. Check and skip modes return 1.
		Double output = null;
		if(this.isCheckMode() || this.isSkipEvaluationMode()){
			output = 1D; 
		}else{

			// A null userNames means no filter by user
			List<ApplicationUser> users = null;
			if(userNames != null) users = UsersHelper.extractUsers(userNames, this.sesionIssue.getProjectObject());

			output = 0D;
			for(Issue i:issues){
				output += ParserToolbox.getTimeLogged(i, users, timeIni, timeEnd, this.currentUser);
			}
		}
		return output;
	}
	
}
