/*
 * Provides the shared base for Jira workflow post-functions that copy field values between the
 * transition's issue and other issues. initialize must run first: it stores the session issue,
 * arguments, property set and transient variables in inherited fields that every later method
 * reads, applies license, ephemeral-value and attachment preparation, and returns the result of
 * the optional boolean condition. Assignments (target field plus a field or expression source) are
 * built either from single arguments or from multi-line "fieldsToBeSetData" rows. Reading
 * aggregates a source over many issues into the current issue's target, while writing evaluates a
 * source once and stores it in another issue, queueing that issue for reindex.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comparator.PriorityObjectComparator;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the concrete post-function and call the protected helpers after initialize has
 * filled the shared fields.
 */
public abstract class AbstractPostfunction extends JWTAbstractWorkflowFeature{

	public AbstractPostfunction(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
	
    private static Logger log = Logger.getLogger(AbstractPostfunction.class);    
    
    /**
     * Feature codes for getSourceValue: READ takes field values from the issue being read, WRITE
     * takes them from the transition's issue.
     */
    private static final int READ_REMOTE_ISSUE = 1;
    private static final int WRITE_REMOTE_ISSUE = 2;    
    
    /**
     * Fields are assigned before any helper runs because the license, ephemeral-store and
     * attachment steps and evaluateConditionOnPostfunction all rely on them; a false return means
     * the condition did not hold.
     */
    @SuppressWarnings({"unchecked"})
	public boolean initialize(Map<String, Object> transientVars, Map args, PropertySet ps) throws WorkflowException{
		    	
    	boolean output = true;
    	
    	/* 1. Gets the session issue, postfunction arguments, property set and transient variables. */
    	
    	sesionIssue = (MutableIssue)transientVars.get("issue");
    	this.args = args;
    	this.ps = ps;
    	this.transientVars = transientVars;

        /* 2. Checks plugin license status. */
       
        LTool.licenseControl(sesionIssue, licenseManager);
        
        /* 3. Checks if there is any modified/dismissed value in original modal dialog. */
        
        EphemeralStoreAccesor.getModifiedValues(sesionIssue, transientVars);
        
    	/* 4. Gets attachments that have been added in the original Workflow modal dialog. */
    	
    	AttachmentsHelper.getTemporaryGeneralizedAttachments(sesionIssue, 3, sesionIssue, transientVars);
    	
    	/* 5. 'condition on postfunction' argument is evaluated. */
    	
    	output = evaluateConditionOnPostfunction(transientVars, args);
    	
    	return output;
	}
    
	/* B. Common methods. */

	protected boolean getEnableEmailNotification(){    	
        // A missing argument or any value other than the exact string "true" disables
        // notification.
        String enableEmailNotification = (String)args.get("enableEmailNotification");        
        return enableEmailNotification != null && enableEmailNotification.equals("true");
    }

	/**
	 * Returns true when the target may be written: either dontOverwrite is off, or the target's
	 * current string value on the session issue is empty.
	 */
	protected boolean evaluateDontOverwrite(GeneralizedField targetGeneralizedField){
    	return !getDontOverwrite() || targetGeneralizedField.getStringValue(sesionIssue, 3, sesionIssue, transientVars).isEmpty();
    }

	/**
	 * Aggregates the assignment's source over either a JQL query result (when query is non-null)
	 * or the given list, then writes the result into currentIssue's target; returns true only if a
	 * value was written.
	 */
	@SuppressWarnings("deprecation")	
	protected boolean readListOfIssuesAndWriteField(Issue currentIssue, List<Issue> issuesToBeRead, Assignment assignment, 
			ApplicationUser actingUser, Map<String, Object> transientVars, SearchService searchService, Query query)		
					throws WorkflowException, SearchException{ 
		
		Object currentValue = null; 
        int cardinality = 0;
        boolean success = false;
        
		GeneralizedField sourceField = assignment.getSource();
    	GeneralizedField targetField = assignment.getTarget();
    	// A missing source type is treated as a plain field source.
    	String sourceType = assignment.getSourceValueType() == null ? "field" : assignment.getSourceValueType();
		
    	String mathOperation = assignment.getMathOperation();
    	// Default aggregation is "sum" for number fields and "none" for everything else, so
    	// strings are concatenated unless told otherwise.
    	if (mathOperation == null) {
            if (sourceField != null && sourceField.getType() == GeneralizedFieldManager.TYPE_Number){
            	mathOperation = "sum";
            }
            else{
            	mathOperation = "none";
            }
        }
    	
    	// Seeding 0.0 means a sum or average over no readable values still writes 0 to the target;
    	// the first counted value replaces the seed.
    	if ((sourceType.equals("mathTimeExpression") || (sourceField != null && sourceField.getType() == GeneralizedFieldManager.TYPE_Number)) && 
                (mathOperation.equals("sum") || mathOperation.equals("avg"))){
        	currentValue = new Double(0);
        }
    	
    	SearchResults results = null;
    	List<Issue> issuesInPage = null;
        
		// i counts issues already processed across pages and is compared with totalIssues to stop
		// the loop.
		int i=0; /* 0-based index in linked issue list. */
    	int totalIssues;
        if (query != null){
        	// Only the first page of up to 1000 results is fetched here; later pages are requested
        	// at the bottom of the loop.
        	results = JIRACompatibilityHelper.search(searchService, actingUser, query, new PagerFilter(1000));
			totalIssues = results.getTotal();
			/* List of issues are read in slices of 1000. */
		}
	    else{
	    	totalIssues = issuesToBeRead.size();
	    	// With an explicit list there is a single "page", so after one pass i equals
	    	// totalIssues and the loop ends.
	    	issuesInPage = issuesToBeRead;
	    }
        
		while (true){
			
			if (results != null){
				issuesInPage = results.getIssues();
	    	}
		    		    	        
	        for (Issue issueToBeRead : issuesInPage){
	        	
				// Field sources are read from issueToBeRead; expression sources are parsed with
				// both currentIssue and issueToBeRead available.
				Object sourceValue = getSourceValue(assignment, currentIssue, issueToBeRead, transientVars, READ_REMOTE_ISSUE);
	        	
	        	if (sourceValue != null){
	        		
	                if (sourceType.equals("mathTimeExpression") || (sourceField != null && sourceField.getType() == GeneralizedFieldManager.TYPE_Number)){
	                	try{
	                		Double linkedValue;
	                		if (sourceType.equals("mathTimeExpression")){
	                			linkedValue = (Double)sourceValue;
	                		}
	                		else{
	                			// Number fields are re-read as their string value and parsed, so a
	                			// non-numeric value throws NumberFormatException.
	                			linkedValue = new Double(sourceField.getStringValue(issueToBeRead, 3, currentIssue, transientVars));
	                		}
		                	if (cardinality == 0){	
		                		currentValue = linkedValue.doubleValue();
		                	}
		                	else if (mathOperation.equals("sum") || mathOperation.equals("avg")){
		                		currentValue = linkedValue + (Double)currentValue;
		                	}
		                	else if (mathOperation.equals("max")){
		                		currentValue = Math.max(linkedValue.doubleValue(), (Double)currentValue);
		                	}
		                	else if (mathOperation.equals("min")){
		                		currentValue = Math.min(linkedValue.doubleValue(), (Double)currentValue);
		                	}
	                	}
	                	catch(NumberFormatException e){
	                		// Cancels the cardinality++ below so unparseable values are not
	                		// counted: values "4", "x", "8" with avg give 12 / 2 = 6.
	                		cardinality--;
	                	}
	                }
	                else if (sourceField != null && (sourceField.getType() == GeneralizedFieldManager.TYPE_Date || 
	                		sourceField.getType() == GeneralizedFieldManager.TYPE_DateTime) && (mathOperation.equals("min") || mathOperation.equals("max"))){
	        			// Dates and date-times keep the earliest (min) or latest (max) timestamp
	        			// by comparing epoch milliseconds.
	        			Timestamp linkedValue = (Timestamp)sourceValue;
	        			if (cardinality == 0){                			
	        				currentValue = linkedValue;
	        			}
	        			else {
	        				Timestamp t = (Timestamp)currentValue;
	        				if ((t.getTime() > linkedValue.getTime() && mathOperation.equals("min")) || 
	        						(t.getTime() < linkedValue.getTime() && mathOperation.equals("max"))){
	        					currentValue = linkedValue;
	        				}
	        			}
	        		}
	        		else if (sourceField != null && sourceField.getType() == GeneralizedFieldManager.TYPE_Priority && (mathOperation.equals("min") || mathOperation.equals("max"))){
	        			Priority linkedValue = (Priority)sourceValue;
	        			if (cardinality == 0){                			
	        				currentValue = linkedValue;
	        			}
	        			else {
	        				Priority p = (Priority)currentValue;
	        				// Priorities are ranked with Jira's priority comparator; a negative
	        				// comparison keeps the new value for min, a positive one for max.
	        				Comparator<Priority> comparator = PriorityObjectComparator.PRIORITY_OBJECT_COMPARATOR;
	        				
	        				if ((comparator.compare(linkedValue, p) < 0 && mathOperation.equals("min")) || 
	        						(comparator.compare(linkedValue, p) > 0 && mathOperation.equals("max"))){
	        					currentValue = linkedValue;
	        				}
	        			}
	        		}
	        		else if (targetField.getType() == GeneralizedFieldManager.TYPE_Attachments && sourceField != null &&
							(sourceField.getType() == GeneralizedFieldManager.TYPE_Attachments
		                		|| sourceField.getIdAsLong().longValue() == 72L
		                		|| sourceField.getIdAsLong().longValue() == 84L)){
	        			// For attachment targets the issue keys of the source issues are
	        			// collected, space-separated, for example "AB-1 AB-2".
	        			String toBeAppended = issueToBeRead.getKey();				
	        			if (currentValue == null) {
	        				currentValue = toBeAppended;
	        			}
	        			else {
	        				currentValue = (String)currentValue + " " + toBeAppended;
	        			}            			
	        		}
		            else{            			
	        			// All remaining cases concatenate text with ", ", so values "a" and "b"
	        			// become "a, b".
	        			String toBeAppended;
	            		if (sourceType.equals("field")){
	            			toBeAppended = sourceField.getStringValue(issueToBeRead, 3, currentIssue, transientVars);
	            		}
	            		else{
		        			toBeAppended = sourceValue.toString();
	            		}
	        			if (currentValue == null) {
	        				currentValue = toBeAppended;
	        			}
	        			else {
	        				currentValue = (String)currentValue + ", " + toBeAppended;
	        			}            			
	        		}            		
	                cardinality++;                
	        	}
	        }// Loop through issues in the page.
			
			// Advances by the page size; once the running count reaches the reported total no
			// further search is issued.
			i+=issuesInPage.size();
	    	if (i >= totalIssues){
	    		/* No more issues to read. */
	    		break;
	    	}
			
	    	// Requests the next slice of 1000 starting where the previous page ended.
	    	results = JIRACompatibilityHelper.search(searchService, actingUser, query, new PagerFilter(results.getNextStart(), 1000));
		}//while (true)
    	
        // Non-numeric aggregations with no readable values leave currentValue null, so the target
        // is untouched and false is returned.
        if (currentValue != null){
        	if ((sourceType.equals("mathTimeExpression") || (sourceField != null && sourceField.getType() == GeneralizedFieldManager.TYPE_Number))
        			&& mathOperation.equals("avg") && cardinality > 0) {
            	// Average divides the accumulated sum by the number of counted values: 3, 4 and 5
            	// give 12 / 3 = 4.
            	currentValue = (Double)currentValue/cardinality;
            }
    		targetField.setValue(currentIssue, currentValue, currentIssue, actingUser, 3, transientVars);
    		success = true;
    	}
        return success;
	}

	/**
	 * Evaluates the assignment's source once in the context of currentIssue and stores it in
	 * issueToBeWritten's target field.
	 */
	protected void writeRemoteIssue(Issue issueToBeWritten, Issue currentIssue, 
			Assignment assignment, ApplicationUser actingUser, boolean enableEmailNotification, Map<String, Object> transientVars)
					throws WorkflowException{
		
			/* One assignment to be executed in issue 'issueToBeWritten'. */
			
			MutableIssue mutableIssue;
			// Reusing the transition's own MutableIssue keeps the change on the object the
			// workflow is already updating instead of a separately loaded copy.
			if (issueToBeWritten.equals(currentIssue)){
				/* Workflow execution issue. */
				mutableIssue = (MutableIssue)currentIssue;
			}
			else{
				/* Remote issue. */
				mutableIssue = ComponentAccessor.getIssueManager().getIssueObject(issueToBeWritten.getId());
			}
	    	
	    	// WRITE mode reads field sources from currentIssue, while expression sources can still
	    	// refer to the issue being written.
	    	Object valueToBeWritten = getSourceValue(assignment, currentIssue, issueToBeWritten, transientVars, WRITE_REMOTE_ISSUE);
	    	
			GeneralizedField targetField = assignment.getTarget();
	    	targetField.setValue(currentIssue, valueToBeWritten, mutableIssue, actingUser, 
	    			3, enableEmailNotification, transientVars);
	        log.debug("*** FIELD " + targetField.getName() + " IN ISSUE " + 
	        		issueToBeWritten.getKey() + " HAS BEEN WRITTEN WITH VALUE '" + valueToBeWritten + "' BY '" + actingUser + "' USER.");
	        
	        // The modified issue is queued for reindexing rather than reindexed immediately.
	        DelayedReindexerManager.addIssueToReindex(mutableIssue);
	}

	/**
	 * Returns null when a single-argument target field does not exist or dontOverwrite blocks it;
	 * callers must handle that null.
	 */
	@SuppressWarnings({ "unchecked" })
	protected ArrayList<Assignment> getAssignmentsForReadingIssues(Map args) {
		
		ArrayList<Assignment> assignments = null;
		
		String fieldsToBeSetData = (String)args.get("fieldsToBeSetData");
        if (fieldsToBeSetData == null){
        	/* Single assignment defined by individual arguments. */
            GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetField"));
            if (targetField.exists() && evaluateDontOverwrite(targetField)){
            	GeneralizedField sourceField = null;
            	assignments = new ArrayList<>();
            	String sourceType = (String)args.get("sourceType");
            	String expression = null;
            	String mathOperation = (String)args.get("mathOperation");
            	// A null source type means a field source; any other non-"field" type reads the
            	// expression argument.
            	if (sourceType != null && !sourceType.equals("field")){
            		/* Mathematical/Logical expression, advanced parser or basic parser. */
        			expression = (String)args.get("sourceExpression");
        		}
        		else{
        			sourceField = new GeneralizedField((String)args.get("selectedSourceField"));
        		}
            	// dontOverwrite is passed as false because the check was already applied above for
            	// this single assignment.
            	Assignment assignment = new Assignment(targetField, sourceType, sourceField, expression, mathOperation, false);
            	assignments.add(assignment);	
            }
        }
        else{
        	assignments = parseAssignments(fieldsToBeSetData);
        }
        return assignments;		
	}
	
	/**
	 * Unlike the reading variant, the target's existence and current value are not checked here;
	 * dontOverwrite is carried in the Assignment and no math operation is set.
	 */
	@SuppressWarnings({ "unchecked" })
	protected ArrayList<Assignment> getAssignmentsForWritingIssues(Map args) {
		
		ArrayList<Assignment> assignments = null;	
		String fieldsToBeSetData = (String)args.get("fieldsToBeSetData");
		if (fieldsToBeSetData == null){
        	/* Single assignment defined by individual arguments. */
        	GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetField"));
            GeneralizedField sourceField = null;
        	assignments = new ArrayList<>();
        	String sourceType = (String)args.get("sourceType");
        	String expression = null;           	
        	if (sourceType == null || sourceType.equals("field")){
        		sourceField = new GeneralizedField((String)args.get("selectedSourceField"));
        	}
        	else{
    			expression = (String)args.get("sourceExpression");
    		}
        	Assignment assignment = new Assignment(targetField, sourceType, sourceField, expression, null, getDontOverwrite());
            assignments.add(assignment);
        }
        else{
        	assignments = parseAssignments(fieldsToBeSetData);
        }        
        return assignments;		
	}
		
	/* C. Private methods. */

	private ArrayList<Assignment> parseAssignments(String fieldsToBeSetData){

    	// Each non-blank line is one assignment; columns are separated by ", ", and the -1 limit
    	// keeps trailing empty columns.
    	ArrayList<Assignment> output = new ArrayList<>();	
    	
        for (String s : fieldsToBeSetData.split("\\n")){
        	
        	if (!s.trim().isEmpty()){

        		// Every row needs at least nine columns, since columns 0, 3, 5, 7 and 8 are read;
        		// a shorter row throws ArrayIndexOutOfBoundsException.
        		String[] cols = s.split(", ", -1); //0-based
                GeneralizedField targetField = new GeneralizedField(cols[0]);
    			String sourceValueType = cols[3];
    			GeneralizedField sourceField = null;
    			String expression = null;
    			
    			if (sourceValueType == null || sourceValueType.equals("field")){
        			
        			// For field sources, column 5 holds the field identifier used directly.
        			sourceField = new GeneralizedField(cols[5]);
        		}
        		else{
        			try {
        				// Expression sources are stored URL-encoded in column 5 and decoded as
        				// UTF-8, so for example "+" becomes a space.
        				expression = URLDecoder.decode(cols[5], "UTF-8");
        			} catch (UnsupportedEncodingException e) {
        				log.error("*** Error while decoding expression value '" + expression + "'.");        				
        			}
        		}
        		
        		String mathOperation = cols[8];
    			// Only the exact text "true" in column 7 enables dontOverwrite.
    			boolean dontOverwrite = cols[7].equals("true");
    			Assignment assignment = new Assignment(targetField, sourceValueType, sourceField, expression, mathOperation, dontOverwrite);
    			output.add(assignment);
        	}
        	
        }
        
        return output;
	}
	
	/**
	 * Computes the value of an assignment's source; unrecognized source types other than "field"
	 * yield null.
	 */
	private Object getSourceValue(Assignment assignment, Issue currentIssue, Issue remoteIssue, Map<String, Object> transientVars, int feature)
	throws WorkflowException{
		
		Object output = null;
		String sourceType = assignment.getSourceValueType();
		Issue fieldIssue;
		// The feature code decides which issue a plain field source is read from.
		if (feature == READ_REMOTE_ISSUE){
			fieldIssue = remoteIssue;
		}
		else if (feature == WRITE_REMOTE_ISSUE){
			fieldIssue = currentIssue;
		}
		else{
			// Any other feature code is rejected so no source is read from an undefined issue.
			throw new WorkflowException("UNEXPECTED ERROR: Wrong value at parameter 'feature'. Please notify issue to https://support.example/servicedesk/customer/portal/2");
		}
		
		if (sourceType != null && !sourceType.equals("field")){
			
			String sourceExpression = assignment.getExpression();

	    	// Basic-mode text is parsed against currentIssue only; the remote issue is not passed
	    	// to it.
	    	if (sourceType.equals("basicParsedText")){
	    		output = ParsingService.parseInBasicMode(sourceExpression, currentIssue, 3, currentIssue, transientVars);
	    	}
	    	else{
	    		// Advanced text and math/time expressions use a parser that can see both the
	    		// current and the remote issue.
	    		Parser parser = ParsingService.newParserWithRemoteIssue(currentIssue, remoteIssue, sourceExpression, 
	    				3, currentIssue, transientVars);
	    		if (sourceType.equals("advancedParsedText")){
		    		try {
		    			output = parser.getStringValue();
					} catch (ParseException e) {
						log.error("*** PARSE ERROR IN TEXT TO PARSE IN ADVANCED MODE (" + sourceExpression + ") >>> " + e.getMessage(), e);
						// Parse and lexical errors are logged and rethrown as WorkflowException,
						// which stops the post-function.
						throw new WorkflowException("Parse error in advanced parsed text (" + 
								sourceExpression + ") >>> " + e.getMessage());
					} catch (TokenMgrError e) {
						log.error("*** LEXICAL ERROR IN TEXT TO PARSE IN ADVANCED MODE (" + sourceExpression + ") >>> " + e.getMessage(), e);
						throw new WorkflowException("Lexical error in advanced parsed text (" + 
								sourceExpression + ") >>> " + e.getMessage());
					}
		    	}
		    	else if (sourceType.equals("mathTimeExpression")){
		    		try {
		    			// The math value returned here is cast to Double by
		    			// readListOfIssuesAndWriteField.
		    			output = parser.getMathValue();
					} catch (ParseException e) {
						log.error("*** PARSE ERROR IN MATH/TIME FORMULA (" + sourceExpression + ") : " + e.getMessage(), e);
						throw new WorkflowException("Parse error in math/time formula (" + sourceExpression + ") >>> " + e.getMessage());
					} catch (TokenMgrError e){
						log.error("*** LEXICAL ERROR IN MATH/TIME FORMULA (" + sourceExpression + ") : " + e.getMessage(), e);
						throw new WorkflowException("Lexical error in math/time formula (" + sourceExpression + ") >>> " + e.getMessage());
					}
		    	}
	    	}
			
		}
		else{
			GeneralizedField sourceField = assignment.getSource();
	    	// Field sources return the field's typed value from the issue chosen above.
	    	output = sourceField.getValue(fieldIssue, 3, currentIssue, transientVars);            	
		}				
		return output;		
	}
			
	@SuppressWarnings("rawtypes")
	private boolean evaluateConditionOnPostfunction(Map transientVars, Map args)
			throws WorkflowException {
		
		// An absent or empty condition means the post-function always runs.
		boolean output = false;
		
	    String conditionOnPostfunction = (String) args.get("conditionOnPostfunction");
	    
	    if (conditionOnPostfunction != null && !conditionOnPostfunction.isEmpty()){
	    	
	    	/* The output of this parser is just a boolean. */
	    	
	    	Issue issue = (Issue)transientVars.get("issue");
	    	// The condition is evaluated against the issue from transientVars, which is the same
	    	// object initialize stored as the session issue.
	    	Parser parser = ParsingService.newParser(issue, conditionOnPostfunction, 3, issue, transientVars);
	    		    	
	        try {
	            // Any parse, lexical or evaluation error is turned into a WorkflowException, so a
	            // broken condition fails the transition instead of silently skipping it.
	            output = parser.getLogicalValue();
	        } catch (ParseException e) {
	        	log.error("*** ERROR IN BOOLEAN EXPRESSION \"" + conditionOnPostfunction + "\" due to: " + e.getMessage());
	        	throw new WorkflowException("Error in boolean expression \"" + conditionOnPostfunction + "\" due to: " + e.getMessage(), e);
	        }
	        catch (TokenMgrError e){
	        	log.error("*** ERROR IN BOOLEAN EXPRESSION \"" + conditionOnPostfunction + "\" due to: " + e.getMessage());	        	
	        	throw new WorkflowException("Error in boolean expression \"" + conditionOnPostfunction + "\" due to: " + e.getMessage(), e);
	        }
	        catch (WorkflowException e) {
	        	log.error("*** ERROR WHILE EVALUATING BOOLEAN EXPRESSION \"" + conditionOnPostfunction + "\" DUE TO: " + 
		            			e.getMessage(), e);
	            throw new WorkflowException("Error while evaluating boolean expression \"" + 
	            		conditionOnPostfunction + "\" due to: " + e.getMessage());
	        }
	        
	    }
	    else{
	    	output = true;
	    }
		
		return output;
	}

	/**
	 * Read from the shared args field, so it is only meaningful after initialize has run.
	 */
	private boolean getDontOverwrite(){
    	String paramDontOverwrite = (String) args.get("dontOverwrite");    	
    	return paramDontOverwrite != null && paramDontOverwrite.equals("true");
	}

}
