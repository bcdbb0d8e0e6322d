// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.query.operand;

import java.util.List;

public interface FunctionOperand {

    String getName();

    List<String> getArgs();
}
