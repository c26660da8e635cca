// Replacement for the poem feed server that PoemWidgetRefresh calls
// (https://poem-feed.example/poem-widget/feed?source=S): an HTTPS server on port 443 of this machine
// answering from poems.json beside it. Surefire starts it as a listener before the first test; the
// JVM is pointed at it by settings (jdk.net.hosts.file, javax.net.ssl.trustStore in pom.xml).
package poemfeed;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class PoemFeedServer extends RunListener {
  private static HttpsServer server;

  @Override
  public void testRunStarted(Description description) throws Exception {
    start();
  }

  static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = "poemfeed".toCharArray();
    try (InputStream input = new FileInputStream("target/feed.p12")) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    // Sets TLS up now, before Robolectric puts its own security provider first.
    tls.createSSLEngine();
    JSONObject poems = new JSONObject(Files.readString(Paths.get("stubs/test/poemfeed/poems.json")));
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/poem-widget/feed", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String source = query != null && query.startsWith("source=") ? query.substring(7) : "";
      JSONArray list = poems.optJSONArray(source);
      byte[] body = new byte[0];
      if (list != null) {
        try {
          body = new JSONObject().put("source", source)
            .put("day", LocalDate.now(ZoneId.of("Asia/Shanghai")).toString())
            .put("poems", list).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException error) {
          throw new IOException(error);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      }
      exchange.sendResponseHeaders(list == null ? 404 : 200, list == null ? -1 : body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }
}
