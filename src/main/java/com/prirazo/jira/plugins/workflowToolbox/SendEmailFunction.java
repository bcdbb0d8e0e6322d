package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TextForMixedParsingMode;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.AttachmentsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedAttachment;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.MailManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

/**
 * The post-function class that gets executed at the end of the transition.
 * Any parameters that were saved in your factory class will be available in the args Map.
 */
public class SendEmailFunction extends AbstractPostfunction implements FunctionProvider
{
    // Regular expression pattern to match valid email
    final String EMAIL_REGEXP = "\\s*[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\s*";

    private static Logger log = Logger.getLogger(SendEmailFunction.class);
    private final MailServerManager mailServerManager;
    private final UserManager userManager;
    private final WatcherManager watcherManager;

    public SendEmailFunction(
        MailServerManager mailServerManager,
        UserManager userManager,
        WatcherManager watcherManager,
        PluginLicenseManager licenseManager
    ){
        super(licenseManager);
        this.mailServerManager = mailServerManager;
        this.userManager = userManager;
        this.watcherManager = watcherManager;
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // When initialization fails the post-function returns quietly and the transition goes on
        // without any mail.
        if(!initialize(transientVars, args, ps)){
            return;
        }
        
        // With no default SMTP server, or with sending disabled, this only logs and returns. No
        // exception is thrown, so the transition still completes.
        SMTPMailServer sMTPMailServer = this.mailServerManager.getDefaultSMTPMailServer();
        if(sMTPMailServer == null){
            log.error("*** No SMTP mail server is defined for current JIRA instance." );
            return;
        }        
        if(MailFactory.isSendingDisabled()){
            log.error("*** Mail sending is disabled in current JIRA instance." );
            return;            
        } 
              
        // obtain destinatary(-ies) details
        String toUsersInField = (String)args.get("toUsersInField");
        String toEmailsInField = (String)args.get("toEmailsInField");
        String toProjectRoles = (String)args.get("toProjectRoles");
        String toGroups = (String)args.get("toGroups");
        String toEmails = (String)args.get("toEmails");
        String ccUsersInField = (String)args.get("ccUsersInField");
        String ccEmailsInField = (String)args.get("ccEmailsInField");
        String ccProjectRoles = (String)args.get("ccProjectRoles");
        String ccGroups = (String)args.get("ccGroups");
        String ccEmails = (String)args.get("ccEmails");
        // obtain sending mode and body format
        String sendingMode = (String)args.get("sendingMode");
        String bodyFormat = (String)args.get("bodyFormat");
        String mimeType;
        // Any bodyFormat other than "html" is sent as plain text.
        if(bodyFormat.equals("html")){
            mimeType = "text/html";
        }else{
            mimeType = "text/plain";
        }
        // The flags saveMailData, addToAsWatchers and addCcAsWatchers default to "false" when
        // absent. Only the exact string "true" turns them on.
        String saveMailData = (String)args.get("saveMailData");
        if(saveMailData == null){
            saveMailData = "false";
        }
        String addToAsWatchers = (String)args.get("addToAsWatchers");
        if(addToAsWatchers == null){
            addToAsWatchers = "false";
        }
        String addCcAsWatchers = (String)args.get("addCcAsWatchers");
        if(addCcAsWatchers == null){
            addCcAsWatchers = "false";
        }
        
        
        // obtain data about 'From' address
        Sender from = this.getFrom(sMTPMailServer);
        
        // obtain data about emails recipient(s)
        ArrayList<Recipient> to = this.getRecipients(null, toUsersInField, toEmailsInField, toProjectRoles, toGroups, toEmails);
        // CC is built with TO as its exclusion list, so a recipient already in TO is dropped from
        // CC. TO itself is built with no exclusions.
        ArrayList<Recipient> cc = this.getRecipients(to, ccUsersInField, ccEmailsInField, ccProjectRoles, ccGroups, ccEmails);
        // Mails are created, watchers added and data saved only when at least one valid recipient
        // exists. Otherwise only a warning is logged.
        if(to.size() + cc.size() > 0){
            // obtain attachments
            ArrayList<GeneralizedAttachment> selectedAttachments = this.getAttachments();

            // create CC list shared by all emails
            String ccAsString = this.getCommaSeparatedList(cc);
            String emailSubject = "";
            String emailBody = "";
            // Only the exact value "common" sends one mail to all TO recipients, parsed in mixed
            // mode. Any other value takes the per-recipient path, parsed in basic mode.
            if(sendingMode.equals("common")){
                String toAsString = this.getCommaSeparatedList(to);
                TextForMixedParsingMode emailSubjectForMixedParsingMode = new TextForMixedParsingMode((String)args.get("emailSubject"), 3);
                try {
                    emailSubject = emailSubjectForMixedParsingMode.getValue(this.sesionIssue, this.sesionIssue, transientVars);
                } catch (ParseException e) {
                    // A parse error in common mode aborts the transition with a WorkflowException.
                    // The per-recipient path catches nothing here.
                    throw new WorkflowException("Error generated by JWT post-function -> Parse error in expression for obtaining email's subject: " + e.getMessage());
                }
                TextForMixedParsingMode emailBodyForMixedParsingMode = new TextForMixedParsingMode((String)args.get("emailBody"), 3);
                try {
                    emailBody = emailBodyForMixedParsingMode.getValue(this.sesionIssue, this.sesionIssue, transientVars);
                } catch (ParseException e) {
                    throw new WorkflowException("Error generated by JWT post-function -> Parse error in expression for obtaining email's body: " + e.getMessage());
                }
                this.createMail(mimeType, from, toAsString, ccAsString, emailSubject, emailBody, selectedAttachments);
            }else{  // create separate emails one for each recipient TO
                // Fields 66 and 67 are set to each TO recipient's name and display name before the
                // subject and body are parsed. This way both are evaluated with the current
                // recipient's values.
                GeneralizedField recipientNameField = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_4);
                GeneralizedField recipientFullNameField = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_5);
                // The current values are saved here and restored after the loop. Without the
                // restore, the last recipient's values would remain on the issue.
                String backupRecipientName = (String)recipientNameField.getValue(this.sesionIssue, 3, this.sesionIssue, transientVars);
                String backupRecipientFullName = (String)recipientFullNameField.getValue(this.sesionIssue, 3, this.sesionIssue, transientVars);
                // Only TO recipients get their own mail, and each mail carries the whole CC list,
                // so every CC recipient receives one copy per TO recipient. If TO is empty, this
                // mode sends nothing, even when CC is not empty.
                for(Recipient r : to){
                    // Recipients given only by address have no user, so the name and display name
                    // are set to empty strings.
                    recipientNameField.setValue(this.sesionIssue, r.getName(), this.sesionIssue, 3, transientVars);
                    recipientFullNameField.setValue(this.sesionIssue, r.getFullName(), this.sesionIssue, 3, transientVars);
                    String toAsString = r.getEmailAddress();
                    emailSubject = ParsingService.parseInBasicMode((String)args.get("emailSubject"), this.sesionIssue, 3, this.sesionIssue, transientVars);
                    emailBody = ParsingService.parseInBasicMode((String)args.get("emailBody"), this.sesionIssue, 3, this.sesionIssue, transientVars);
                    this.createMail(mimeType, from, toAsString, ccAsString, emailSubject, emailBody, selectedAttachments);
                }
                // The restore runs before saveMailData, which writes to the same ids 66 and 67.
                // When saving is on, the saved subject and body are what remain.
                recipientNameField.setValue(this.sesionIssue, backupRecipientName, this.sesionIssue, 3, transientVars);
                recipientFullNameField.setValue(this.sesionIssue, backupRecipientFullName, this.sesionIssue, 3, transientVars);
            }
            
