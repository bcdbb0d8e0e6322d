// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
}
