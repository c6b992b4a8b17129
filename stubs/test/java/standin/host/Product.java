// Stand-in for one product (Bamboo, Bitbucket, Confluence or FishEye/Crucible) with the NPS plugin installed: its
// users and sessions, global plugin settings, dark features, anonymous access, the analytics-client plugin's state
// and captured events, kept in memory; its login, logout, home and analytics admin pages; and the host REST that the
// test helpers call. It also provides the host services (SAL and friends) that the plugin imports.
package standin.host;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.permission.AnonymousAccessService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.map.ObjectMapper;

final class Product implements UserManager, PluginSettingsFactory, PluginSettings, DarkFeatureManager,
        AnonymousAccessService, PluginAccessor {
    private static final String ANALYTICS_PLUGIN_KEY = "com.atlassian.analytics.analytics-client";
    private static final String ANALYTICS_ENABLED_KEY = "com.atlassian.analytics.client.configuration..analytics_enabled";
    private static final String POLICY_ACKNOWLEDGED_KEY = "com.atlassian.analytics.client.configuration..policy_acknowledged";
    private static final String LAST_UPLOAD_KEY = "com.atlassian.analytics.client.upload.last_date";
    private static final String ADMIN_PAGE = "/plugins/servlet/analytics/configuration";
    private static final String JQUERY = "META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String AJS = """
            var AJS = {
                $: jQuery,
                contextPath: function () { return AJS.Meta.get('context-path'); },
                Meta: { get: function (key) { return jQuery('meta[name="ajs-' + key + '"]').attr('content'); } },
                bind: function (name, fn) { jQuery(window).bind(name, fn); },
                trigger: function (name, data) { jQuery(window).trigger(name, [data]); }
            };
            AJS.bind('analyticsEvent', function (e, event) {
                jQuery.ajax({ url: AJS.contextPath() + '/rest/analytics/1.0/report', type: 'POST',
                    contentType: 'application/json', data: JSON.stringify(event) });
            });
            """;
    private static final String ADMIN_SCRIPT = """
            AJS.$('#analytics-enable-form').submit(function (e) {
                e.preventDefault();
                AJS.$('#config-updated').hide();
                AJS.$.ajax({ url: AJS.contextPath() + '/rest/analytics/1.0/config/enable', type: 'PUT',
                    contentType: 'application/json',
                    data: JSON.stringify({ analyticsEnabled: AJS.$('#enable-analytics').is(':checked') })
                }).done(function () { AJS.$('#config-updated').show(); });
            });
            AJS.$('#policy-update-acknowledge').click(function () {
                AJS.$.ajax({ url: AJS.contextPath() + '/rest/analytics/1.0/config/acknowledge', type: 'PUT' })
                    .done(function () {
                        AJS.$('#policy-update-message').hide();
                        AJS.trigger('analytics.policy.acknowledged');
                    });
            });
            """;

    private final String context;
    private final String name;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Set<String> darkFeatures = ConcurrentHashMap.newKeySet();
    private final Set<String> disabledPlugins = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> capturedEvents = new CopyOnWriteArrayList<>();
    private final ThreadLocal<String> currentUser = new ThreadLocal<>();
    private volatile boolean anonymousAccess;
    private volatile boolean capturing;
    private final InstalledPlugin plugin;

    /**
     * A product starts ready for the survey: analytics enabled and uploaded just now, the policy acknowledged, NPS
     * enabled and acknowledged.
     */
    Product(String context, String name) {
        this.context = "/" + context;
        this.name = name;
        passwords.put("admin", "admin");
        passwords.put("user", "user");
        passwords.put("testuser", "testuser");
        settings.put(ANALYTICS_ENABLED_KEY, "true");
        settings.put(POLICY_ACKNOWLEDGED_KEY, "true");
        settings.put(LAST_UPLOAD_KEY, new SimpleDateFormat().format(new Date()));
        settings.put("com.atlassian.nps.plugin.status.nps_enabled", "true");
        settings.put("com.atlassian.nps.plugin.status.nps_acknowledged", "true");
        plugin = new InstalledPlugin("atlassian-plugin.xml", this);
    }

    void install(HttpServer server) {
        server.createContext(context, exchange -> serve(exchange, this::handle));
        server.createContext(context + plugin.getRestPath(), exchange -> serve(exchange, plugin.getRestHandler()::handle));
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void serve(HttpExchange exchange, Handler handler) {
        currentUser.set(authenticate(exchange));
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            currentUser.remove();
            exchange.close();
        }
    }

    private String authenticate(HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? credentials[0] : null;
        }
        final String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("JSESSIONID=")) {
                    return sessions.get(cookie.substring("JSESSIONID=".length()));
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().substring(context.length());
        final String user = currentUser.get();
        if (path.equals("/static/jquery.js")) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(JQUERY)) {
                respond(exchange, 200, "text/javascript", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else if (path.equals("/login") && method.equals("POST")) {
            final Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final String username = form.get("username");
            if (username != null && passwords.containsKey(username) && passwords.get(username).equals(form.get("password"))) {
                final String session = UUID.randomUUID().toString();
                sessions.put(session, username);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=" + context);
                redirect(exchange, context + "/");
            } else {
                respond(exchange, 200, "text/html", loginPage(true));
            }
        } else if (path.equals("/login")) {
            respond(exchange, 200, "text/html", loginPage(false));
        } else if (path.equals("/logout")) {
            sessions.values().remove(user);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=; Path=" + context + "; Max-Age=0");
            redirect(exchange, context + "/login");
        } else if (path.equals("/") || path.isEmpty()) {
            respond(exchange, 200, "text/html", page("Dashboard", "<div id=\"dashboard\"><h1>" + name
                    + "</h1><p>Welcome" + (user == null ? "" : ", " + user) + ".</p></div>", "atl.general"));
        } else if (path.equals(ADMIN_PAGE)) {
            if (user != null && isSystemAdmin(new UserKey(user))) {
                respond(exchange, 200, "text/html", page("Analytics", adminPage(), "atl.general", "analytics.admin"));
            } else {
                redirect(exchange, context + "/login");
            }
        } else if (path.equals("/rest/analytics/1.0/report") && method.equals("POST")) {
            final Map<String, Object> event = readJson(exchange);
            if (capturing) {
                final Map<String, Object> captured = new HashMap<>();
                captured.put("name", event.get("name"));
                captured.put("removed", false);
                captured.put("properties", event.get("data"));
                capturedEvents.add(captured);
            }
            respond(exchange, 204, null, null);
        } else if (user == null || !isSystemAdmin(new UserKey(user))) {
            respond(exchange, 401, "text/plain", "Log in as a system administrator");
        } else {
            handleAdminRest(exchange, method, path);
        }
    }

    /**
     * The host REST that administrators (and the test helpers) call.
     */
    private void handleAdminRest(HttpExchange exchange, String method, String path) throws IOException {
        final String darkFeatures = "/rest/backdoor/1.0/darkFeatures/";
        final String users = "/rest/backdoor/1.0/users/";
        final String pluginSettings = "/rest-service-fecru/admin/pluginsettings/global/";
        final String plugins = "/rest/plugins/1.0/";
        if (path.startsWith(darkFeatures) && method.equals("PUT")) {
            this.darkFeatures.add(path.substring(darkFeatures.length()));
        } else if (path.startsWith(darkFeatures) && method.equals("DELETE")) {
            this.darkFeatures.remove(path.substring(darkFeatures.length()));
        } else if (path.equals("/rest/backdoor/1.0/anonymousAccess") && method.equals("PUT")) {
            anonymousAccess = isTrue(readJson(exchange).get("enabled"));
        } else if (path.startsWith(users) && method.equals("PUT")) {
            passwords.put(path.substring(users.length()), String.valueOf(readJson(exchange).get("password")));
        } else if (path.startsWith(pluginSettings) && method.equals("PUT")) {
            settings.put(path.substring(pluginSettings.length()), String.valueOf(readJson(exchange).get("value")));
        } else if (path.startsWith(plugins) && path.endsWith("-key")) {
            final String pluginKey = path.substring(plugins.length(), path.length() - "-key".length());
            if (!pluginKey.equals(ANALYTICS_PLUGIN_KEY)) {
                respond(exchange, 404, "text/plain", "No plugin " + pluginKey);
                return;
            }
            if (method.equals("PUT") && isTrue(readJson(exchange).get("enabled"))) {
                disabledPlugins.remove(pluginKey);
            } else if (method.equals("PUT")) {
                disabledPlugins.add(pluginKey);
            }
            respondJson(exchange, Map.of("enabled", isPluginEnabled(pluginKey)));
            return;
        } else if (path.equals("/rest/analytics/1.0/config/upload") && method.equals("GET")) {
            settings.put(LAST_UPLOAD_KEY, new SimpleDateFormat().format(new Date()));
        } else if (path.equals("/rest/analytics/1.0/config/enable") && method.equals("PUT")) {
            settings.put(ANALYTICS_ENABLED_KEY, String.valueOf(isTrue(readJson(exchange).get("analyticsEnabled"))));
        } else if (path.equals("/rest/analytics/1.0/config/acknowledge") && method.equals("PUT")) {
            settings.put(POLICY_ACKNOWLEDGED_KEY, "true");
        } else if (path.equals("/rest/analytics/1.0/report") && method.equals("PUT")) {
            capturing = isTrue(readJson(exchange).get("capturing"));
            capturedEvents.clear();
        } else if (path.equals("/rest/analytics/1.0/report") && method.equals("GET")) {
            respondJson(exchange, Map.of("events", capturedEvents));
            return;
        } else {
            respond(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        respondJson(exchange, Map.of());
    }

    private String loginPage(boolean failed) {
        return page("Log in", (failed ? "<div id=\"login-error\">Wrong username or password.</div>" : "")
                + "<form id=\"login-form\" method=\"post\" action=\"" + context + "/login\">"
                + "<label>Username <input type=\"text\" id=\"username\" name=\"username\"></label>"
                + "<label>Password <input type=\"password\" id=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\" id=\"login-submit\">Log in</button></form>");
    }

    private String adminPage() {
        final boolean analyticsEnabled = isTrue(settings.get(ANALYTICS_ENABLED_KEY));
        return "<h1>Analytics</h1>"
                + (isTrue(settings.get(POLICY_ACKNOWLEDGED_KEY)) ? "" : "<div id=\"policy-update-message\">"
                + "Our privacy policy has changed. <button id=\"policy-update-acknowledge\">Acknowledge</button></div>")
                + "<form id=\"analytics-enable-form\">"
                + "<label><input type=\"radio\" name=\"analytics\" id=\"enable-analytics\""
                + (analyticsEnabled ? " checked" : "") + "> Send analytics data</label>"
                + "<label><input type=\"radio\" name=\"analytics\" id=\"disable-analytics\""
                + (analyticsEnabled ? "" : " checked") + "> Don't send analytics data</label>"
                + "<button type=\"submit\" id=\"analytics-submit\">Save</button></form>"
                + "<div id=\"config-updated\" style=\"display: none\">Configuration updated.</div>"
                + "<script>" + ADMIN_SCRIPT + "</script>";
    }

    /**
     * A page with the host's jQuery and AJS and the plugin's web resources for the given contexts.
     */
    private String page(String title, String body, String... webResourceContexts) {
        final String user = currentUser.get();
        return "<!DOCTYPE html>\n<html><head><title>" + title + " - " + name + "</title>\n"
                + meta("remote-user", user == null ? "" : user) + meta("product-name", name)
                + meta("context-path", context) + meta("on-demand", String.valueOf(ProductHost.isOnDemand()))
                + "<script src=\"" + context + "/static/jquery.js\"></script>\n<script>\n" + AJS + "</script>\n"
                + plugin.renderWebResources(List.of(webResourceContexts))
                + "</head><body><div id=\"header\">" + name + " "
                + (user == null ? "<a id=\"login-link\" href=\"" + context + "/login\">Log in</a>"
                : user + " <a id=\"logout-link\" href=\"" + context + "/logout\">Log out</a>")
                + "</div>\n" + body + "\n</body></html>";
    }

    private static String meta(String key, String value) {
        return "<meta name=\"ajs-" + key + "\" content=\"" + value + "\">\n";
    }

    private static boolean isTrue(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private static Map<String, String> parseForm(String body) {
        final Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        return body.length == 0 ? Map.of() : JSON.readValue(body, Map.class);
    }

    private static void respondJson(HttpExchange exchange, Object body) throws IOException {
        respond(exchange, 200, "application/json", JSON.writeValueAsString(body));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        respond(exchange, 302, null, null);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // The host services the plugin imports

    @Override
    public UserKey getRemoteUserKey() {
        final String user = currentUser.get();
        return user == null ? null : new UserKey(user);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        // Only the user key admin counts as a system administrator in this stub, whatever groups
        // or permissions exist, whereas a real product decides from the user's global permissions.
        return userKey != null && userKey.getStringValue().equals("admin");
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return settings.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Any value type is stored as given here, unlike SAL's PluginSettings, which accepts only
        // strings, lists of strings, maps of strings and Properties and throws
        // IllegalArgumentException for other values.
        return settings.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return settings.remove(key);
    }

    @Override
    public boolean isFeatureEnabledForAllUsers(String featureKey) {
        return darkFeatures.contains(featureKey);
    }

    @Override
    public boolean isAnonymousAccessEnabled() {
        return anonymousAccess;
    }

    @Override
    public boolean isPluginEnabled(String key) {
        // Any key not switched off through the plugins REST reads as enabled in this stub,
        // including keys of plugins that are not installed, whereas a real PluginAccessor gives
        // false for a plugin it does not have.
        return !disabledPlugins.contains(key);
    }
}
