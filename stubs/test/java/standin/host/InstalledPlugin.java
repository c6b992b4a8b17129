// Stand-in for the products' plugin system: loads a plugin from its atlassian-plugin.xml, builds its components with
// constructor injection from the host's services, serves its REST module through Jersey and includes its web
// resources, dependencies first, on the pages whose contexts they name and whose conditions pass.
package standin.host;

import com.atlassian.plugin.web.Condition;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class InstalledPlugin {
    private final List<Object> instances = new ArrayList<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<String, WebResource> webResources = new LinkedHashMap<>();
    private final ClassLoader loader = InstalledPlugin.class.getClassLoader();
    private final String pluginKey;
    private String restPath;
    private HttpHandler restHandler;

    /**
     * @param hostServices the host's implementations of the interfaces the plugin imports
     */
    InstalledPlugin(String descriptor, Object... hostServices) {
        Collections.addAll(instances, hostServices);
        try (InputStream in = loader.getResourceAsStream(descriptor)) {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            pluginKey = root.getAttribute("key");
            for (Element module : children(root, null)) {
                switch (module.getTagName()) {
                    case "component-import" -> resolve(loader.loadClass(module.getAttribute("interface")));
                    case "component" -> componentClasses.add(loader.loadClass(module.getAttribute("class")));
                    case "rest" -> loadRest(module);
                    case "web-resource" -> webResources.put(module.getAttribute("key"), new WebResource(module));
                    // Module types other than these four, such as servlets or web items, are
                    // skipped in this stub, whereas the plugin system would load them as well.
                    default -> { }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plugin from " + descriptor, e);
        }
    }

    /**
     * @return where the plugin's REST module is served, under the product's context
     */
    String getRestPath() {
        return restPath;
    }

    HttpHandler getRestHandler() {
        return restHandler;
    }

    /**
     * @return the script and style elements of the web resources for the given page contexts
     */
    String renderWebResources(Collection<String> pageContexts) {
        final Set<WebResource> included = new LinkedHashSet<>();
        for (WebResource webResource : webResources.values()) {
            if (!Collections.disjoint(webResource.contexts, pageContexts) && webResource.shouldDisplay()) {
                include(webResource, included);
            }
        }
        final StringBuilder html = new StringBuilder();
        for (WebResource webResource : included) {
            for (String location : webResource.locations) {
                // In this stub each resource's file content is inlined into a style or script
                // element, and every location not ending in .css is treated as a script; the
                // plugin system's web resource manager instead emits elements pointing at URLs it
                // serves.
                final String tag = location.endsWith(".css") ? "style" : "script";
                html.append('<').append(tag).append(">\n").append(read(location)).append("</").append(tag).append(">\n");
            }
        }
        return html.toString();
    }

    private void include(WebResource webResource, Set<WebResource> included) {
        for (String dependency : webResource.dependencies) {
            // This stub looks up only the part after the colon, among this plugin's own web
            // resources; the plugin system resolves the full plugin:resource key across every
            // installed plugin.
            include(webResources.get(dependency.substring(dependency.indexOf(':') + 1)), included);
        }
        included.add(webResource);
    }

    private void loadRest(Element module) throws Exception {
        restPath = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
        final ResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().add(new JacksonJsonProvider());
        for (Element pkg : children(module, "package")) {
            final String packageName = pkg.getTextContent().trim();
            for (URL dir : Collections.list(loader.getResources(packageName.replace('.', '/')))) {
                for (File file : new File(dir.toURI()).listFiles()) {
                    final String name = file.getName();
                    if (name.endsWith(".class") && !name.contains("$")) {
                        final Class<?> type = loader.loadClass(packageName + "." + name.replace(".class", ""));
                        if (type.isAnnotationPresent(Path.class)) {
                            config.getSingletons().add(create(type));
                        }
                    }
                }
            }
        }
        restHandler = ContainerFactory.createContainer(HttpHandler.class, config);
    }

    /**
     * @return the host service or plugin component of the given type, building the component on first use
     */
    private Object resolve(Class<?> type) throws Exception {
        for (Object instance : instances) {
            if (type.isInstance(instance)) {
                return instance;
            }
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                final Object component = create(componentClass);
                instances.add(component);
                return component;
            }
        }
        throw new IllegalStateException(pluginKey + " needs a " + type.getName() + " that nothing provides");
    }

    private Object create(Class<?> type) throws Exception {
        final Constructor<?> constructor = type.getConstructors()[0];
        final Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = resolve(constructor.getParameterTypes()[i]);
        }
        return constructor.newInstance(arguments);
    }

    private String read(String location) {
        try (InputStream in = loader.getResourceAsStream(location)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + location, e);
        }
    }

    private static List<Element> children(Element parent, String tagName) {
        final List<Element> children = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private final class WebResource {
        final List<String> locations = new ArrayList<>();
        final List<String> dependencies = new ArrayList<>();
        final List<String> contexts = new ArrayList<>();
        final List<Condition> conditions = new ArrayList<>();

        WebResource(Element module) throws Exception {
            for (Element resource : children(module, "resource")) {
                locations.add(resource.getAttribute("location"));
            }
            for (Element dependency : children(module, "dependency")) {
                dependencies.add(dependency.getTextContent().trim());
            }
            for (Element context : children(module, "context")) {
                contexts.add(context.getTextContent().trim());
            }
            for (Element condition : children(module, "condition")) {
                final Condition instance = (Condition) create(loader.loadClass(condition.getAttribute("class")));
                // Conditions are initialised with an empty map in this stub, so any param elements
                // under the condition in the descriptor are ignored; the plugin system passes
                // those parameters.
                instance.init(Collections.emptyMap());
                conditions.add(instance);
            }
        }

        boolean shouldDisplay() {
            for (Condition condition : conditions) {
                // In this stub each condition is asked with an empty context, unlike the plugin
                // system, which passes the page's context map.
                if (!condition.shouldDisplay(Collections.emptyMap())) {
                    return false;
                }
            }
            return true;
        }
    }
}
