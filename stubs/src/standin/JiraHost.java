// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.util.TextUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.util.BeanUtil;

/**
 * Jira's part for the plug-in, and no more: loads atlassian-plugin.xml from the classpath, creates each module's
 * classes with the components their constructors ask for (InMemoryJira.instantiate), starts the components, and
 * drives the modules as Jira does: the workflow editor (factories and their templates, Velocity 1.7), the workflow
 * engine (InMemoryJira.validateTransition and transition), custom field types, JQL functions, REST resources and
 * webwork actions. The start ({@link #main}) prints the modules and runs a sample transition.
 */
public class JiraHost {

    private static final Logger log = Logger.getLogger(JiraHost.class);

    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    /** A registered module: the element it comes from, the created object and its templates by name. */
    public static class Module {
        public final String kind;
        public final String name;
        public final Object instance;
        /** Workflow modules: the condition, validator or function class (class.name of their descriptors). */
        public final String runtimeClass;
        public final Map<String, String> templates = new LinkedHashMap<String, String>();

        Module(String kind, String name, Object instance, String runtimeClass) {
            this.kind = kind;
            this.name = name;
            this.instance = instance;
            this.runtimeClass = runtimeClass;
        }

        @Override
        public String toString() {
            return kind + " " + name + ": " + instance.getClass().getName() + (runtimeClass == null ? "" : " / " + runtimeClass)
                    + (templates.isEmpty() ? "" : " " + templates.keySet());
        }
    }

    public final InMemoryJira jira;
    public final String pluginKey;
    /** The modules by the name Jira finds them under: key, JQL function name, action alias or REST path. */
    public final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    private final VelocityEngine velocity = new VelocityEngine();

    /** Installs an empty in-memory Jira and loads the plug-in into it. */
    public JiraHost() throws Exception {
        this(InMemoryJira.install());
    }

    /** Loads the plug-in; fails, naming each one, if a module's classes cannot be created. */
    public JiraHost(InMemoryJira jira) throws Exception {
        this.jira = jira;
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        velocity.init();
        InputStream in = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR);
        if (in == null) {
            throw new IllegalStateException(DESCRIPTOR + " is not on the classpath");
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        pluginKey = root.getAttribute("key");
        List<String> failures = new ArrayList<String>();
        for (Element e : children(root, null)) {
            try {
                load(e);
            } catch (Exception x) {
                Throwable cause = x.getCause() != null ? x.getCause() : x;
                failures.add(e.getTagName() + " " + e.getAttribute("key") + ": " + cause);
                log.error("Module " + e.getAttribute("key") + " cannot be created", cause);
            }
        }
        if (!failures.isEmpty()) {
            throw new IllegalStateException("Modules that cannot be created:\n" + String.join("\n", failures));
        }
    }

    private void load(Element e) throws Exception {
        String kind = e.getTagName();
        if (kind.startsWith("workflow-")) {
            String runtime = text(children(e, kind.substring("workflow-".length()) + "-class").get(0));
            jira.instantiate(runtime);
            add(e, new Module(kind, e.getAttribute("key"), jira.instantiate(e.getAttribute("class")), runtime));
        } else if (kind.equals("customfield-type")) {
            CalculatedCFType<?, ?> type = (CalculatedCFType<?, ?>) jira.instantiate(e.getAttribute("class"));
            type.init(pluginKey + ":" + e.getAttribute("key"));
            add(e, new Module(kind, e.getAttribute("key"), type, null));
        } else if (kind.equals("jql-function")) {
            Module m = new Module(kind, text(children(e, "fname").get(0)), jira.instantiate(e.getAttribute("class")), null);
            jira.addJqlFunction(m.name, (AbstractJqlFunction) m.instance);
            add(e, m);
        } else if (kind.equals("component")) {
            Object component = jira.instantiate(e.getAttribute("class"));
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
            add(e, new Module(kind, e.getAttribute("key"), component, null));
        } else if (kind.equals("webwork1")) {
            for (Element a : children(children(e, "actions").get(0), "action")) {
                add(a, new Module("webwork1 action", a.getAttribute("alias"), jira.instantiate(a.getAttribute("name")), null));
            }
        } else if (kind.equals("rest")) {
            String pkg = text(children(e, "package").get(0));
            URL dir = getClass().getClassLoader().getResource(pkg.replace('.', '/'));
            for (String file : new File(dir.toURI()).list()) {
                Class<?> c = file.endsWith(".class") ? Class.forName(pkg + "." + file.substring(0, file.length() - 6)) : null;
                if (c != null && c.isAnnotationPresent(Path.class)) {
                    add(e, new Module(kind, c.getAnnotation(Path.class).value(), jira.instantiate(c.getName()), null));
                }
            }
        }
    }

