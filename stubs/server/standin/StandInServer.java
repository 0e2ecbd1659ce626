// Stand-in for the app's listings API server, which can't be had here (see README). It answers the
// calls the app makes, from data loaded from a JSON file and changed by those calls. The JVM reaches
// it through https.proxyHost/https.proxyPort: each "CONNECT host:443" is answered with 200 and its
// bytes are tunnelled to an HttpsServer on another loopback port, whose self-signed certificate
// names the app's hosts (the same PKCS12 file is the client's javax.net.ssl.trustStore).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each HTTPS request is logged as "METHOD path", after its slashes are collapsed and a leading
 * /v1/api is dropped, and is then routed by method and first path segment, with the second segment
 * as argument, while holding this object's lock, the same lock the tests take to reset or read
 * data. Except for POST login, a call whose Authorization value matches no user's token gets 401.
 * Replies, errors included, are thrown as Reply, and a JSONException, as from malformed or
 * incomplete JSON, becomes 400. Handlers change the shared data in place, so later calls and the
 * tests see each change.
 */
public final class StandInServer implements AutoCloseable {
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "stand-in");
    t.setDaemon(true);
    return t;
  });
  private final HttpsServer https;
  private final ServerSocket proxy;
  /** users, properties (with their questions, portals and reports), visits, and the mail outbox. */
  public final JSONObject data;
  /** "METHOD path" of each call, in arrival order. */
  public final List<String> log = new CopyOnWriteArrayList<>();

  public StandInServer(int proxyPort, Path keystore, String password, Path dataFile) throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    data.put("outbox", new JSONArray());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    // Initialise SunJSSE's tables now, while the JDK's providers come first: once Robolectric has
    // put Conscrypt first (before each test method), that initialisation fails and handshakes hang.
    tls.createSSLEngine();

    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", this::handle);
    https.setExecutor(pool);
    https.start();
    proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
    pool.execute(this::acceptLoop);
  }

  /**
   * Key store and password from the JVM's standin.keystore / standin.password, port standin.port
   * (0, a free one, if unset); then points the JVM's https.proxyPort at it.
   */
  public static StandInServer start(String dataFile) throws Exception {
    StandInServer s = new StandInServer(Integer.getInteger("standin.port", 0),
        Paths.get(System.getProperty("standin.keystore")), System.getProperty("standin.password"), Paths.get(dataFile));
    System.setProperty("https.proxyPort", String.valueOf(s.port()));
    return s;
  }

  /** Runs alone: java standin.StandInServer DATA_FILE, with the system properties of start(). */
  public static void main(String[] args) throws Exception {
    System.out.println("stand-in proxy on 127.0.0.1:" + start(args[0]).port());
    Thread.currentThread().join();
  }

  public int port() {
    return proxy.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    proxy.close();
    https.stop(0);
    pool.shutdownNow();
  }

  private void acceptLoop() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        pool.execute(() -> tunnel(client));
      } catch (IOException closed) {
        // close() was called
      }
    }
  }

  /** Answers "CONNECT host:443 HTTP/1.1" with 200, then copies bytes both ways to the HttpsServer. */
  private void tunnel(Socket client) {
    try (client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
      String head = readHead(client.getInputStream());
      OutputStream toClient = client.getOutputStream();
      if (!head.startsWith("CONNECT ")) {
        toClient.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      toClient.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      toClient.flush();
      Future<?> up = pool.submit(() -> pump(client, backend));
      pump(backend, client);
      up.get();
    } catch (Exception ignored) {
      // the client or the server side went away
    }
  }

  private static void pump(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException ignored) {
      // the other direction closes the sockets
    }
  }

  /** Reads the proxy request head byte by byte, so that no TLS byte after it is consumed. */
  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; ) {
      head.write(b);
      if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
    }
    return head.toString(StandardCharsets.ISO_8859_1);
  }

  // ---- the API ----

  /** A reply: HTTP status and JSON body. */
  private static final class Reply extends Exception {
    final int status;
    final String body;

    Reply(int status, Object body) {
      this.status = status;
      this.body = String.valueOf(body);
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v1/api", "");
    log.add(ex.getRequestMethod() + " " + path);
    Reply reply;
    try {
      synchronized (this) {
        reply = route(ex.getRequestMethod(), path, body.isEmpty() ? new JSONObject() : new JSONObject(body),
            ex.getRequestHeaders().getFirst("Authorization"));
      }
    } catch (Reply r) {
      reply = r;
    } catch (JSONException e) {
      reply = new Reply(400, "{\"status\":\"error\"}");
    }
    byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Reply route(String method, String path, JSONObject in, String token) throws Reply, JSONException {
    String[] p = path.replaceAll("^/|/$", "").split("/");
    String call = method + " " + p[0];
    String arg = p.length > 1 ? p[1] : null;
    if (call.equals("POST login")) return login(in);
    JSONObject user = find(data.getJSONArray("users"), "token", token);
    if (user == null || token.isEmpty()) throw new Reply(401, status("unauthorized"));
    switch (call) {
      case "POST firebase":
        if (!in.getString("id").equals(user.getString("id"))) return ok(status("error"));
        user.put("device_token", in.getString("token"));
        return ok(status("ok"));
      case "DELETE firebase":
        user.remove("device_token");
        return ok(status("ok"));
      case "GET onemls":
        return ok(myProperties(user));
      case "GET questions":
        return questions(user, arg);
      case "GET contacts":
        return contact(arg);
      case "POST contacts":
        return setStates(in.getJSONArray("listings"));
      case "POST questions":
        return answer(in);
      case "GET syndication":
        JSONObject prop = property(arg);
        if (prop == null) throw new Reply(404, status("not found"));
        return ok(new JSONObject().put("data", prop.getJSONArray("portals")));
      case "POST report":
        return report(in);
      case "POST sendlinks":
        return sendLinks(in);
      case "GET onemlsidsearch":
        return ok(strip(mls(arg), "questions", "portals", "agent", "reports"));
      case "POST visits":
        return requestVisit(user, mls(in.getJSONObject("data").getString("mlsid")));
      case "POST pagedvisits":
        return pagedVisits(user, in);
      case "GET visits":
        return visit(arg);
      case "PUT visits":
        return updateVisit(user, in.getJSONObject("data"));
      default:
        throw new Reply(404, status("unknown call"));
    }
  }

  private Reply login(JSONObject in) throws Reply, JSONException {
    JSONObject user = find(data.getJSONArray("users"), "username", in.optString("username"));
    if (user == null || !user.getString("password").equals(in.optString("password"))) {
      throw new Reply(401, status("wrong username or password"));
    }
    if (!user.has("token")) user.put("token", UUID.randomUUID().toString());
    return ok(new JSONObject().put("token", user.getString("token")).put("user_id", user.getString("id"))
        .put("displayName", user.getString("first_name") + " " + user.getString("last_name"))
        .put("username", user.getString("username")).put("name", user.getString("first_name"))
        .put("last", user.getString("last_name")).put("phone", user.getJSONObject("phone").getString("number")));
  }

  private JSONArray myProperties(JSONObject user) throws JSONException {
    JSONArray mine = new JSONArray();
    JSONArray all = data.getJSONArray("properties");
    for (int i = 0; i < all.length(); i++) {
      JSONObject prop = all.getJSONObject(i);
      if (!prop.getString("agent").equals(user.getString("id"))) continue;
      JSONArray questions = prop.getJSONArray("questions");
      int pending = 0;
      for (int j = 0; j < questions.length(); j++) {
        String status = questions.getJSONObject(j).getString("status");
        if (status.equals("UNANSWERED") || status.equals("PENDING")) pending++;
      }
      mine.put(strip(prop, "questions", "portals", "agent", "reports").put("contactos", questions.length())
          .put("contactos_pendientes", pending));
    }
    return mine;
  }

  private Reply questions(JSONObject user, String propertyId) throws Reply, JSONException {
    JSONArray messages = new JSONArray();
    JSONArray all = data.getJSONArray("properties");
    for (int i = 0; i < all.length(); i++) {
      JSONObject prop = all.getJSONObject(i);
      String id = prop.getString("_id");
      if (!prop.getString("agent").equals(user.getString("id")) || propertyId != null && !propertyId.equals(id)) continue;
      JSONArray questions = prop.getJSONArray("questions");
      for (int j = 0; j < questions.length(); j++) {
        JSONObject q = questions.getJSONObject(j);
        JSONObject from = q.getJSONObject("from");
        messages.put(new JSONObject().put("question_id", q.get("question_id")).put("listing_id", id)
            .put("portal_name", q.getString("portal")).put("status", q.getString("status"))
            .put("sender_name", from.getString("first_name")).put("sender_last_name", from.getString("last_name"))
            .put("sender_email", from.getString("email")).put("question_date", q.getString("received"))
            .put("type", q.getString("type")).put("question", q.getString("text"))
            .put("answer", q.optString("answer")).put("answer_date", q.optString("answer_date")));
      }
    }
    if (messages.length() == 0) throw new Reply(404, status("no messages"));
    return ok(new JSONObject().put("messages", messages));
  }

  private Reply contact(String key) throws Reply, JSONException {
    int dash = key.lastIndexOf('-');
    JSONObject prop = property(key.substring(0, Math.max(dash, 0)));
    JSONObject question = prop == null ? null : find(prop.getJSONArray("questions"), "question_id", key.substring(dash + 1));
    if (question == null) throw new Reply(404, status("not found"));
    return ok(new JSONObject().put("_id", prop.getString("_id")).put("title", prop.getString("title"))
        .put("app_ilist", prop.getJSONObject("app_ilist")).put("question", question));
  }

  private Reply setStates(JSONArray listings) throws JSONException {
    JSONArray responses = new JSONArray();
    for (int i = 0; i < listings.length(); i++) {
      JSONObject entry = listings.getJSONObject(i);
      JSONObject question = question(entry.getString("listingId"), entry.getString("questionId"));
      if (question == null) {
        responses.put(status("error").put("message", "Pregunta " + entry.getString("questionId") + " no encontrada"));
      } else {
        question.put("status", entry.getString("state"));
        responses.put(status("ok").put("message", "Estado actualizado"));
      }
    }
    return ok(status("ok").put("responses", responses));
  }

  private Reply answer(JSONObject in) throws JSONException {
    JSONObject question = question(in.getString("listingId"), in.getString("questionId"));
    if (question == null) return ok(status("error"));
    question.put("answer", in.getString("answer")).put("answer_date", now()).put("status", "ANSWERED");
    return ok(status("success"));
  }

  private Reply report(JSONObject in) throws JSONException {
    JSONObject prop = property(in.getString("listingId"));
    if (prop == null) return ok(status("error"));
    if (!prop.has("reports")) prop.put("reports", new JSONArray());
    prop.getJSONArray("reports").put(in);
    JSONArray portals = prop.getJSONArray("portals");
    for (int i = 0; i < portals.length(); i++) {
      JSONObject portal = portals.getJSONObject(i);
      if (in.getString("portalId").equals("todos") || in.getString("portalId").equals(portal.optString("id"))) {
        portal.put("status", "waiting").put("notes", in.getString("message")).put("updated_on", now());
      }
    }
    return ok(status("success"));
  }

  private Reply sendLinks(JSONObject in) throws JSONException {
    if (in.getJSONArray("email").length() == 0 || property(in.getString("propId")) == null) {
      return ok(new JSONObject().put("state", "error"));
    }
    data.getJSONArray("outbox").put(in);
    return ok(new JSONObject().put("state", "ok"));
  }

  private Reply requestVisit(JSONObject user, JSONObject prop) throws JSONException {
    JSONObject visit = new JSONObject().put("_id", UUID.randomUUID().toString())
        .put("mlsid", prop.getJSONObject("app_ilist").getString("integrator_property_id"))
        .put("from", user.getString("id")).put("to", prop.getString("agent")).put("status", "PENDIENTE")
        .put("received", now()).put("last_comentario", "Solicitud de visita")
        .put("logs", new JSONArray().put(new JSONObject().put("from", user.getString("id"))
            .put("text", "Solicitud de visita").put("status", "PENDIENTE").put("date", now())));
    data.getJSONArray("visits").put(visit);
    return ok(status("success"));
  }

  private static final int PAGE = 20;

  private Reply pagedVisits(JSONObject user, JSONObject in) throws JSONException {
    String side = in.getString("tipo").equals("RECIBIDA") ? "to" : "from";
    JSONArray visits = data.getJSONArray("visits");
    JSONArray page = new JSONArray();
    int skip = (in.optInt("page", 1) - 1) * PAGE;
    for (int i = 0; i < visits.length() && page.length() < PAGE; i++) {
      JSONObject v = visits.getJSONObject(i);
      if (!v.getString(side).equals(user.getString("id")) || skip-- > 0) continue;
      JSONObject prop = byMls(v.getString("mlsid"));
      page.put(new JSONObject().put("_id", v.getString("_id")).put("mlsid", v.getString("mlsid"))
          .put("from", person(v.getString("from"))).put("to", person(v.getString("to")))
          .put("last_comentario", v.getString("last_comentario")).put("status", v.getString("status"))
          .put("received", v.getString("received"))
          .put("prop", new JSONObject().put("photos", prop == null ? new JSONArray() : prop.getJSONArray("photos"))));
    }
    return ok(new JSONObject().put("data", page));
  }

  private Reply visit(String id) throws Reply, JSONException {
    JSONObject v = find(data.getJSONArray("visits"), "_id", id);
    if (v == null) throw new Reply(404, status("not found"));
    JSONArray logs = new JSONArray();
    JSONArray stored = v.getJSONArray("logs");
    for (int i = 0; i < stored.length(); i++) {
      JSONObject log = stored.getJSONObject(i);
      logs.put(new JSONObject(log.toString()).put("from", person(log.getString("from"))));
    }
    return ok(new JSONObject().put("status", v.getString("status")).put("from", person(v.getString("from")))
        .put("logs", logs));
  }

  private Reply updateVisit(JSONObject user, JSONObject in) throws JSONException {
    JSONObject v = find(data.getJSONArray("visits"), "_id", in.getString("visitaId"));
    if (v == null) return ok(status("error"));
    v.put("status", in.getString("estado")).put("last_comentario", in.getString("comentario"));
    v.getJSONArray("logs").put(new JSONObject().put("from", user.getString("id")).put("text", in.getString("comentario"))
        .put("status", in.getString("estado")).put("date", now()));
    return ok(status("success"));
  }

  // ---- look-ups ----

  private static Reply ok(Object body) {
    return new Reply(200, body);
  }

  private static JSONObject status(String status) throws JSONException {
    return new JSONObject().put("status", status);
  }

  private static String now() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /** The first object of the array whose key, read as text, equals value. */
  private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (array.getJSONObject(i).optString(key).equals(value)) return array.getJSONObject(i);
    }
    return null;
  }

  private JSONObject property(String id) throws JSONException {
    return find(data.getJSONArray("properties"), "_id", id);
  }

  /** The property whose app_ilist.integrator_property_id is mlsid. */
  private JSONObject byMls(String mlsid) throws JSONException {
    JSONArray all = data.getJSONArray("properties");
    for (int i = 0; i < all.length(); i++) {
      if (all.getJSONObject(i).getJSONObject("app_ilist").getString("integrator_property_id").equals(mlsid)) {
        return all.getJSONObject(i);
      }
    }
    return null;
  }

  private JSONObject mls(String mlsid) throws Reply, JSONException {
    JSONObject prop = byMls(mlsid);
    if (prop == null) throw new Reply(404, status("not found"));
    return prop;
  }

  private JSONObject question(String listingId, String questionId) throws JSONException {
    JSONObject prop = property(listingId);
    return prop == null ? null : find(prop.getJSONArray("questions"), "question_id", questionId);
  }

  /** A user as the visit calls show one. */
  private JSONObject person(String id) throws JSONException {
    JSONObject u = find(data.getJSONArray("users"), "id", id);
    return new JSONObject().put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"))
        .put("office_name", u.getString("office_name")).put("email", u.getString("email"))
        .put("phone", u.getJSONObject("phone"));
  }

  /** A copy without the given keys. */
  private static JSONObject strip(JSONObject o, String... keys) throws JSONException {
    JSONObject copy = new JSONObject(o.toString());
    for (String key : keys) copy.remove(key);
    return copy;
  }
}