            // add recipients as watchers and save mail data
            ArrayList<ApplicationUser> newWatchers = new ArrayList<ApplicationUser>();
            // Only recipients that came from a user source have a user. Recipients given only by
            // address can never become watchers.
            if(addToAsWatchers.equals("true")){
                for(Recipient r: to){
                    if(r.getUser() != null){
                        newWatchers.add(r.getUser());
                    }
                }
            }
            if(addCcAsWatchers.equals("true")){
                for(Recipient r: cc){
                    if(r.getUser() != null){
                        newWatchers.add(r.getUser());
                    }
                }
            }
            for(ApplicationUser u : newWatchers){
                JIRACompatibilityHelper.startWatching(this.watcherManager, u, this.sesionIssue);
            }
            // In per-recipient mode, emailSubject and emailBody hold the last TO recipient's
            // values at this point. If TO is empty they are still empty strings.
            if(saveMailData.equals("true")){
                this.saveMailData(from, to, cc, emailSubject, bodyFormat, emailBody);
            }
        }else{
            log.warn("*** Email has not been sent by 'Send an email' post-function, since no valid email recipient has been found.");
        }
    }
    /**
     * Save email's data
     * 
     * @param from sender of the email
     * @param to list of recipients
     * @param cc list of carbon copy recipients
     * @param emailSubject email subject
     * @param bodyFormat email body format (plain or html)
     * @param emailBody email body
     */
    private void saveMailData(Sender from, ArrayList<Recipient> to, ArrayList<Recipient> cc, String emailSubject, String bodyFormat, String emailBody){
        String value;
        // A named sender is stored as "Name <address>". Otherwise only the address is stored.
        if(from == null){
            value = "";
        }else if(from.name != null){
            value = from.name + " <" + from.address + ">";
        }else{
            value = from.address;
        }
        GeneralizedField field = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_1);
        field.setValue(this.sesionIssue, value, this.sesionIssue, 3, this.transientVars);
        
        field = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_2);
        field.setValue(this.sesionIssue, this.getRecipientsAsString(to), this.sesionIssue, 3, this.transientVars);
        field = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_3);
        field.setValue(this.sesionIssue, this.getRecipientsAsString(cc), this.sesionIssue, 3, this.transientVars);
        
        field = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_4);
        field.setValue(this.sesionIssue, emailSubject, this.sesionIssue, 3, this.transientVars);
        
        // An HTML body is stored as the text extracted by Jsoup, so tags are not kept in the
        // field.
        if(bodyFormat.equals("html")){
            value = this.htmlToText(emailBody);
        }else{
            value = emailBody;
        }
        field = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_5);
        field.setValue(this.sesionIssue, value, this.sesionIssue, 3, this.transientVars);
    }
    /**
     * Convert a input text in HTML format in a text in plain text
     * 
     * @param input input text in HTML format
     * @return result text converted
     */
    private String htmlToText(String input){
        String output = Jsoup.parse(input).text();
        return output;
    }
    /**
     * Generate a string with a list of recipients formatted
     * 
     * @param recipients list of recipients
     * @return final string with recipients
     */
    private String getRecipientsAsString(ArrayList<Recipient> recipients){
        String output = "";
        // The counter runs down so the separator goes only between items. For example, three
        // recipients give "A, B, C" with no trailing comma.
        int i = recipients.size();
        for(Recipient r : recipients){
            output += r.toString();
            if(--i > 0){
                output += ", ";
            }
        }
        return output;
    }
    /**
     * Create new email and push it onto the queue
     * 
     * @param mimeType mime/type of the body. Possible values 'text/plain' and 'text/html'
     * @param from email address used as origin
     * @param toAsString list of email addresses as recipients, splitted by a comma
     * @param ccAsString list of email addresses as recipients in copy, splitted by a comma
     * @param emailSubject subject of the email
     * @param emailBody body, formatted as specified by mime/type parameter
     * @param selectedAttachments array of attachments submitted with the email
     */
    private void createMail(String mimeType, Sender from, String toAsString, String ccAsString, String emailSubject,
                            String emailBody, ArrayList<GeneralizedAttachment> selectedAttachments){
        // A mail is skipped when both TO and CC are blank. This can happen when a recipient's
        // address is empty.
        if(StringUtils.isBlank(toAsString) && StringUtils.isBlank(ccAsString)){
            log.debug("One of 'To' or 'CC' is required");
            return;
        }
        Email email = new Email(toAsString, ccAsString, "");
        // With a null sender, no From is set on the mail.
        if(from != null){
            email.setFrom(from.getAddress());
            // The reply target is set to the same address as From.
            email.setReplyTo(from.getAddress());
            if(from.getName() != null){
                email.setFromName(from.getName());
            }
        }
        email.setMimeType(mimeType);
        email.setSubject(emailSubject);
        email.setBody(emailBody);
        MailManager.pushNewMail(email, selectedAttachments, this.sesionIssue);
    }
    /**
     * Get 'From' data of the sender
     * 
     * @param sMTPMailServer SMTP mail server of the JIRA instance
     * @return sender with email address and name, or null if it couldn't be obtained
     */
    private Sender getFrom(SMTPMailServer sMTPMailServer){
        Sender output = null;
        String fromType = (String)this.args.get("fromType");
        // If fromType matches none of the values below, or the lookup fails, the result is null
        // and the mail goes out without an explicit From.
        if(fromType.equals("default")){
            output = new Sender(sMTPMailServer.getDefaultFrom(), null);
        }else if(fromType.equals("project")){
            String address = this.sesionIssue.getProjectObject().getEmail();
            // A project with no email address set falls back to the server's default From address.
            if((address == null) || address.isEmpty()){
                address = sMTPMailServer.getDefaultFrom();
            }
            output = new Sender(address, null);
        }else if(fromType.equals("userInField")){
            GeneralizedField field = new GeneralizedField((String)this.args.get("fromUserInField"));
            String userName = field.getStringValue(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
            // A user from a field is looked up by name, while the literal option is looked up by
            // key.
            ApplicationUser user = this.userManager.getUserByName(userName);
            if(user != null){
                output = new Sender(user.getEmailAddress(), user.getDisplayName());
            }else{
                log.error("*** Error while retrieving 'From' email address of the sender from field '" + field.getName() + "': user with name '" + userName + "' do not exist.");
            }
        }else if(fromType.equals("userLiteral")){
            String userKey = (String)this.args.get("fromUserLiteral");
            ApplicationUser user = this.userManager.getUserByKey(userKey);
            if(user != null){
                output = new Sender(user.getEmailAddress(), user.getDisplayName());
            }else{
                log.error("*** Error while retrieving 'From' email address of the sender. User with key '" + userKey + "' do not exist.");
            }
        }else if(fromType.equals("emailAddressInField")){
            GeneralizedField field = new GeneralizedField((String)this.args.get("fromEmailAddressInField"));
            // Only the first address found in the field is used as From, lowercased.
            String emailAddress = field.getStringValue(this.sesionIssue, 3, this.sesionIssue, this.transientVars).trim();
            ArrayList<String> emailsFound = this.extractEmails(emailAddress);
            if(emailsFound.isEmpty()){
                log.error("*** Error while retrieving 'From' email address from field '" + field.getName() + "' with value '" + emailAddress + "' since it hasn't valid email address format.");
            }else{
                output = new Sender(emailsFound.get(0), null); 
            }
        }else if(fromType.equals("emailAddress")){
            String emailAddress = ((String)this.args.get("fromEmailAddress")).trim();
           // The literal address is trimmed and validated, but its case is kept.
           if(this.validateEmailAddress(emailAddress)){
               output = new Sender(emailAddress, null);
           }else{
               log.error("*** Error while retrieving 'From' email address: " + emailAddress + "' hasn't valid email address format.");
           }
        }
        return output;
    }
    /**
     * Get and validate lists of recipients, both TO and CC, from input data
     * 
     * @param excluded list of recipients already inserted in TO or CC
     * @param usersInField list of user fields to be checked as possible recipients
     * @param emailsInField list of email fields to be checked as possible recipients
     * @param projectRoles list of project roles whose members must be considered as possible receivers
     * @param groups list of groups whose members must be considered as possible receivers
     * @param emails list of explicit email addresses as possible receivers
     * @return list of recipients if no recipient is found empty
     */
    private ArrayList<Recipient> getRecipients(ArrayList<Recipient> excluded, String usersInField, String emailsInField, String projectRoles, String groups, String emails)
    {
        ArrayList<Recipient> output = new ArrayList<Recipient>();

        // check recipients in given user type fields
        StringTokenizer st = new StringTokenizer(usersInField, ",");
        while(st.hasMoreTokens()){
            GeneralizedField field = new GeneralizedField(st.nextToken().trim());
            ArrayList<ApplicationUser> users = this.getUsersFromField(field);
            for(ApplicationUser user : users){
                Recipient r = new Recipient(user);
                if(!output.contains(r) && ((excluded == null) || !excluded.contains(r))){
                    output.add(r);
                }
            }
        }
        // check recipients in given email type fields
        st = new StringTokenizer(emailsInField, ",");
        while(st.hasMoreTokens()){
            GeneralizedField field = new GeneralizedField(st.nextToken().trim());
            String fieldContent = field.getStringValue(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
            ArrayList<String> extractedEmails = this.extractEmails(fieldContent);
            // A field holding no address is only logged at debug level and contributes nothing.
            if(extractedEmails.isEmpty()){
                log.debug("*** No email address found in field  '" + field.getName());
            }else{
                for(String email: extractedEmails){
                    Recipient r = new Recipient(email);
                    if(!output.contains(r) && ((excluded == null) || !excluded.contains(r))){
                        output.add(r);
                    }
                }
            }
        }
      
        // check recipients in given project roles and groups
        ArrayList<ApplicationUser> users = new ArrayList<ApplicationUser>();
        // Role members and group members are gathered into one list first. Users appearing in
        // several roles or groups are reduced to one recipient when added.
        st = new StringTokenizer(projectRoles, ",");
        while(st.hasMoreTokens()){
            users.addAll(UsersHelper.getUsersInRoleWithId(this.sesionIssue, st.nextToken().trim()));
        }
        st = new StringTokenizer(groups, ",");
        while(st.hasMoreTokens()){
            users.addAll(UsersHelper.getUsersFromGroup(st.nextToken().trim()));
        }
        for(ApplicationUser u : users){
            Recipient r = new Recipient(u);
            if(!output.contains(r) && ((excluded == null) || !excluded.contains(r))){
                output.add(r);
            }
        }
        // check explicit email addresses validity
        st = new StringTokenizer(emails, ",; ");
        while(st.hasMoreTokens()){
            String emailAddress = st.nextToken().trim().toLowerCase();
            if(this.validateEmailAddress(emailAddress)){
                Recipient r = new Recipient(emailAddress);
                if(!output.contains(r) && ((excluded == null) || !excluded.contains(r))){
                    output.add(r);
                }
            }else{
                log.error("*** Email address '" + emailAddress + "' has not valid format.");
            }
        }
        
        return output;
    }
    /**
     * Extract user(s) indicated in value of a given field according to its type
     * 
     * @param field generalized field containing user(s) data
     * @return ArrayList of user(s) extracted from value of the given field
     */
    private ArrayList<ApplicationUser> getUsersFromField(GeneralizedField field){
        ArrayList<ApplicationUser> output = new ArrayList<ApplicationUser>();

        // A group value expands to its members, and a string value is resolved against the issue's
        // project. Unknown value types, including null, are logged and yield no users.
        Object value = field.getValue(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
        if(value instanceof Group){  // single group
            output = UsersHelper.getUsersFromGroup((Group)value);
        }else if(value instanceof ApplicationUser){  // single-valued user pickers
            output.add((ApplicationUser)value);
        }else if(value instanceof Collection<?>){  // multi-valued user field
            for(Object o: (Collection<?>)value){
                if(o instanceof Group){
                    output.addAll(UsersHelper.getUsersFromGroup((Group)o));
                }else if(o instanceof ApplicationUser){
                    output.add((ApplicationUser)o);
                }else if(o instanceof String){
                    output.addAll(UsersHelper.extractUsers((String)o, this.sesionIssue.getProjectObject()));
                }else{
                    // An element of unexpected type is logged and skipped, and the remaining
                    // elements are still processed.
                    log.error("*** Error while retrieving email address of the destinatary from multi-valued field '" + field.getName() + "': unexpected value type for object '" + o + "'.");
                }
            }
        }else if(value instanceof String){
            output.addAll(UsersHelper.extractUsers((String)value, this.sesionIssue.getProjectObject()));
        }else{
            log.error("*** Error while retrieving email address of the destinatary from field '" + field.getName() + "': unexpected value type for object '" + value + "'.");
        }
        return output;
    }
    /**
     * Validate a given email address
     * 
     * @param emailAddress email address to be validated
     * @return true if it's a valid email address, otherwise return false
     */
    private boolean validateEmailAddress(String emailAddress){
        // Valid means InternetAddress.validate raised no AddressException.
        boolean output = true;
        try{
            (new InternetAddress(emailAddress)).validate();
        }catch(AddressException e){
            output = false;
        }
        return output;
    }
    /**
     * Check if the extension of the given file name is one of the given extensions
     * 
     * @param fileName attachment file name
     * @param extensions array of admitted extensions
     * @return true if the given file name has one of the extensions otherwise false
     */
  
    private boolean checkFileExtension(String fileName, String[] extensions){
        boolean output = false;
        // The greedy pattern strips everything up to the last dot. For example, "report.final.PDF"
        // gives "pdf". A name with no dot is compared whole, lowercased. The configured extensions
        // are not lowercased, so only lower-case entries can ever match.
        String fileExtension = fileName.replaceFirst("^.*\\.", "").toLowerCase();
        for(String e : extensions){
            if(fileExtension.equals(e)){
                output = true;
                break;
            }
        }
        return output;
    }
    /**
     * Create a array with email addressess with a input text. If no valid email address is found, return a empty array
     * 
     * @param input to extract email addresses
     * @return array of the addresses in string
     */
    private ArrayList<String> extractEmails(String input){
        ArrayList<String> output = new ArrayList<String>();
        if(input != null){
            // Matching ignores case and finds every address in the text. Results are trimmed,
            // lowercased and de-duplicated in order of first appearance. A null input gives an
            // empty list.
            int flags = Pattern.DOTALL | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE;
            Matcher m = Pattern.compile(this.EMAIL_REGEXP, flags).matcher(input);
            while(m.find()){
                String email = m.group().trim().toLowerCase();
                if(!output.contains(email)){
                    output.add(email);
                }
            }
        }
        return output;
    }
    /**
     * Retrieves the list of selected attachments filtering input config parameters
     * from post function
     * 
     * @return array with only selected attachments
     */
    private ArrayList<GeneralizedAttachment> getAttachments(){
        ArrayList<GeneralizedAttachment> attachments;
        String attachmentsParam = (String)this.args.get("attachments");
        ArrayList<GeneralizedAttachment> output = new ArrayList<GeneralizedAttachment>();
        // Only the exact value "none" disables attachments.
        if(!attachmentsParam.equals("none")){
            String sizeLimitParam = (String)this.args.get("sizeLimit");
            // The size limit is in kilobytes, and an empty value or 0 means no limit. Because of
            // integer division, a 2047-byte file counts as 1 KB and passes a limit of 1, while a
            // 2048-byte file counts as 2 and does not.
            int sizeLimit = (sizeLimitParam.isEmpty())? 0:Integer.parseInt(sizeLimitParam);
            String fileExtensionsParam = (String)this.args.get("fileExtensions");
            // Extensions may be separated by whitespace, commas or semicolons.
            String[] fileExtensions = fileExtensionsParam.split("\\s|,|;");
            String fileNames = (String)this.args.get("fileNames");
            Pattern fileNamesPattern = null;
            try{
                // An invalid name pattern is logged and left null. Filtering then relies on
                // extensions only, and the transition is not aborted.
                fileNamesPattern = Pattern.compile(fileNames);
            }catch(IllegalArgumentException e){
                log.error("*** Parameter 'fileNames' in post-function 'Send a custom email' is not a valir regular expression: " + fileNames);
            }
            // "all" takes every attachment. Any other value takes only the temporary attachments.
            if(attachmentsParam.equals("all")){
                attachments = AttachmentsHelper.getAllAttachments(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
            }else{
                attachments = AttachmentsHelper.getTemporaryGeneralizedAttachments(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
            }
            // filter
            for(GeneralizedAttachment a : attachments){
                // A file passes if it is within the size limit and one of these holds: neither an
                // extension nor a name filter is configured, its extension matches, or the name
                // pattern matches the whole file name.
                if(((sizeLimit == 0) || (a.getFilesize()/1024 <= sizeLimit))
                   && (((fileExtensionsParam.isEmpty() && fileNames.isEmpty())
                               || this.checkFileExtension(a.getFileName(), fileExtensions)
                               || ((fileNamesPattern != null) && fileNamesPattern.matcher(a.getFileName()).matches())
                       )
                )){
                    output.add(a);
                }
            }
        }        
        return output;
    }
    /**
     * Get the list of the email addresses, separated by comma, from an array of recipients
     * 
     * @param input array of recipients
     * @return the list of the email addresses, separated by comma
     */
    private String getCommaSeparatedList(ArrayList<Recipient> input){
        StringBuilder output = new StringBuilder();
        int n = input.size();
        for(int i = 0; i < n; i++){
            output.append(input.get(i).getEmailAddress());
            if(i < n - 1){
                output.append(",");
            }
        }
        return output.toString();
    }
    /**
     * Private class for modelling a recipient as email address or as user reference
     */
    private class Recipient{
        private final String emailAddress;
        private final ApplicationUser user;
        
        /**
         * Constructor for a recipient given by an email address.
         * 
         * @param emailAddress string in email address format
         */
        public Recipient(String emailAddress){
            // Addresses are trimmed and lowercased so that comparisons in equals ignore case and
            // surrounding spaces.
            this.emailAddress = emailAddress.trim().toLowerCase();
            this.user = null;
        }
        /**
         * Constructor for a recipient given by a user.
         * 
         * @param user user of the recipient
         */
        public Recipient(ApplicationUser user){
            this.emailAddress = null;
            this.user = user;
        }
        /**
         * Get email address of the recipient
         * 
         * @return email address of the recipient
         */
        public String getEmailAddress(){
            // For user recipients the address is read from the user on each call, trimmed and
            // lowercased.
            String output = this.emailAddress;
            if(this.emailAddress == null && this.user != null){
                output = this.user.getEmailAddress().trim().toLowerCase();
            }
            return output;
        }
        /**
         * Get name of the user in this recipient
         * 
         * @return name of the user in this recipient
         */
        public String getName(){
            String output = "";
            if(this.user != null){
                output = this.user.getName();
            }
            return output;
        }
        /**
         * Get the full name (display name) of the user in this recipient
         * 
         * @return full name of the user in this recipient
         */
        public String getFullName(){
            String output = "";
            if(this.user != null){
                output = this.user.getDisplayName();
            }
            return output;
        }
        /**
         * Get user
         * 
         * @return assigned user or null if a email address was assigned
         */
        public ApplicationUser getUser(){
            return this.user;
        }
        
        @Override
        public boolean equals(Object o)
        {
            // A user recipient matches only a recipient holding an equal user. An address-only
            // recipient matches any recipient, user or not, whose derived address is equal.
            return (o instanceof Recipient) && (((this.user != null) && this.user.equals(((Recipient)o).getUser()))
                                                || ((this.emailAddress != null) && this.emailAddress.equals(((Recipient)o).getEmailAddress()))
                                               );
        }
        /**
         * Get a string which identifies this recipient, with format 'Full (Display) Name <username@example.com>'
         * for users, or the plain email address otherwise
         * 
         * @return string which identifies this recipient
         */
        @Override
        public String toString(){
            String output;
            if(this.user != null){
                // Users are shown as "Display Name <address>", and address-only recipients as the
                // bare address.
                output = this.user.getDisplayName() + " <" + this.getEmailAddress() + ">";
            }else{
                output = this.getEmailAddress();
            }
            return output;
        }
    }
    /**
     * Private class for modelling a 'From' sender of email with address and name
     */
    private class Sender{
        private final String address;
        private final String name;
        
        public Sender(String address, String name){
            this.address = address;
            this.name = name;
        }
        
        public String getAddress(){
            return this.address;
        }
        
        public String getName(){
            return this.name;
        }
    }
}
