// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A parsed JQL query and its evaluation against the store. It takes: clauses "field op value" with the
 * operators =, !=, IN, NOT IN, IS [NOT] EMPTY/NULL, ~, !~, &gt;, &gt;=, &lt;, &lt;=; AND, OR, NOT and
 * parentheses; ORDER BY field [ASC|DESC], ...; values as words, quoted strings, lists "(a, b)" and the
 * functions currentUser(), now(), membersOf(group) and those added with InMemoryJira.addJqlFunction. Fields: key (issuekey, issue, id), project, issuetype (type), status,
 * statusCategory, resolution, priority, assignee, reporter, creator, labels, parent, summary, description,
 * environment, component, fixVersion, affectedVersion, created, updated, duedate, resolutiondate, cf[id]
 * and custom fields by name.
 */
public class Jql implements Query {

    final String text;
    final Node where;
    final List<String[]> orderBy;

    private Jql(String text, Node where, List<String[]> orderBy) {
        this.text = text;
        this.where = where;
        this.orderBy = orderBy;
    }

    public String getQueryString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    // ---------------------------------------------------------------- parsing

    public static Jql parse(String text) throws JqlParseException {
        Parser p = new Parser(text == null ? "" : text);
        Node where = null;
        if (!p.atEnd() && !p.peekWord("order")) {
            where = p.or();
        }
        List<String[]> order = new ArrayList<String[]>();
        if (p.acceptWord("order")) {
            p.expectWord("by");
            do {
                String field = p.value();
                String dir = p.acceptWord("desc") ? "desc" : (p.acceptWord("asc") ? "asc" : "asc");
                order.add(new String[] {field, dir});
            } while (p.accept(","));
        }
        if (!p.atEnd()) {
            throw p.error("Unexpected '" + p.peek() + "'");
        }
        return new Jql(text, where, order);
    }

    interface Node {
        boolean matches(InMemoryIssue issue);
    }

    private static class Parser {
        final List<String> tokens = new ArrayList<String>();
        final List<Boolean> quoted = new ArrayList<Boolean>();
        final String text;
        int pos;