    /** Registers the module with its velocity resources (module templates, or an action's views). */
    private void add(Element e, Module m) {
        for (Element r : children(e, "resource")) {
            m.templates.put(r.getAttribute("name"), r.getAttribute("location"));
        }
        for (Element v : children(e, "view")) {
            m.templates.put(v.getAttribute("name"), text(v));
        }
        modules.put(m.name, m);
    }

    public Module module(String name) {
        Module m = modules.get(name);
        if (m == null) {
            throw new IllegalArgumentException("No module " + name);
        }
        return m;
    }

    // ================================================================ the workflow editor

    /** Saving the module's form: the factory's getDescriptorParams on the posted values, plus class.name. */
    public Map<String, String> configure(String key, Map<String, Object> form) {
        Module m = module(key);
        Map<String, String> args = new LinkedHashMap<String, String>();
        args.put("class.name", m.runtimeClass);
        for (Map.Entry<String, ?> a : ((WorkflowPluginFactory) m.instance).getDescriptorParams(form).entrySet()) {
            args.put(a.getKey(), a.getValue() == null ? null : a.getValue().toString());
        }
        return args;
    }

    /**
     * The workflow editor's add screen: renders the module's input template, collects its fields as a browser posts
     * them, sets the fields the user fills in (a null value unchecks or empties one) and saves (see configure).
     */
    public Map<String, String> post(String key, Map<String, String> filledIn) {
        return post(key, null, filledIn);
    }

