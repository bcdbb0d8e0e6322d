/*
 * Gathers an issue's attachments into lists of GeneralizedAttachment wrappers and offers helpers
 * that describe, deduplicate or locate them on disk. Stored attachments come from the issue and
 * are wrapped by getConsolidatedGeneralizedAttachments. Attachments still pending in the current
 * transition come from getTemporaryGeneralizedAttachments, which first checks the ephemeral store
 * and otherwise resolves the ids in the modified "attachment" field, then writes its result back
 * to the store. getAllAttachments and getRecentGeneralizedAttachments join the two sources.
 * removeRepitedAttachments filters by name and size, then compares bytes through
 * fileContentsEquals and inputStreamEquals.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttachmentsHelper {

	private static Logger log = Logger.getLogger(AttachmentsHelper.class);
	
    /**
     * Resolved once, when the class is first loaded, and shared by every call; getConsolidatedFile
     * uses it together with issueManager.
     */
    private static AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();

    private static IssueManager issueManager = ComponentAccessor.getIssueManager();
	
    /**
     * Chunk size in bytes for the stream comparison; each round fills both buffers up to this size
     * unless a stream ends first.
     */
    private static final int BUFFSIZE = 1024;

    /**
     * Age limit in milliseconds, one minute, below which a stored attachment counts as recent.
     */
    private static final long RECENT_ATTACHMENTS_TIME_LIMIT = 60000;	
    
    /**
     * Stored attachments come first in the list and temporary ones follow; temporary ones are
     * added only when issue equals sesionIssue and mode is 2 or 3.
     */
    public static ArrayList<GeneralizedAttachment> getAllAttachments(Issue issue, int mode, Issue sesionIssue, Map<String,Object> transientVars) {
		ArrayList<GeneralizedAttachment> generalizedAttachments = getConsolidatedGeneralizedAttachments(issue);
		generalizedAttachments.addAll(getTemporaryGeneralizedAttachments(issue, mode, sesionIssue, transientVars));
    	return generalizedAttachments;
    }
    
    public static ArrayList<GeneralizedAttachment> getRecentGeneralizedAttachments(Issue issue, int mode, Issue sesionIssue, Map<String,Object> transientVars) {
    	ArrayList<GeneralizedAttachment> output = new ArrayList<GeneralizedAttachment>();
    	for (GeneralizedAttachment attachment : getConsolidatedGeneralizedAttachments(issue)) {
    		// Age is the current time minus the creation time. For example, an attachment created
    		// 45000 ms ago is kept and one created 60000 ms ago is not. Temporary attachments are
    		// appended below without this age test.
    		if (((new Timestamp(System.currentTimeMillis())).getTime()-(attachment.getCreated()).getTime())<RECENT_ATTACHMENTS_TIME_LIMIT) {
    			output.add(attachment);
    		}
    	}    	
		output.addAll(getTemporaryGeneralizedAttachments(issue, mode, sesionIssue, transientVars));
    	return output;
    }
    
    /**
     * Each entry reads "name (mime, N KB)", with the size truncated to whole kilobytes; for
     * example, 2560 bytes gives "2 KB". The size part is left out when getFile returns null, and
     * an empty collection gives an empty string.
     */
    public static String getAttachmentsWithDetails(Collection<GeneralizedAttachment> attachments) {
		StringBuilder output = new StringBuilder();
		for (GeneralizedAttachment attachment : attachments) {
			output.append(attachment.getFileName());
			output.append(" (");
			output.append(attachment.getMimeType());
			File file = attachment.getFile();
			if (file!=null) {
				output.append(", ");
				output.append(attachment.getFilesize().longValue()/1024);
				output.append(" KB");
			}
			output.append("), ");
		}
		//Remove last comma and space
		if (output.length()>0) output.delete(output.length()-2, output.length());
		return output.toString();
    }

    /**
     * Returns a new mutable list, which is empty when the issue has no attachments or when
     * getAttachments throws NullPointerException.
     */
    public static ArrayList<GeneralizedAttachment> getConsolidatedGeneralizedAttachments(Issue issue) {
		ArrayList<GeneralizedAttachment> generalizedAttachments = new ArrayList<GeneralizedAttachment>();	
		Collection<Attachment> attachments = null;
		try {
			attachments = issue.getAttachments();
		} catch (NullPointerException e) {
			// Bug in JIRA when invoking "issue.getAttachments();"" from "Create Issue" transition 
			log.debug("NullPointerException catched to cope with bug in JIRA when " +
					"invoking 'issue.getAttachments();' from 'Create Issue' transition.");
		}
		if (attachments!=null) {
			for (Attachment a: attachments) {
				generalizedAttachments.add(new ConsolidatedGeneralizedAttachment(a));
			}
		}
		return generalizedAttachments;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<GeneralizedAttachment> getTemporaryGeneralizedAttachments(Issue issue, int mode, Issue sesionIssue, Map<String,Object> transientVars) {   	
    	
    	ArrayList<GeneralizedAttachment> output = new ArrayList<GeneralizedAttachment>();
    	// Every other combination of issue, session issue and mode gets an empty list without
    	// touching the ephemeral store.
    	if (!issue.equals(sesionIssue) || (mode!=2 && mode!=3)) {
    		return output;
    	}
    	
		// A list already held in the store takes precedence, so once one has been stored, later
		// calls return that same list object instead of resolving the ids again.
		Object ephemeralObject = EphemeralStoreAccesor.getEphemeralObject(1, sesionIssue, transientVars);
		ModifiedValue transientAttachment = EphemeralStoreAccesor.getModifiedFields("attachment", sesionIssue, transientVars);
	    	
    	if (ephemeralObject!=null) {
    		output = (ArrayList<GeneralizedAttachment>) ephemeralObject;
    	} else {
			// Ids are resolved only when the modified attachment field carries a new value;
			// otherwise nothing is stored and an empty list is returned.
			if (transientAttachment!=null && transientAttachment.getNewValue()!=null) {
				Object temporaryWebAttachmentManager;
				try {
					// The manager is looked up by class name at run time, so there is no
					// compile-time link to that class; if the class is absent, the manager is left
					// null.
					temporaryWebAttachmentManager = ComponentAccessor.getComponent(Class.forName("com.atlassian.jira.issue.attachment.TemporaryWebAttachmentManager"));
				} catch (ClassNotFoundException e1) {
					temporaryWebAttachmentManager = null;
				}
				List transientAttachmentIds = (List<?>)transientAttachment.getNewValue();
				if (transientAttachmentIds!=null) {
					for (Object object : transientAttachmentIds) {
						// String ids are resolved by reflection on the web attachment manager, and
						// each item the call yields is wrapped as a
						// TemporaryGeneralizedAttachment2. Any other id is cast to Long and looked
						// up in the temporary attachments monitor, and ids the monitor does not
						// know are skipped.
						if (object instanceof String) {
							Iterable temporaryWebAttachments = (Iterable) ReflectionHelper.invokeMethod(temporaryWebAttachmentManager, "getTemporaryWebAttachment", object);
							for (Object temporaryWebAttachment : temporaryWebAttachments) {
								GeneralizedAttachment attachment = new TemporaryGeneralizedAttachment2(temporaryWebAttachment);
								output.add(attachment);
								log.debug("*** TEMPORARY ATTACHMENT FOUND: "+attachment.getFileName()+" with type "+attachment.getMimeType());
							}
						} else {
							TemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator = ComponentAccessor.getComponent(TemporaryAttachmentsMonitorLocator.class);
							TemporaryAttachmentsMonitor temporaryAttachmentsMonitor = temporaryAttachmentsMonitorLocator.get(true);
							TemporaryAttachment attachment = temporaryAttachmentsMonitor.getById((Long)object);
							if (attachment!=null) output.add(new TemporaryGeneralizedAttachment(attachment));
						}
					}
				}
				// The list is stored even when it is empty, under the same slot that is read
				// above.
				EphemeralStoreAccesor.putEphemeralObject(output, 1, sesionIssue, transientVars);
			}
    	} 
    	
		return output;
    }
    
    /**
     * Keeps each proposed attachment unless an earlier kept one or an attachment already stored on
     * the issue has the same name, an equal size and identical bytes. The first occurrence wins
     * and the input order is preserved. For example, given [a.txt, an identical a.txt, b.txt]
     * where an identical b.txt is already stored, the result is [a.txt].
     */
    public static Collection<GeneralizedAttachment> removeRepitedAttachments(Issue issue, Collection<GeneralizedAttachment> proposedAttachments) {
		
    	Collection<GeneralizedAttachment> currentAttachments = getConsolidatedGeneralizedAttachments(issue);
    	ArrayList<GeneralizedAttachment> output = new ArrayList<GeneralizedAttachment>();
    	boolean add;
    	
    	// For each proposed file
    	for (GeneralizedAttachment attachment : proposedAttachments) {
    		add = true;
    		
    		//Compare with the file already added
    		for (GeneralizedAttachment existing : output) {
    			log.debug("*** BINARY COMPARISON OF FILE1: "+attachment.getFileName()+" ("+attachment.getFilesize()+") TO FILE2: "+existing.getFileName()+" ("+existing.getFilesize()+")");
    			// Name and size act as cheap filters, so files are opened only for real
    			// candidates.
    			if (attachment.getFileName().equals(existing.getFileName())) {
    				if (attachment.getFilesize().equals(existing.getFilesize())) {
    					File f1 = attachment.getFile();
    					File f2 = existing.getFile();
					    if (fileContentsEquals(f1, f2)) {
						    add = false;
					    	break;
					    }
    				}
			    }
			}
    		
    		//If still not repeated, compare with the files already in the issue
    		if (add) {
    			for (GeneralizedAttachment existing : currentAttachments) {
	    			log.debug("*** BINARY COMPARISON OF FILE1: "+attachment.getFileName()+" ("+attachment.getFilesize()+") TO FILE2: "+existing.getFileName()+" ("+existing.getFilesize()+")");
	    			if (attachment.getFileName().equals(existing.getFileName()) && attachment.getFilesize().equals(existing.getFilesize())) {
    					File f1 = attachment.getFile();
    					File f2 = existing.getFile();
					    if (fileContentsEquals(f1, f2)) {
						    add = false;
						    break;
					    }
					}
				}
    		}
    		
    		//If not repeated, add to the output
    		if (add) output.add(attachment);
		}
		return output;

    }
    
	/**
	 * Returns true when both arguments are the same reference or both are null, and false on any
	 * exception. Example: two 1500-byte streams are compared in one full round of 1024 bytes, then
	 * a round of 476 bytes in which read returns -1. The tails are zero-padded, the buffers are
	 * equal, and both reads are negative, so the result is true.
	 */
	private static boolean inputStreamEquals(InputStream stream1, InputStream stream2) {
		
		if (stream1 == stream2) return true;
		if (stream1==null && stream2==null) return true;
        if (stream1==null || stream2==null) return false;
                
        int read1 = -1;
        int read2 = -1;
        byte[] buffer1 = new byte[BUFFSIZE];
        byte[] buffer2 = new byte[BUFFSIZE];
        try {
            do {
            	int offset1 = 0;
                // A single read may return fewer bytes than asked for, so reading repeats until
                // the buffer is full or the stream returns -1.
                while (offset1 < BUFFSIZE && (read1 = stream1.read(buffer1, offset1, BUFFSIZE - offset1)) >= 0) {
                	offset1 += read1;
                }
            	int offset2 = 0;
                while (offset2 < BUFFSIZE && (read2 = stream2.read(buffer2, offset2, BUFFSIZE - offset2)) >= 0) {
                	offset2 += read2;
                }
                if (offset1 != offset2) return false;
                if (offset1 != BUFFSIZE) {
                    // Buffers are ensured to have exactly the same size at this point.
                    // Fill data after end of stream with zeros
                	Arrays.fill(buffer1, offset1, BUFFSIZE, (byte) 0);
                	Arrays.fill(buffer2, offset2, BUFFSIZE, (byte) 0);
                }
                if (!Arrays.equals(buffer1, buffer2)) return false;
            } while (read1 >= 0 && read2 >= 0);
            // ensure end of both two reached at the same time
            return (read1 < 0 && read2 < 0);
        } catch (Exception e) {
        	return false;
        }

	}	
	
	/**
	 * Files of different lengths return false without being opened. A failure to open or read
	 * either file counts as unequal, and both streams are closed in finally.
	 */
	private static boolean fileContentsEquals(File file1, File file2) {
		
        InputStream stream1 = null;
        InputStream stream2 = null;
		
        if (file1.length() != file2.length()) return false;
        
        try {
            stream1 = new FileInputStream(file1);
            stream2 = new FileInputStream(file2);
            return inputStreamEquals(stream1, stream2);
        } catch (Exception e) {
        	return false;
        } finally {
            try {
            	if (stream1!=null) stream1.close();
                if (stream2!=null) stream2.close();
            } catch (Exception e) {}
        }
        
	}
	
	// The following method only works for recently added attachments.
	
    public static File getConsolidatedFile(GeneralizedAttachment attachment, String issueKey) {
		// If the file no longer exists, the method searches the issue's stored attachments for one
		// with the same name, size and mime type, created within 30000 ms of this one. For
		// example, a file created 2000 ms later matches. It returns that attachment's file, or
		// null when nothing matches.
		File output = attachment.getFile();
		if (!output.exists()) {
			Collection<Attachment> attachments = attachmentManager.getAttachments(issueManager.getIssueByCurrentKey(issueKey));
			output = null;
			//search for a consolidated attachment with the same filename, size and mime type (within a certain timeframe of matching creation time)
    		for (Attachment a : attachments) {
				if (a.getFilename().equals(attachment.getFileName()) 
						&& a.getFilesize().equals(attachment.getFilesize())
						&& a.getMimetype().equals(attachment.getMimeType())
						&& (long) Math.abs(a.getCreated().getTime()-attachment.getCreated().getTime())<30000			//created within thirty seconds
						) {
					log.debug("*** FOUND CONSOLIDATED FILE FOR ATTACHMENT "+a.getFilename());
					output = AttachmentUtils.getAttachmentFile(a);
					break;
				}
    		}
		}
    	return output;
    }    

}