        Parser(String text) throws JqlParseException {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"' || c == '\'') {
                    StringBuilder b = new StringBuilder();
                    int j = i + 1;
                    while (j < text.length() && text.charAt(j) != c) {
                        if (text.charAt(j) == '\\' && j + 1 < text.length()) {
                            j++;
                        }
                        b.append(text.charAt(j++));
                    }
                    if (j >= text.length()) {
                        throw error("Unterminated string at " + i);
                    }
                    add(b.toString(), true);
                    i = j + 1;
                } else if ("(),".indexOf(c) >= 0) {
                    add(String.valueOf(c), false);
                    i++;
                } else if ("=!<>~".indexOf(c) >= 0) {
                    int j = i + 1;
                    if (j < text.length() && (text.charAt(j) == '=' || (c == '!' && text.charAt(j) == '~'))) {
                        j++;
                    }
                    add(text.substring(i, j), false);
                    i = j;
                } else if (c == '&' || c == '|') {
                    int j = i + (i + 1 < text.length() && text.charAt(i + 1) == c ? 2 : 1);
                    add(c == '&' ? "and" : "or", false);
                    i = j;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=!<>~\"'&|".indexOf(text.charAt(j)) < 0) {
                        if (text.charAt(j) == '[') {
                            while (j < text.length() && text.charAt(j) != ']') {
                                j++;
                            }
                        }
                        j++;
                    }
                    add(text.substring(i, Math.min(j, text.length())), false);
                    i = j;
                }
            }
        }

        private void add(String token, boolean isQuoted) {
            tokens.add(token);
            quoted.add(isQuoted);
        }

        JqlParseException error(final String message) {
            final String full = "Error in the JQL Query: " + message + " (query: " + text + ")";
            return new JqlParseException(new JqlParseErrorMessage() {
                public String getLocalizedErrorMessage(I18nHelper i18n) {
                    return full;
                }

                @Override
                public String toString() {
                    return full;
                }
            });
        }

        boolean atEnd() { return pos >= tokens.size(); }
        String peek() { return atEnd() ? null : tokens.get(pos); }
        boolean peekWord(String w) { return !atEnd() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(w); }

        boolean acceptWord(String w) {
            if (peekWord(w)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean accept(String symbol) {
            if (!atEnd() && !quoted.get(pos) && tokens.get(pos).equals(symbol)) {
                pos++;
                return true;
            }
            return false;
        }

        void expectWord(String w) throws JqlParseException {
            if (!acceptWord(w)) {
                throw error("Expected '" + w + "' but found '" + peek() + "'");
            }
        }

        String value() throws JqlParseException {
            if (atEnd()) {
                throw error("Unexpected end of the query");
            }
            return tokens.get(pos++);
        }

        Node or() throws JqlParseException {
            Node left = and();
            while (acceptWord("or")) {
                final Node a = left;
                final Node b = and();
                left = new Node() {
                    public boolean matches(InMemoryIssue i) { return a.matches(i) || b.matches(i); }
                };
            }
            return left;
        }

        Node and() throws JqlParseException {
            Node left = not();
            while (acceptWord("and")) {
                final Node a = left;
                final Node b = not();
                left = new Node() {
                    public boolean matches(InMemoryIssue i) { return a.matches(i) && b.matches(i); }
                };
            }
            return left;
        }

        Node not() throws JqlParseException {
            if (acceptWord("not") || accept("!")) {
                final Node n = not();
                return new Node() {
                    public boolean matches(InMemoryIssue i) { return !n.matches(i); }
                };
            }
            if (accept("(")) {
                Node n = or();
                if (!accept(")")) {
                    throw error("Expected ')'");
                }
                return n;
            }
            return clause();
        }

        Node clause() throws JqlParseException {
            final String field = value();
            final String op;
            if (acceptWord("not")) {
                expectWord("in");
                op = "not in";
            } else if (acceptWord("in")) {
                op = "in";
            } else if (acceptWord("is")) {
                op = acceptWord("not") ? "is not" : "is";
            } else if (!atEnd() && !quoted.get(pos) && "= != ~ !~ > >= < <=".contains(peek()) && peek().matches("[=!<>~]+")) {
                op = value();
            } else {
                throw error("Expected an operator after '" + field + "' but found '" + peek() + "'");
            }
            final List<Object> values = new ArrayList<Object>();
            boolean list = accept("(");
            do {
                String v = value();
                if (accept("(")) {
                    List<String> args = new ArrayList<String>();
                    while (!accept(")")) {
                        args.add(value());
                        accept(",");
                    }
                    values.add(new Function(v, args));
                } else {
                    values.add(v);
                }
            } while (list && accept(","));
            if (list && !accept(")")) {
                throw error("Expected ')' after the list of values");
            }
            if ((op.equals("is") || op.equals("is not")) && !"empty".equalsIgnoreCase(values.get(0).toString())
                    && !"null".equalsIgnoreCase(values.get(0).toString())) {
                throw error("IS takes EMPTY or NULL");
            }
            // Any operator is kept with any field, and so is any function name. Jira instead
            // validates the query before searching: it rejects an operator the field does not
            // support, such as ~ on status or > on project, and it lets each function check its
            // own arguments.
            return new Clause(field, op, values);
        }
    }

    /** A function in a value: currentUser(), now(), membersOf(group) or one added with InMemoryJira.addJqlFunction. */
    private static class Function implements FunctionOperand {
        final String name;
        final List<String> args;

        Function(String name, List<String> args) {
            this.name = name;
            this.args = args;
        }

        public String getName() { return name; }
        public List<String> getArgs() { return args; }

        /** The values it stands for, as literals. */
        List<String> literals() {
            InMemoryJira jira = InMemoryJira.jira();
            List<String> out = new ArrayList<String>();
            String n = name.toLowerCase(Locale.ROOT);
            if (n.equals("now")) {
                out.add("now()");
            } else if (n.equals("currentuser")) {
                if (jira.getLoggedInUser() != null) {
                    out.add(jira.getLoggedInUser().getName());
                }
            } else if (n.equals("membersof")) {
                out.addAll(jira.getUserNamesInGroup(args.isEmpty() ? null : args.get(0)));
            } else if (jira.jqlFunctions.containsKey(n)) {
                // The plug-in's function gets null for the query creation context and for the
                // clause, where Jira passes the searching user's context and the terminal clause.
                // Only each literal's long value is read, so a literal holding a string comes out
                // as the text "null".
                List<QueryLiteral> values = jira.jqlFunctions.get(n).getValues(null, this, null);
                for (QueryLiteral l : values) {
                    out.add(String.valueOf(l.getLongValue()));
                }
            } else {
                throw new IllegalArgumentException("Unable to find JQL function '" + name + "'");
            }
            return out;
        }

        @Override
        public String toString() {
            return name + "(" + String.join(", ", args) + ")";
        }
    }

    // ---------------------------------------------------------------- evaluation

    public boolean matches(InMemoryIssue issue) {
        return where == null || where.matches(issue);
    }

    private static class Clause implements Node {
        final String field;
        final String op;
        final List<Object> operands;

        Clause(String field, String op, List<Object> operands) {
            this.field = field;
            this.op = op;
            this.operands = operands;
        }

        public boolean matches(InMemoryIssue issue) {
            List<Object> actual = fieldValues(field, issue);
            List<String> values = new ArrayList<String>();
            for (Object o : operands) {
                if (o instanceof Function) {
                    values.addAll(((Function) o).literals());
                } else {
                    values.add((String) o);
                }
            }
            if (op.equals("is")) {
                return actual.isEmpty();
            }
            if (op.equals("is not")) {
                return !actual.isEmpty();
            }
            if (op.equals("~") || op.equals("!~")) {
                boolean contains = false;
                for (Object a : actual) {
                    contains |= containsWords(String.valueOf(a), values.get(0));
                }
                return op.equals("~") == contains;
            }
            boolean any = false;
            for (String v : values) {
                if (v.equalsIgnoreCase("empty") || v.equalsIgnoreCase("null")) {
                    any |= actual.isEmpty();
                    continue;
                }
                for (Object a : actual) {
                    if (op.startsWith(">") || op.startsWith("<")) {
                        int c = compare(a, v);
                        any |= op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
                    } else {
                        // A literal that names no existing status, project, issue type, user and
                        // so on just matches nothing here, while Jira's validation reports that
                        // the value does not exist for the field.
                        any |= same(a, v);
                    }
                }
            }
            if (op.equals("!=") || op.equals("not in")) {
                return !actual.isEmpty() && !any;
            }
            return any;
        }
    }

    /** Jira's text search, simplified: every word of the value appears in the text ("*" a wildcard). */
    static boolean containsWords(String text, String value) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : value.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (w.isEmpty()) {
                continue;
            }
            String regex = "(?s).*\\b" + Pattern.quote(w).replace("*", "\\E\\w*\\Q") + ".*";
            if (!lower.matches(regex)) {
                return false;
            }
        }
        return true;
    }

    /** The values an issue has in a field (empty when the field is empty). */
    static List<Object> fieldValues(String field, InMemoryIssue i) {
        InMemoryJira jira = InMemoryJira.jira();
        String f = field.toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<Object>();
        if (f.equals("key") || f.equals("issuekey") || f.equals("issue") || f.equals("id")) {
            out.add(i);
        } else if (f.equals("project")) {
            out.add(i.getProjectObject());
        } else if (f.equals("issuetype") || f.equals("type")) {
            out.add(i.getIssueTypeObject());
        } else if (f.equals("status")) {
            out.add(i.getStatusObject());
        } else if (f.equals("statuscategory")) {
            out.add(i.getStatusObject() == null ? null : i.getStatusObject().getStatusCategory());
        } else if (f.equals("resolution")) {
            out.add(i.getResolutionObject());
        } else if (f.equals("priority")) {
            out.add(i.getPriorityObject());
        } else if (f.equals("assignee")) {
            out.add(i.getAssignee());
        } else if (f.equals("reporter")) {
            out.add(i.getReporter());
        } else if (f.equals("creator")) {
            out.add(i.getCreator());
        } else if (f.equals("labels")) {
            out.addAll(i.labels);
        } else if (f.equals("parent")) {
            out.add(i.parentId == null ? null : jira.issues.get(i.parentId));
        } else if (f.equals("summary")) {
            out.add(i.summary);
        } else if (f.equals("description")) {
            out.add(i.description);
        } else if (f.equals("environment")) {
            out.add(i.environment);
        } else if (f.equals("text")) {
            // Only summary and description are searched. Jira's text field also covers
            // environment, comments and the text custom fields.
            out.add(i.summary + " " + (i.description == null ? "" : i.description));
        } else if (f.equals("component")) {
            out.addAll(i.getComponents());
        } else if (f.equals("fixversion")) {
            out.addAll(i.getFixVersions());
        } else if (f.equals("affectedversion")) {
            out.addAll(i.getAffectedVersions());
        } else if (f.equals("created") || f.equals("createddate")) {
            out.add(i.created);
        } else if (f.equals("updated") || f.equals("updateddate")) {
            out.add(i.updated);
        } else if (f.equals("duedate") || f.equals("due")) {
            out.add(i.dueDate);
        } else if (f.equals("resolutiondate") || f.equals("resolved")) {
            out.add(i.resolutionDate);
        } else {
            Values.CustomFieldImpl cf = customField(field);
            if (cf == null) {
                // An unknown field only shows up when an issue is matched, as an
                // IllegalArgumentException, so a query run over no issues passes. Jira rejects
                // such a field when it validates the query, whatever the issues.
                throw new IllegalArgumentException("Field '" + field + "' does not exist");
            }
            Object v = i.getCustomFieldValue(cf);
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else if (v instanceof Map) {
                out.addAll(((Map<?, ?>) v).values());
            } else {
                out.add(v);
            }
        }
        out.removeAll(Collections.singleton(null));
        return out;
    }

    static Values.CustomFieldImpl customField(String field) {
        InMemoryJira jira = InMemoryJira.jira();
        java.util.regex.Matcher m = Pattern.compile("(?i)cf\\[(\\d+)\\]|customfield_(\\d+)").matcher(field);
        if (m.matches()) {
            return jira.customFields.get(Long.valueOf(m.group(1) != null ? m.group(1) : m.group(2)));
        }
        for (Values.CustomFieldImpl f : jira.customFields.values()) {
            if (f.name.equalsIgnoreCase(field)) {
                return f;
            }
        }
        return null;
    }

    /** Whether a field value is what the literal names: by key, id or name, whatever the value is. */
    static boolean same(Object a, String literal) {
        InMemoryJira jira = InMemoryJira.jira();
        if (a instanceof InMemoryIssue) {
            InMemoryIssue i = (InMemoryIssue) a;
            return i.key.equalsIgnoreCase(literal) || i.id.toString().equals(literal);
        }
        if (a instanceof Values.User) {
            Values.User u = (Values.User) a;
            return u.key.equalsIgnoreCase(literal) || u.name.equalsIgnoreCase(literal);
        }
        if (a instanceof Values.ProjectImpl) {
            Values.ProjectImpl p = (Values.ProjectImpl) a;
            return p.key.equalsIgnoreCase(literal) || p.name.equalsIgnoreCase(literal) || p.id.toString().equals(literal);
        }
        if (a instanceof Values.Constant) {
            Values.Constant c = (Values.Constant) a;
            return c.id.equals(literal) || c.name.equalsIgnoreCase(literal);
        }
        if (a instanceof Values.Category) {
            Values.Category c = (Values.Category) a;
            return c.name.equalsIgnoreCase(literal) || c.id.toString().equals(literal) || literal.equalsIgnoreCase(c.key);
        }
        if (a instanceof Values.OptionImpl) {
            Values.OptionImpl o = (Values.OptionImpl) a;
            return o.value.equalsIgnoreCase(literal) || o.id.toString().equals(literal);
        }
        if (a instanceof Values.VersionImpl) {
            Values.VersionImpl v = (Values.VersionImpl) a;
            return v.name.equalsIgnoreCase(literal) || v.id.toString().equals(literal);
        }
        if (a instanceof Values.ComponentImpl) {
            Values.ComponentImpl c = (Values.ComponentImpl) a;
            return c.name.equalsIgnoreCase(literal) || c.id.toString().equals(literal);
        }
        if (a instanceof Group) {
            return ((Group) a).getName().equalsIgnoreCase(literal);
        }
        if (a instanceof Label) {
            return ((Label) a).getLabel().equalsIgnoreCase(literal);
        }
        if (a instanceof Number || a instanceof Date) {
            return compare(a, literal) == 0;
        }
        return String.valueOf(a).equalsIgnoreCase(literal);
    }

    /** Orders a field value against a literal: numbers as numbers, dates as JQL dates, the rest as text. */
    static int compare(Object a, String literal) {
        InMemoryJira jira = InMemoryJira.jira();
        if (a instanceof Number) {
            // A literal that is not a number throws NumberFormatException here, where Jira rejects
            // the query with a validation message.
            return Double.compare(((Number) a).doubleValue(), Double.parseDouble(literal));
        }
        if (a instanceof Date) {
            Date d = literal.equalsIgnoreCase("now()") ? new Date() : jira.convertToDate(literal);
            if (d == null) {
                throw new IllegalArgumentException("Not a date: " + literal);
            }
            return ((Date) a).compareTo(d);
        }
        if (a instanceof InMemoryIssue) {
            InMemoryIssue other = (InMemoryIssue) jira.getIssueByKeyIgnoreCase(literal);
            return other == null ? 1 : Long.compare(((InMemoryIssue) a).id, other.id);
        }
        return String.valueOf(a).compareToIgnoreCase(literal);
    }

    /** Sorts found issues as ORDER BY asks (empty values last). */
    void sort(List<Issue> found) {
        if (orderBy.isEmpty()) {
            return;
        }
        Collections.sort(found, new Comparator<Issue>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(Issue x, Issue y) {
                for (String[] o : orderBy) {
                    Comparable a = sortKey(o[0], (InMemoryIssue) x);
                    Comparable b = sortKey(o[0], (InMemoryIssue) y);
                    int c = a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareTo(b);
                    if (c != 0) {
                        return o[1].equals("desc") ? (a == null || b == null ? c : -c) : c;
                    }
                }
                return 0;
            }
        });
    }

    @SuppressWarnings("rawtypes")
    private static Comparable sortKey(String field, InMemoryIssue i) {
        List<Object> v = fieldValues(field, i);
        if (v.isEmpty()) {
            return null;
        }
        Object a = v.get(0);
        if (a instanceof InMemoryIssue) {
            return ((InMemoryIssue) a).id;
        }
        if (a instanceof Values.PriorityImpl) {
            return -((Values.PriorityImpl) a).sequence;
        }
        if (a instanceof Number) {
            return ((Number) a).doubleValue();
        }
        if (a instanceof Date) {
            return (Date) a;
        }
        return String.valueOf(a).toLowerCase(Locale.ROOT);
    }
}
