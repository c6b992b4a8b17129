// Stand-in for the four products the plugin runs in (Bamboo, Bitbucket, Confluence, FishEye/Crucible): one HTTP
// server on localhost:1990 with each product at its own context, the NPS plugin installed in each.
package standin.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class ProductHost {
    private static final int PORT = 1990;
    private static HttpServer server;

    private ProductHost() {
    }

    /**
     * Starts the products once per JVM.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        new Product("bamboo", "Bamboo").install(server);
        new Product("bitbucket", "Bitbucket").install(server);
        new Product("confluence", "Confluence").install(server);
        new Product("fecru", "FishEye and Crucible").install(server);
        server.start();
    }

    public static String baseUrl(String context) {
        return "http://localhost:" + PORT + "/" + context;
    }

    /**
     * Cloud (OnDemand) mode, set by the system property {@code ondemand}.
     */
    public static boolean isOnDemand() {
        return Boolean.getBoolean("ondemand");
    }

    public static void main(String[] args) {
        start();
        System.out.println("Products running at " + baseUrl("bamboo") + ", " + baseUrl("bitbucket") + ", "
                + baseUrl("confluence") + " and " + baseUrl("fecru") + (isOnDemand() ? " (cloud mode)" : ""));
    }
}
