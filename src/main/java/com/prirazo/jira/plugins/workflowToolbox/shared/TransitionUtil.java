/*
 * Runs an already validated issue transition on a separate thread inside a SAL transaction and
 * reports success as a boolean. Each public entry point funnels into transitionIssueSafely, which
 * starts a TransitionInTransaction, waits for it, and reads its issueResult field. Inside that
 * field's thread, the transition goes through JIRACompatibilityHelper.transition. Any exception in
 * the transaction is logged and leaves the result null, which the callers turn into false. The
 * WithLogs variants behave the same but also log the issue key, the arguments and error
 * collections; args is used only for logging.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransitionUtil {

    private static final Logger log = LoggerFactory.getLogger(TransitionUtil.class);

    /**
     * Transition issue with given transitionvalidationResult on NON SYSTEM ERRORS
     *
     * @param args Used only for log details (can be null)
     * @return true if transitionresult is valid and no runtimeexception occurs
     */
    public static boolean checkValidationAndTransitionIssue(@Nullable ApplicationUser user, IssueService.TransitionValidationResult transitionResult,
                                                            Map<?, ?> args) {
        // An invalid validation result returns false without starting the transition thread.
        if (transitionResult.isValid()) {
            return transitionIssueSafelyReturnSuccess(user, transitionResult, args);
        } else {
            return false;
        }
    }
    
    public static boolean checkValidationAndTransitionIssueWithLogs(@Nullable ApplicationUser user, IssueService.TransitionValidationResult transitionResult,
            Map<?, ?> args) {
    	
    	
    	// The key is resolved once up front, with a placeholder if there is no issue, so every
    	// later log line can name the issue.
    	String issueKey = transitionResult.getIssue() != null ? transitionResult.getIssue().getKey() : " [issue was null] "; 
    	
    	if (transitionResult.isValid()) {
    		
    		log.debug("TransitionValidationResult result is valid: " + issueKey + " Transistion ARGS: " + args );
    		
    		ErrorCollection errorCollection = transitionResult.getErrorCollection();
    		
    		// Errors on a result that is still valid are only logged; the transition is attempted
    		// anyway.
    		if ( transitionResult.getErrorCollection().hasAnyErrors() ) {
    			log.error("Transition issue " + issueKey + " ignoring Errors " + errorCollection.getErrorMessages() + errorCollection.getReasons() + errorCollection.getErrors() + errorCollection.getFlushedErrorMessages());
    		}else {
    			log.debug("Transition issue " + issueKey + " with no errors");
    		}
    		
    		return transitionIssueSafelyReturnSuccessWithLogs(user, transitionResult, args);
    		
    	} else {
    		
    		log.error("TransitionValidationResult result is not valid: " + issueKey + " Transistion ARGS: " + args );
    		
    		ErrorCollection errorCollection = transitionResult.getErrorCollection();
    		
    		if ( transitionResult.getErrorCollection().hasAnyErrors() ) {
    			log.error("Could not transition issue " + issueKey + " cause of Errors " + errorCollection.getErrorMessages() + errorCollection.getReasons());
    		}else {
    			log.error("Could not transition issue " + issueKey + " with no errors");
    		}
    		
    		return false;
    	}
    }
    
    /**
     * Just transition issue on NON SYSTEM ERRORS
     *
     * @param args Used only for log details (can be null)
     * @return true if no runtimeexception occurs
     */
    public static boolean transitionIssueSafelyReturnSuccess(@Nullable ApplicationUser user, IssueService.TransitionValidationResult transitionResult, Map<?,?> args){
        IssueService.IssueResult ir = transitionIssueSafely(user, transitionResult);
        // A null result, from a failed transaction or an interrupted wait, counts as failure just
        // like an invalid result.
        return ir != null && ir.isValid();
    }
    
    
    public static boolean transitionIssueSafelyReturnSuccessWithLogs(@Nullable ApplicationUser user, IssueService.TransitionValidationResult transitionResult, Map<?,?> args){

    	String issueKey = transitionResult.getIssue() != null ? transitionResult.getIssue().getKey() : " [issue was null] ";
    	
        IssueService.IssueResult issueResult = transitionIssueSafely(user, transitionResult);
        
        // No result when the transaction failed
        if (issueResult == null) {
        	// Returning early here prevents the isValid call below from being made on a null
        	// result.
        	log.error("IssueResult is null: " + issueKey + " Transistion ARGS: " + args );
        	return false;
        }
        
        if (!issueResult.isValid()){
        	
        	log.error("IssueResult is not valid: " + issueKey + " Transistion ARGS: " + args );
    		
    		ErrorCollection errorCollection = issueResult.getErrorCollection();
    		
    		if ( errorCollection.hasAnyErrors() ) {
    			log.error("Could not transition issue " + issueKey + " cause of " + errorCollection.getErrorMessages() + errorCollection.getReasons());
    		}else {
    			log.error("Could not transition issue " + issueKey + " with no errors");
    		}
        	
        }
        
        return issueResult.isValid();
    
    }

    /**
     * Handle issue transition in a separate Thread and wait for it to finish.
     *
     * @return the issue result, or null if the transition failed with an exception
     */

    private static IssueService.IssueResult transitionIssueSafely(@Nullable ApplicationUser user, IssueService.TransitionValidationResult transitionResult){
        // The runnable carries its own result field, so the caller reads the outcome from the
        // object after the thread ends.
        TransitionInTransaction transitionInTransaction = new TransitionInTransaction(user, transitionResult);
        Thread t = new Thread(transitionInTransaction);
        t.start();

        try {
            // Blocks the calling thread until the transition finishes. If the wait is interrupted,
            // the method returns whatever the field holds at that moment, which may still be null.
            t.join();
        } catch (InterruptedException  e) {
            log.error("*** InterruptedException while execution a transition in post function \"Transition Issues \"", e);
        }
        return transitionInTransaction.issueResult;

    }

    /**
     * Runnable Class for starting a Thread to handle issueresults in a transaction
     *
     * Todo: Use a Callable instead and avoid using a class variable
     */
    static class TransitionInTransaction implements Runnable {
        /**
         * Stays null when the transaction throws. It is written on the worker thread and read by
         * the caller only after join, which makes the write visible.
         */
        IssueService.IssueResult issueResult;
        protected ApplicationUser user;
        protected IssueService.TransitionValidationResult transitionValidationResult;

        public TransitionInTransaction(ApplicationUser user, IssueService.TransitionValidationResult transitionValidationResult) {
            this.user = user;
            this.transitionValidationResult = transitionValidationResult;
        }

        @Override
        public void run() {
            final IssueService issueService = ComponentAccessor.getIssueService();
            // The transaction template is looked up as an OSGi component, while the issue service
            // comes from the component accessor.
            TransactionTemplate transactionTemplate = ComponentAccessor.getOSGiComponentInstanceOfType(TransactionTemplate.class);

            try {
                // The callback's return value becomes the transaction result, so a successful
                // transition leaves the IssueResult in the field.
                issueResult = transactionTemplate.execute(new TransactionCallback<IssueService.IssueResult>() {
                    @Override
                    public IssueService.IssueResult doInTransaction() {
                        return JIRACompatibilityHelper.transition(issueService, user, transitionValidationResult);
                    }
                });
            } catch (Exception genericTransactionException) {
                // Any exception from the transaction is logged and swallowed rather than passed to
                // the caller, so failure shows up only as a null issueResult.
                log.error("genericTransactionException", genericTransactionException);
            }
        }
    }

}
