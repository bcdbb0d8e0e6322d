// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

public abstract class AbstractJqlFunction {

    public abstract JiraDataType getDataType();

    public abstract int getMinimumNumberOfExpectedArguments();

    /** Jira's JqlFunction.validate: the messages for a clause using the function (search and filter screens). */
    public abstract MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
            TerminalClause terminalClause);

    protected MessageSet validateNumberOfArgs(FunctionOperand operand, Integer expected) {
        MessageSet messageSet = new MessageSetImpl();
        int received = operand.getArgs().size();
        if (received != expected.intValue()) {
            // The message is fixed English text here, whereas Jira's AbstractJqlFunction takes it
            // from its i18n bundle.
            messageSet.addErrorMessage("Function '" + operand.getName() + "' expected '" + expected
                    + "' arguments but received '" + received + "'.");
        }
        return messageSet;
    }
}
