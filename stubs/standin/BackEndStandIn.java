/*
 * Stand-in for the licensing back end, which can't be had here. One small HTTP server answers the
 * paths the library calls under its endpoint:
 * - licensing/ws/: a licence server that always refuses. sign answers status "KO", ping and the
 *   policies answer active false, x509 answers 403. It holds no key and signs nothing.
 * - update/ws/: a small working update server over a repository folder of published modules
 *   (<name>-<classifier>-<version>-Manifest.json, its .p7m and <name>-<classifier>-<version>.apkg,
 *   signed by whoever publishes them), served as plain files under update/repo/.
 * - client-configuration/ws/get_custom_config: the file named after the Machine-UUID in a
 *   configuration folder.
 * - stats/ws/generic_stats/add and stats/ws/smart_card_stats/add: keeps the posted records per
 *   kind and Machine-UUID, and answers with those it stored from that post.
 */
package standin;

import com.fasterxml.jackson.databind.JavaType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.ralvanex.armpclient.analytics.dto.CardDataDTO;
import it.ralvanex.armpclient.analytics.dto.GeneralDataDTO;
import it.ralvanex.armpclient.licensing.bean.LicensingResponse;
import it.ralvanex.armpclient.licensing.bean.PingResponse;
import it.ralvanex.armpclient.licensing.bean.QueryPolicyResponse;
import it.ralvanex.armpclient.licensing.bean.UpdatePolicyResponse;
import it.ralvanex.armpclient.update.FullUpdater;
import it.ralvanex.armpclient.update.UpdaterUtils;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlResponse;
import it.ralvanex.armpclient.update.bean.GetUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.StartUpdateResponse;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.utils.MapperFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class BackEndStandIn {

    private static final String REPOSITORY_PATH = "update/repo/";

    private final HttpServer server;
    private final Path repository;
    private final Path configurations;
    private final String product;
    private final int sessionLimit;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, List<Object>> records = new ConcurrentHashMap<>();

    private BackEndStandIn(int port, Path repository, Path configurations, String product, int sessionLimit)
            throws IOException {
        this.repository = repository.toAbsolutePath().normalize();
        this.configurations = configurations.toAbsolutePath().normalize();
        this.product = product;
        this.sessionLimit = sessionLimit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on localhost; port 0 takes a free one.
     */
    public static BackEndStandIn start(int port, Path repository, Path configurations, String product,
            int sessionLimit) throws IOException {
        return new BackEndStandIn(port, repository, configurations, product, sessionLimit);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: BackEndStandIn <port> <repository dir> <configuration dir> <product> [session limit]");
            System.exit(2);
        }
        BackEndStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 1);
        System.out.println("endpoint=" + standIn.getBaseUrl());
    }

    /**
     * The base URL to put as endpoint in the working dir's properties file.
     */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The records kept for a kind ("generic_stats" or "smart_card_stats") and a machine.
     */
    public List<Object> getRecords(String kind, String machineUUID) {
        return records.getOrDefault(kind + "/" + machineUUID, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            switch (path) {
                case "licensing/ws/sign":
                    LicensingResponse refusal = new LicensingResponse();
                    refusal.setStatus("KO");
                    refusal.setError("This stand-in licensing server signs nothing");
                    sendJson(exchange, refusal);
                    break;
                case "licensing/ws/ping":
                    sendJson(exchange, new PingResponse());
                    break;
                case "licensing/ws/query-policy":
                    sendJson(exchange, new QueryPolicyResponse());
                    break;
                case "licensing/ws/update-policy":
                    sendJson(exchange, new UpdatePolicyResponse());
                    break;
                case "licensing/ws/x509":
                    send(exchange, 403, "This stand-in licensing server issues no certificate");
                    break;
                case "update/ws/get_update":
                    sendJson(exchange, getUpdate(read(exchange, GetUpdateRequest.class)));
                    break;
                case "update/ws/get_manifest_url":
                    getManifestUrl(exchange, read(exchange, GetManifestUrlRequest.class));
                    break;
                case "update/ws/start_update":
                    sendJson(exchange, startUpdate());
                    break;
                case "update/ws/end_update":
                    boolean closed;
                    synchronized (sessions) {
                        closed = sessions.remove(read(exchange, EndUpdateRequest.class).getSessionId());
                    }
                    send(exchange, closed ? 200 : 404, closed ? "" : "No such session");
                    break;
                case "client-configuration/ws/get_custom_config":
                    sendFile(exchange, configurations, query(exchange).get("Machine-UUID"));
                    break;
                case "stats/ws/generic_stats/add":
                    addRecords(exchange, "generic_stats", GeneralDataDTO.class);
                    break;
                case "stats/ws/smart_card_stats/add":
                    addRecords(exchange, "smart_card_stats", CardDataDTO.class);
                    break;
                default:
                    if (path.startsWith(REPOSITORY_PATH)) {
                        sendFile(exchange, repository, path.substring(REPOSITORY_PATH.length()));
                    } else {
                        send(exchange, 404, "Unknown path " + path);
                    }
            }
        } catch (Exception ex) {
            send(exchange, 500, ex.toString());
        }
    }

    /**
     * The newest published manifest of the product for the request's classifier, when it is newer
     * than the request's version.
     */
    private GetUpdateResponse getUpdate(GetUpdateRequest request) throws IOException {
        String[] installed = {request.getMajorVersion() + "", request.getMinorVersion() + "",
                request.getBugfixVersion() + "", request.getVersionType()};
        String newestFile = null;
        String[] newest = installed;
        for (Map.Entry<String, ProductManifest> published : published().entrySet()) {
            ProductManifest manifest = published.getValue();
            String[] version = UpdaterUtils.splitVersion(manifest.getVersion());
            if (product.equals(manifest.getName()) && request.getClassifier().equals(manifest.getClassifier())
                    && FullUpdater.isUpdatedVersionLowerThanCurrent(newest, version)) {
                newest = version;
                newestFile = published.getKey();
            }
        }
        GetUpdateResponse response = new GetUpdateResponse();
        response.setUpdateFound(newestFile != null);
        if (newestFile != null) {
            response.setManifestUrl(getBaseUrl() + REPOSITORY_PATH + newestFile);
        }
        return response;
    }

    private void getManifestUrl(HttpExchange exchange, GetManifestUrlRequest request) throws IOException {
        String[] wanted = {request.getMajor() + "", request.getMinor() + "", request.getBugfix() + "",
                request.getVersionType()};
        for (Map.Entry<String, ProductManifest> published : published().entrySet()) {
            ProductManifest manifest = published.getValue();
            if (request.getProductName().equals(manifest.getName())
                    && request.getClassifier().equals(manifest.getClassifier())
                    && Arrays.equals(wanted, UpdaterUtils.splitVersion(manifest.getVersion()))) {
                GetManifestUrlResponse response = new GetManifestUrlResponse();
                response.setManifestUrl(getBaseUrl() + REPOSITORY_PATH + published.getKey());
                sendJson(exchange, response);
                return;
            }
        }
        send(exchange, 404, "No manifest of " + request.getProductName() + " at that version and classifier");
    }

    private StartUpdateResponse startUpdate() {
        StartUpdateResponse response = new StartUpdateResponse();
        synchronized (sessions) {
            if (sessions.size() < sessionLimit) {
                response.setSessionId(UUID.randomUUID().toString());
                response.setCanUpdate(sessions.add(response.getSessionId()));
            }
        }
        return response;
    }

    private void addRecords(HttpExchange exchange, String kind, Class<?> recordType) throws IOException {
        String machineUUID = exchange.getRequestHeaders().getFirst("Machine-UUID");
        if (machineUUID == null) {
            send(exchange, 400, "Machine-UUID header missing");
            return;
        }
        JavaType listType = MapperFactory.getTypeFactory().constructCollectionType(ArrayList.class, recordType);
        List<Object> posted = MapperFactory.readerFor(listType).readValue(exchange.getRequestBody());
        records.computeIfAbsent(kind + "/" + machineUUID, key -> new ArrayList<>()).addAll(posted);
        sendJson(exchange, posted);
    }

    /**
     * The published manifests by file name.
     */
    private Map<String, ProductManifest> published() throws IOException {
        Map<String, ProductManifest> manifests = new TreeMap<>();
        try (Stream<Path> files = Files.list(repository)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.getFileName().toString().endsWith("-Manifest.json")) {
                    manifests.put(file.getFileName().toString(),
                            MapperFactory.readerFor(ProductManifest.class).readValue(file.toFile()));
                }
            }
        }
        return manifests;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return MapperFactory.readerFor(type).readValue(exchange.getRequestBody());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    /**
     * Sends a file directly inside folder, or 404.
     */
    private static void sendFile(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = name == null ? null : folder.resolve(name).normalize();
        if (file == null || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + name);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
    }

    private static void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, MapperFactory.writerFor(body.getClass()).writeValueAsBytes(body), "application/json");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
