/*
 * Checked exception that carries only a message and no cause.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

public class JWTGenericException extends Exception {

	private static final long serialVersionUID = 1L;

	public JWTGenericException(String message) {
        super(message);
    }

}