    /** The edit screen (args: the stored args) or, for null args, the add screen: see post(key, filledIn). */
    public Map<String, String> post(String key, Map<String, String> args, Map<String, String> filledIn) {
        FormElement page = (FormElement) Jsoup.parse("<form>" + render(key, args == null ? "input-parameters" : "edit-parameters", args) + "</form>").selectFirst("form");
        Map<String, List<String>> posted = new LinkedHashMap<String, List<String>>();
        for (Connection.KeyVal field : page.formData()) {
            posted.computeIfAbsent(field.key(), k -> new ArrayList<String>()).add(field.value());
        }
        for (org.jsoup.nodes.Element area : page.select("textarea[name]")) {
            posted.put(area.attr("name"), new ArrayList<String>(Collections.singletonList(area.wholeText())));
        }
        for (org.jsoup.nodes.Element none : page.select("select[multiple]:not(:has(option[selected]))")) {
            posted.remove(none.attr("name"));
        }
        for (Map.Entry<String, String> f : filledIn.entrySet()) {
            posted.put(f.getKey(), f.getValue() == null ? null : Collections.singletonList(f.getValue()));
        }
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<String>> p : posted.entrySet()) {
            if (p.getValue() != null) {
                form.put(p.getKey(), p.getValue().toArray(new String[0]));
            }
        }
        return configure(key, form);
    }

    /** The workflow descriptor element the module's args make: a condition, validator or function of type "class". */
    @SuppressWarnings("unchecked")
    public AbstractDescriptor descriptor(String key, Map<String, String> args) {
        String kind = module(key).kind;
        if (kind.equals("workflow-condition")) {
            ConditionDescriptor c = new ConditionDescriptor();
            c.setType("class");
            c.getArgs().putAll(args);
            return c;
        } else if (kind.equals("workflow-validator")) {
            ValidatorDescriptor v = new ValidatorDescriptor();
            v.setType("class");
            v.getArgs().putAll(args);
            return v;
        }
        FunctionDescriptor f = new FunctionDescriptor();
        f.setType("class");
        f.getArgs().putAll(args);
        return f;
    }

    /**
     * A workflow editor screen: resource "input-parameters" (args null), "edit-parameters" or "view", with the
     * factory's getVelocityParams rendered through the module's template.
     */
    public String render(String key, String resource, Map<String, String> args) {
        Module m = module(key);
        Map<String, ?> params = ((WorkflowPluginFactory) m.instance).getVelocityParams(resource, args == null ? null : descriptor(key, args));
        return merge(m.templates.get(resource), params);
    }

    /** Renders a template from the classpath with Velocity 1.7, with $textutils as Jira gives it. */
    public String merge(String template, Map<String, ?> params) {
        StringWriter out = new StringWriter();
        Map<String, Object> context = new HashMap<String, Object>(params);
        context.put("textutils", new TextUtils());
        velocity.mergeTemplate(template.replaceFirst("^/", ""), "UTF-8", new VelocityContext(context), out);
        return out.toString();
    }

    /**
     * Adds a workflow of two statuses used by the project, whose one transition (action id 11) carries the given
     * conditions, validators and post-functions (see {@link #descriptor}).
     */
    public InMemoryWorkflow addWorkflow(String name, Project project, String from, String transition, String to, AbstractDescriptor... parts) {
        StringWriter conditions = new StringWriter();
        StringWriter validators = new StringWriter();
        StringWriter functions = new StringWriter();
        for (AbstractDescriptor d : parts) {
            PrintWriter w = new PrintWriter(d instanceof ConditionDescriptor ? conditions : d instanceof ValidatorDescriptor ? validators : functions);
            d.writeXML(w, 0);
            w.flush();
        }
        String xml = "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
                + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\"><workflow><initial-actions><action id=\"1\" name=\"Create\"><results>"
                + "<unconditional-result old-status=\"Finished\" status=\"Open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"" + from + "\"><actions><action id=\"11\" name=\"" + transition + "\">"
                + (conditions.getBuffer().length() == 0 ? "" : "<restrict-to><conditions type=\"AND\">" + conditions + "</conditions></restrict-to>")
                + (validators.getBuffer().length() == 0 ? "" : "<validators>" + validators + "</validators>")
                + "<results><unconditional-result old-status=\"Finished\" status=\"Underway\" step=\"2\">"
                + (functions.getBuffer().length() == 0 ? "" : "<post-functions>" + functions + "</post-functions>")
                + "</unconditional-result></results></action></actions></step>"
                + "<step id=\"2\" name=\"" + to + "\"/></steps></workflow>";
        return jira.addWorkflow(name, xml, project);
    }

    // ================================================================ the workflow engine, fields, JQL, REST, webwork

    /**
     * Runs the workflow action on the issue as the user does from the issue screen: conditions, validators, then
     * post-functions and the end-of-transition event ("eventsource" "workflow"), all by InMemoryJira's engine.
     */
    public IssueResult transition(ApplicationUser user, Issue issue, int actionId) {
        return transition(user, issue, actionId, Collections.<String, String[]>emptyMap());
    }

    /** The same with values entered on the transition screen, by the names the browser posts (see InMemoryJira.enter). */
    public IssueResult transition(ApplicationUser user, Issue issue, int actionId, Map<String, String[]> screen) {
        jira.setLoggedInUser(user);
        IssueInputParametersImpl entered = new IssueInputParametersImpl();
        entered.getActionParameters().putAll(screen);
        return jira.transition(user, jira.validateTransition(user, issue.getId(), actionId, entered));
    }

    /** Adds a custom field of one of the plug-in's field types (customfield-type key): the field's type is the module. */
    public CustomField addCustomField(String typeKey, String name) {
        return jira.addCustomField((CalculatedCFType<?, ?>) module(typeKey).instance, name);
    }

    /** The field's value on the issue, read through the field type as the issue screen does. */
    public Object customFieldValue(String typeKey, CustomField field, Issue issue) {
        return ((CalculatedCFType<?, ?>) module(typeKey).instance).getValueFromIssue(field, issue);
    }

    /** The field's "view" resource on the issue screen: the type's velocity parameters plus the value, as Jira puts them. */
    public String customFieldView(String typeKey, CustomField field, Issue issue) {
        Module m = module(typeKey);
        Map<String, Object> params = new HashMap<String, Object>(((CalculatedCFType<?, ?>) m.instance).getVelocityParameters(issue, field, null));
        params.put("value", customFieldValue(typeKey, field, issue));
        return merge(m.templates.get("view"), params);
    }

    /** A GET on a REST resource path (e.g. "/parser/check-expression"): the matching method, with its query parameters. */
    public Response get(String path, Map<String, String> query) throws Exception {
        for (Module m : modules.values()) {
            for (Method method : m.kind.equals("rest") ? m.instance.getClass().getMethods() : new Method[0]) {
                Path p = method.getAnnotation(Path.class);
                if (method.isAnnotationPresent(GET.class) && p != null && path.equals(m.name + p.value())) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        for (Annotation a : method.getParameterAnnotations()[i]) {
                            String value = a instanceof QueryParam ? query.get(((QueryParam) a).value()) : null;
                            args[i] = types[i] == int.class ? Integer.valueOf(value == null ? "0" : value) : value;
                        }
                    }
                    return (Response) method.invoke(m.instance, args);
                }
            }
        }
        throw new IllegalArgumentException("No GET resource at " + path);
    }

    /**
     * A request to alias!command.jspa with these parameters, as webwork runs it: a new action, its setters fed from
     * the parameters, the command's do-method. Returns the result's view rendered with $action, or the result.
     */
    public String execute(String alias, String command, final Map<String, String[]> parameters) throws Exception {
        Module m = module(alias);
        ActionSupport action = (ActionSupport) jira.instantiate(m.instance.getClass().getName());
        ActionContext.setParameters(parameters);
        ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    String[] values = args != null && args.length == 1 ? parameters.get(args[0]) : null;
                    return method.getName().equals("getParameterMap") ? parameters
                            : method.getName().equals("getParameterValues") ? values
                            : method.getName().equals("getParameter") && values != null ? values[0] : null;
                }));
        BeanUtil.setProperties(parameters, action);
        if (command != null) {
            action.setCommand(command);
        }
        String result = action.execute();
        String view = m.templates.get(result);
        return view == null ? result : merge(view, Collections.singletonMap("action", action));
    }

    // ================================================================ the start

    /**
     * The sample: project PRJ with a workflow Open -> In Progress whose transition "Start progress" has a boolean
     * expression condition, a regular expression validator on the summary and a post-function copying a parsed text
     * into the description, each configured through its factory. Creates an issue with the summary and runs the
     * transition as user admin, printing the issue before and after. Returns the result.
     */
    public IssueResult runSample(String summary) {
        Values.User admin = jira.addUser("admin", "Ada Admin", "admin@example.com");
        jira.setLoggedInUser(admin);
        Project project = jira.addProject("PRJ", "Sample project", admin);
        IssueType task = jira.addIssueType("Task", false);
        String[][] parts = {
                {"math-expressions-condition", "expression", "%{00000} != \"\""},
                {"if-matches-regexp-validator", "typeOfInput", "field", "selectedGeneralizedField", "0", "regularExpression", "[A-Z].*",
                        "failureMessage", "The summary must start with a capital letter."},
                {"copy-parsed-text-function", "selectedTargetGeneralizedField", "1", "textToParse", "%{00015} started by %{00005}"}};
        List<AbstractDescriptor> descriptors = new ArrayList<AbstractDescriptor>();
        for (String[] part : parts) {
            Map<String, String> filledIn = new HashMap<String, String>();
            for (int i = 1; i < part.length; i += 2) {
                filledIn.put(part[i], part[i + 1]);
            }
            Map<String, String> args = post(part[0], filledIn);
            System.out.println(part[0] + ": " + render(part[0], "view", args).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim());
            descriptors.add(descriptor(part[0], args));
        }
        addWorkflow("Sample workflow", project, "Open", "Start progress", "In Progress", descriptors.toArray(new AbstractDescriptor[0]));
        Issue issue = jira.addIssue(project, task, summary);
        System.out.println("Before: " + describe(issue.getId()));
        IssueResult result = transition(admin, issue, 11);
        System.out.println((result.isValid() ? "After:  " : "Refused: " + result.getErrorCollection() + "\nAfter:  ")
                + describe(issue.getId()));
        return result;
    }

    private String describe(Long id) {
        InMemoryIssue i = (InMemoryIssue) jira.getIssueObject(id);
        return i.getKey() + " [" + i.getStatusObject().getName() + "] summary \"" + i.getSummary() + "\", description \"" + i.getDescription() + "\"";
    }

    /** The start: loads the descriptor, prints the registered modules and runs the sample transition. */
    public static void main(String[] args) throws Exception {
        JiraHost host = new JiraHost();
        host.jira.setPrintMails(true);
        System.out.println("Plug-in " + host.pluginKey + ": " + host.modules.size() + " modules");
        for (Module m : host.modules.values()) {
            System.out.println("  " + m);
        }
        host.runSample(args.length > 0 ? args[0] : "Fix the login page");
    }

    // ================================================================ XML

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element e) {
        return e.getTextContent().trim();
    }
}
