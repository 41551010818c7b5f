// Stand-in for Bitbucket Server itself: loads the plugin through its own Spring wiring and atlassian-plugin.xml,
// and does Bitbucket's part of each of the plugin's jobs from the command line, over real git repositories.
package com.galbevel.standin.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.event.branch.BranchHookRequest;
import com.atlassian.bitbucket.event.tag.TagHookRequest;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.hook.repository.RepositoryMergeCheck;
import com.atlassian.bitbucket.hook.repository.RepositoryPushHookRequest;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.scm.CommandFailedException;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.setting.Settings;
import com.atlassian.bitbucket.setting.SettingsValidator;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.sal.api.component.ComponentLocator;
import com.galbevel.standin.bitbucket.GitModel.GitRef;
import com.galbevel.standin.bitbucket.GitModel.GitRefChange;
import com.galbevel.standin.bitbucket.GitModel.GitRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

/**
 * Usage: bitbucket &lt;command&gt; ..., one command a job; exits 0 when accepted, 1 when refused.
 * The Jira links come from the setting {@value HttpApplicationLinkService#LINKS_VARIABLE}.
 */
public class BitbucketHost implements AutoCloseable {

    /**
     * The field of the hook's settings form; the value is kept in the repository's git config.
     */
    public static final String SETTING_FIELD = "commit-policy-id";

    private static final String SETTING_CONFIG_KEY = "bitbucket." + SETTING_FIELD;

    private static final String ZERO_HASH = "0".repeat(40);

    private static final String USAGE = String.join("\n",
            "Usage: bitbucket enable <repo> <setting>        save the hook's setting and install its pre-receive hook",
            "       bitbucket pre-receive                     (run by git during a push into an enabled repository)",
            "       bitbucket branch|tag <repo> create <name> <start-point>",
            "       bitbucket branch|tag <repo> delete <name>",
            "       bitbucket merge <repo> <from-branch> <to-branch>",
            "       bitbucket get <path?query>");

    private final PrintStream out;
    private final String links;
    private final PluginDescriptor descriptor = new PluginDescriptor();
    private final GitServices git = new GitServices();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final ClassPathXmlApplicationContext pluginContext;

    /**
     * Starts the host's services and loads the plugin's own META-INF/spring/plugin-context.xml as a child of them.
     */
    public BitbucketHost(String links, PrintStream out) {
        this.links = links == null ? "" : links;
        this.out = out;
        // Every call runs as the operating-system user who started this JVM, while Bitbucket's
        // AuthenticationContext gives the user signed in to the server.
        ApplicationUser user = () -> System.getProperty("user.name");
        hostContext.registerBean(GitServices.class, () -> git);
        hostContext.registerBean(HttpApplicationLinkService.class, () -> new HttpApplicationLinkService(this.links));
        hostContext.registerBean(SoyRenderer.class, () -> new SoyRenderer(descriptor));
        hostContext.registerBean(AuthenticationContext.class, () -> () -> user);
        hostContext.refresh();
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> type) {
                return hostContext.getBeanProvider(type).getIfAvailable();
            }
        });
        // Bitbucket loads a plugin as an OSGi bundle; here plugin-context.xml is read straight
        // from the classpath as a child of hostContext, so beans the plugin needs from the host
        // resolve from the parent.
        pluginContext = new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/plugin-context.xml"}, hostContext);
    }

    public static void main(String[] args) throws Exception {
        int status;
        try (BitbucketHost host = new BitbucketHost(System.getenv(HttpApplicationLinkService.LINKS_VARIABLE), System.out)) {
            status = host.run(args);
        } catch (RuntimeException ex) {
            System.err.println(String.format("error: %s", ex.getMessage()));
            status = 2;
        }
        System.out.flush();
        System.exit(status);
    }

    public int run(String... args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        if ("enable".equals(command) && args.length == 3) {
            return enable(new File(args[1]), args[2]);
        } else if ("pre-receive".equals(command)) {
            return preReceive(new File("."), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } else if (("branch".equals(command) || "tag".equals(command)) && args.length >= 4
                && ("create".equals(args[2]) && args.length == 5 || "delete".equals(args[2]) && args.length == 4)) {
            return changeRef("tag".equals(command), new File(args[1]), args[3], args.length == 5 ? args[4] : null);
        } else if ("merge".equals(command) && args.length == 4) {
            return merge(new File(args[1]), args[2], args[3]);
        } else if ("get".equals(command) && args.length == 2) {
            return get(URI.create(args[1]));
        }
        out.println(USAGE);
        return 2;
    }

    public GitServices services() {
        return git;
    }

    @SuppressWarnings("unchecked")
    public PreRepositoryHook<RepositoryHookRequest> hook() {
        return component(descriptor.module("repository-hook", null).getAttribute("class"), PreRepositoryHook.class);
    }

    public RepositoryMergeCheck mergeCheck() {
        return component(descriptor.module("repository-merge-check", null).getAttribute("class"), RepositoryMergeCheck.class);
    }

    /**
     * The plugin's component of that class, as its Spring context created it.
     */
    private <T> T component(String className, Class<T> type) {
        try {
            return type.cast(pluginContext.getBean(Class.forName(className)));
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(String.format("atlassian-plugin.xml names the missing class %s", className), ex);
        }
    }

    private int enable(File directory, String setting) throws IOException {
        GitRepository repository = git.repository(directory);
        Map<String, Object> values = Map.of(SETTING_FIELD, setting);
        Map<String, String> errors = new LinkedHashMap<>();
        SettingsValidator validator = component(PluginDescriptor.text(descriptor.module("repository-hook", null), "validator"), SettingsValidator.class);
        validator.validate(() -> values, errors::put, new Scope() { });
        if (!errors.isEmpty()) {
            errors.forEach((field, message) -> out.println(String.format("%s: %s", field, message)));
            return 1;
        }
        git.builder(repository).command("config").argument(SETTING_CONFIG_KEY).argument(setting).call();

        List<String> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(new File(entry).getAbsolutePath());
        }
        File hook = new File(repository.getDirectory(), "hooks/pre-receive");
        hook.getParentFile().mkdirs();
        // Bitbucket calls its hooks inside the server, but here git runs this script, which starts
        // a new JVM with the same classpath and links, so the plugin is loaded afresh for each
        // push.
        Files.writeString(hook.toPath(), String.format("#!/bin/sh\n# Written by the stand-in Bitbucket host: the commit policy hook checks each push.\n%s=%s exec %s -cp %s %s pre-receive\n",
                HttpApplicationLinkService.LINKS_VARIABLE, quote(links), quote(System.getProperty("java.home") + "/bin/java"),
                quote(String.join(File.pathSeparator, classpath)), BitbucketHost.class.getName()));
        hook.setExecutable(true);
        out.println(String.format("Saved %s=%s for %s and installed its pre-receive hook", SETTING_FIELD, setting, repository));
        return 0;
    }

    /**
     * @return the saved hook settings, or null when the hook is not enabled in the repository
     */
    private Settings settings(GitRepository repository) {
        try {
            Map<String, Object> values = Map.of(SETTING_FIELD, git.builder(repository).command("config").argument(SETTING_CONFIG_KEY).call().trim());
            return () -> values;
        } catch (CommandFailedException ex) {
            return null;
        }
    }

    /**
     * Reads git's "&lt;old&gt; &lt;new&gt; &lt;ref&gt;" lines into one push request.
     */
    int preReceive(File directory, BufferedReader input) throws IOException {
        GitRepository repository = git.repository(directory);
        List<RefChange> refChanges = new ArrayList<>();
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] fields = line.trim().split(" ");
            if (fields.length == 3) {
                boolean tag = fields[2].startsWith("refs/tags/");
                // git gives one "old new ref" line per ref, and a hash of zeros stands for no
                // commit: zeros as old means created, zeros as new means deleted, so "0…0 <hash>
                // refs/tags/v1" becomes an ADD of tag v1.
                RefChangeType type = fields[0].matches("0+") ? RefChangeType.ADD : fields[1].matches("0+") ? RefChangeType.DELETE : RefChangeType.UPDATE;
                refChanges.add(new GitRefChange(ref(tag, fields[2].replaceFirst("^refs/(heads|tags)/", "")), fields[0], fields[1], type));
            }
        }
        Settings settings = settings(repository);
        // With no saved setting the hook counts as not enabled, so the push goes through.
        if (settings == null) {
            return 0;
        }
        StringWriter console = new StringWriter();
        PrintWriter scmOut = new PrintWriter(console);
        RepositoryHookResult result = hook().preUpdate(() -> settings, new RepositoryPushHookRequest(repository, refChanges, () -> scmOut));
        scmOut.flush();
        if (console.getBuffer().length() > 0) {
            out.println(console);
        }
        if (!result.isAccepted()) {
            for (RepositoryHookResult.Veto veto : result.getVetoes()) {
                // git passes what a pre-receive hook prints back to the pushing client, so these
                // lines reach the user's console.
                out.println(veto.getSummaryMessage());
                out.println(veto.getDetailedMessage());
            }
            return 1;
        }
        return 0;
    }

    private static GitRef ref(boolean tag, String name) {
        return new GitRef((tag ? "refs/tags/" : "refs/heads/") + name, name, tag ? StandardRefType.TAG : StandardRefType.BRANCH);
    }

    /**
     * Creates (at startPoint) or deletes (startPoint null) a branch or tag as the web UI does, after the hook.
     */
    private int changeRef(boolean tag, File directory, String name, String startPoint) {
        GitRepository repository = git.repository(directory);
        GitRef ref = ref(tag, name);
        boolean create = startPoint != null;
        String hash = git.builder(repository).command("rev-parse").argument("--verify").argument(create ? startPoint + "^{commit}" : ref.getId()).call().trim();
        RefChange refChange = create
                ? new GitRefChange(ref, ZERO_HASH, hash, RefChangeType.ADD)
                : new GitRefChange(ref, hash, ZERO_HASH, RefChangeType.DELETE);
        Settings settings = settings(repository);
        if (settings != null) {
            RepositoryHookRequest request = tag ? new TagHookRequest(repository, ref, refChange) : new BranchHookRequest(repository, ref, refChange);
            RepositoryHookResult result = hook().preUpdate(() -> settings, request);
            if (!result.isAccepted()) {
                return printVetoes(result);
            }
        }
        GitCommandBuilder update = git.builder(repository).command("update-ref");
        (create ? update.argument(ref.getId()).argument(hash).argument(ZERO_HASH) : update.argument("-d").argument(ref.getId())).call();
        out.println(String.format("%s %s %s%s", create ? "Created" : "Deleted", tag ? "tag" : "branch", name, create ? " at " + hash : ""));
        return 0;
    }

    /**
     * Opens a pull request between two branches of the repository and asks the merge check about its merge.
     */
    private int merge(File directory, String fromBranch, String toBranch) {
        GitRepository repository = git.repository(directory);
        PullRequest pullRequest = git.openPullRequest(repository, fromBranch, repository, toBranch);
        out.println(String.format("Pull request #%d: %s into %s", pullRequest.getId(), fromBranch, toBranch));
        Settings settings = settings(repository);
        RepositoryHookResult result = settings == null
                ? RepositoryHookResult.accepted()
                : mergeCheck().preUpdate(() -> settings, new PullRequestMergeHookRequest(pullRequest, false));
        if (!result.isAccepted()) {
            return printVetoes(result);
        }
        out.println("Merge check passed: the pull request can be merged");
        return 0;
    }

    /**
     * Prints each veto as the web UI shows it: its summary, then its detail.
     */
    private int printVetoes(RepositoryHookResult result) {
        for (RepositoryHookResult.Veto veto : result.getVetoes()) {
            out.println(String.format("[%s] %s", veto.getSummaryMessage(), veto.getDetailedMessage()));
        }
        return 1;
    }

    private int get(URI uri) throws Exception {
        String path = uri.getPath();
        if (path.startsWith("/plugins/servlet/")) {
            return getServlet(path.substring("/plugins/servlet".length()), uri.getRawQuery());
        } else if (path.startsWith("/rest/")) {
            return getRest(path);
        }
        return printResponse(404, null, "");
    }

    /**
     * Serves the request with the servlet module whose url-pattern matches the path info.
     */
    private int getServlet(String pathInfo, String query) throws Exception {
        for (Element module : descriptor.modules("servlet")) {
            String pattern = PluginDescriptor.text(module, "url-pattern");
            if (pattern.endsWith("/*") ? (pathInfo + "/").startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(pathInfo)) {
                MockHttpServletRequest request = new MockHttpServletRequest("GET", "/plugins/servlet" + pathInfo);
                request.setServletPath("/plugins/servlet");
                request.setPathInfo(pathInfo);
                request.setQueryString(query);
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] nameAndValue = pair.split("=", 2);
                    request.addParameter(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                            nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
                }
                MockHttpServletResponse response = new MockHttpServletResponse();
                try {
                    component(module.getAttribute("class"), HttpServlet.class).service(request, response);
                } catch (RuntimeException ex) {
                    return printResponse(500, null, ex.toString());
                }
                return printResponse(response.getStatus(), response.getHeader("Location"), response.getContentAsString());
            }
        }
        return printResponse(404, null, "");
    }

    /**
     * Serves the request with the @GET method of a resource of the rest module's packages whose @Path matches.
     */
    private int getRest(String path) throws Exception {
        for (Element module : descriptor.modules("rest")) {
            String prefix = String.format("/rest%s/%s", module.getAttribute("path"), module.getAttribute("version"));
            if (!path.startsWith(prefix + "/")) {
                continue;
            }
            String resourcePath = normalize(path.substring(prefix.length()));
            for (Object resource : pluginContext.getBeansWithAnnotation(Path.class).values()) {
                Class<?> type = resource.getClass();
                if (PluginDescriptor.elements(module, "package").stream()
                        .noneMatch(element -> type.getPackageName().startsWith(element.getTextContent().trim()))) {
                    continue;
                }
                for (Method method : type.getMethods()) {
                    Path methodPath = method.getAnnotation(Path.class);
                    // Only @GET methods without parameters are served. The JAX-RS runtime in
                    // Bitbucket also binds path and query parameters.
                    if (method.isAnnotationPresent(GET.class) && method.getParameterCount() == 0
                            && resourcePath.equals(normalize(type.getAnnotation(Path.class).value() + "/" + (methodPath != null ? methodPath.value() : "")))) {
                        Response response = (Response) method.invoke(resource);
                        return printResponse(response.getStatus(), null, String.valueOf(response.getEntity()));
                    }
                }
            }
        }
        return printResponse(404, null, "");
    }

    private static String normalize(String path) {
        // Duplicate and trailing slashes are dropped, so "//x//y/" and "x/y" both become "/x/y".
        return "/" + String.join("/", path.replaceAll("^/+|/+$", "").split("/+"));
    }

    private int printResponse(int status, String location, String body) {
        out.println(String.format("HTTP %d", status));
        if (location != null) {
            out.println(String.format("Location: %s", location));
        }
        out.println();
        out.println(body);
        // Any status below 400, redirects included, counts as accepted for the exit code.
        return status < 400 ? 0 : 1;
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void close() {
        pluginContext.close();
        hostContext.close();
    }
}
