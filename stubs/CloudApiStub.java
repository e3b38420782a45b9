// A plain stand-in for the cloud APIs that the library calls: math-homework correction (hcm,
// action Evaluation) and oral evaluation (soe, action TransmitOralProcessWithInit). It is no real
// server: it checks each request's TC3-HMAC-SHA256 signature as the real APIs do first, but it can
// neither read homework nor score speech. Its Evaluation answers one item for each band of rows
// that holds dark pixels (each written line), with only that band's box; its oral evaluation
// matches every reference word in full when any audio arrived and none when none did.
//
// By hand, from the project's root (port 443 needs root):
//     java stubs/CloudApiStub.java SECRET_ID SECRET_KEY
// Clients reach it through -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/keystore.p12.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudApiStub {

    static final String KEYSTORE = "stubs/keystore.p12";
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final String secretId;
    private final String secretKey;
    /** Audio collected for each SessionId until it is evaluated. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        int nextSeqId = 1;
    }

    /** A request that the API refuses, with the API's error code. */
    private static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/CloudApiStub.java SECRET_ID SECRET_KEY");
            System.exit(2);
        }
        start(args[0], args[1]);
        System.out.println("cloud API stand-in listening on https://127.0.0.1:443/");
    }

    public static HttpsServer start(String secretId, String secretKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CloudApiStub stub = new CloudApiStub(secretId, secretKey);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    CloudApiStub(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    private void handle(HttpExchange exchange) {
        String requestId = UUID.randomUUID().toString();
        String answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            checkSignature(exchange, body);
            Map<String, Object> request = Json.object(new String(body, StandardCharsets.UTF_8));
            // Only X-TC-Action picks the handler. X-TC-Version and X-TC-Region are never read, so
            // a request without them passes here, while the real API requires X-TC-Version as a
            // common parameter.
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("X-TC-Action"));
            Map<String, Object> response;
            if (action.equals("Evaluation")) {
                response = correctMath(request);
            } else if (action.equals("TransmitOralProcessWithInit")) {
                response = evaluateSpeech(request);
            } else {
                throw new ApiError("InvalidAction", "unknown action " + action);
            }
            response.put("RequestId", requestId);
            answer = Json.write(Map.of("Response", response));
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage(), requestId);
        } catch (Exception e) {
            answer = error("InvalidParameter", String.valueOf(e.getMessage()), requestId);
        }
        try (exchange) {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String error(String code, String message, String requestId) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("Code", code);
        err.put("Message", message);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Error", err);
        response.put("RequestId", requestId);
        return Json.write(Map.of("Response", response));
    }

    // ---- TC3-HMAC-SHA256 ----

    private void checkSignature(HttpExchange exchange, byte[] body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "TC3-HMAC-SHA256 Credential=";
        if (auth == null || !auth.startsWith(prefix)) {
            throw new ApiError("AuthFailure.SignatureFailure", "Authorization is not TC3-HMAC-SHA256");
        }
        String[] parts = auth.substring(prefix.length()).split(", ");
        String[] credential = parts[0].split("/");
        if (parts.length != 3 || credential.length != 4 || !parts[1].startsWith("SignedHeaders=")
                || !parts[2].startsWith("Signature=")) {
            throw new ApiError("AuthFailure.SignatureFailure", "malformed Authorization");
        }
        if (!credential[0].equals(secretId)) {
            throw new ApiError("AuthFailure.SignatureFailure", "unknown SecretId " + credential[0]);
        }
        String date = credential[1];
        String service = credential[2];
        String signedHeaders = parts[1].substring("SignedHeaders=".length());
        String payloadHash = header(exchange, "X-TC-Content-SHA256");
        if (!payloadHash.equals("UNSIGNED-PAYLOAD") && !payloadHash.equals(sha256Hex(body))) {
            throw new ApiError("AuthFailure.SignatureFailure", "X-TC-Content-SHA256 does not match the body");
        }
        // The canonical headers are always exactly content-type and host, whatever SignedHeaders
        // lists. The real API builds them from the headers named in SignedHeaders, so a client
        // that signs further headers is refused only by this stub.
        String canonicalRequest = exchange.getRequestMethod() + "\n"
                + exchange.getRequestURI().getPath() + "\n"
                + "\n"
                + "content-type:" + header(exchange, "Content-Type") + "\n"
                + "host:" + header(exchange, "Host") + "\n"
                + "\n"
                + signedHeaders + "\n"
                + sha256Hex(payloadHash.getBytes(StandardCharsets.UTF_8));
        // X-TC-Timestamp only enters the string to sign. The real API refuses a timestamp too far
        // from its own clock, but here any age is accepted, and the date in the credential is
        // never compared with the timestamp.
        String stringToSign = "TC3-HMAC-SHA256\n" + header(exchange, "X-TC-Timestamp") + "\n"
                + date + "/" + service + "/tc3_request\n"
                + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, service);
        key = hmac(key, "tc3_request");
        String expected = HexFormat.of().formatHex(hmac(key, stringToSign));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                parts[2].substring("Signature=".length()).getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError("AuthFailure.SignatureFailure", "The provided credentials could not be validated.");
        }
    }

    private static String header(HttpExchange exchange, String name) throws ApiError {
        String value = exchange.getRequestHeaders().getFirst(name);
        if (value == null) {
            throw new ApiError("AuthFailure.SignatureFailure", "missing header " + name);
        }
        return value;
    }

    private static String sha256Hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] hmac(byte[] key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    // ---- hcm: Evaluation ----

    private Map<String, Object> correctMath(Map<String, Object> request) throws Exception {
        String sessionId = (String) required(request, "SessionId");
        BufferedImage image;
        if (request.get("Image") != null) {
            byte[] bytes = Base64.getDecoder().decode((String) request.get("Image"));
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } else if (request.get("Url") != null) {
            image = ImageIO.read(new URL((String) request.get("Url")));
        } else {
            throw new ApiError("InvalidParameter", "Image or Url is required");
        }
        if (image == null) {
            throw new ApiError("InvalidParameter", "the image cannot be decoded");
        }
        List<Object> items = new ArrayList<>();
        int top = -1;
        int left = Integer.MAX_VALUE;
        int right = -1;
        for (int y = 0; y <= image.getHeight(); y++) {
            int rowLeft = Integer.MAX_VALUE;
            int rowRight = -1;
            for (int x = 0; y < image.getHeight() && x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                if (luma < 128 && (rgb >>> 24) >= 128) {
                    rowLeft = Math.min(rowLeft, x);
                    rowRight = x;
                }
            }
            if (rowRight >= 0) {
                if (top < 0) {
                    top = y;
                }
                left = Math.min(left, rowLeft);
                right = Math.max(right, rowRight);
            } else if (top >= 0) {
                Map<String, Object> coord = new LinkedHashMap<>();
                coord.put("X", left);
                coord.put("Y", top);
                coord.put("Width", right - left + 1);
                coord.put("Height", y - top);
                Map<String, Object> item = new LinkedHashMap<>();
                // Each band becomes an item with fixed content: Item NO, an empty ItemString and
                // Answer, and ItemConf 0, whatever the band shows. The real service fills these
                // fields from what it recognises in the image.
                item.put("Item", "NO");
                item.put("ItemString", "");
                item.put("ItemCoord", coord);
                item.put("Answer", "");
                item.put("ItemConf", 0);
                items.add(item);
                top = -1;
                left = Integer.MAX_VALUE;
                right = -1;
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("SessionId", sessionId);
        response.put("Items", items);
        return response;
    }

    // ---- soe: TransmitOralProcessWithInit ----

    private Map<String, Object> evaluateSpeech(Map<String, Object> request) throws Exception {
        String sessionId = (String) required(request, "SessionId");
        int seqId = ((Number) required(request, "SeqId")).intValue();
        boolean isEnd = ((Number) required(request, "IsEnd")).intValue() == 1;
        // VoiceFileType must be present, but its value is never checked and the audio bytes are
        // never decoded. Any non-empty UserVoiceData counts as heard, whereas the real service
        // decodes the audio in the format the request names.
        required(request, "VoiceFileType");
        byte[] audio = Base64.getDecoder().decode((String) required(request, "UserVoiceData"));
        int evalMode = number(request, "EvalMode");
        String refText = evalMode == 3 && request.get("RefText") == null ? "" : (String) required(request, "RefText");
        boolean stream = number(request, "WorkMode") == 0;

        Session session = sessions.computeIfAbsent(sessionId, id -> new Session());
        boolean finished = isEnd || !stream;
        synchronized (session) {
            if (stream && seqId != session.nextSeqId) {
                throw new ApiError("InvalidParameter", "SeqId " + seqId + " is out of order, expected " + session.nextSeqId);
            }
            session.nextSeqId = seqId + 1;
            session.audio.write(audio);
            if (finished) {
                sessions.remove(sessionId);
            }
        }

        List<Object> words = new ArrayList<>();
        double accuracy = -1;
        double fluency = -1;
        double completion = -1;
        double score = -1;
        if (finished) {
            boolean heard = session.audio.size() > 0;
            List<String> refWords = new ArrayList<>();
            if (number(request, "ServerType") == 1) {
                refText.codePoints().filter(c -> !Character.isWhitespace(c))
                        .forEach(c -> refWords.add(new String(Character.toChars(c))));
            } else {
                for (String word : refText.trim().split("\\s+")) {
                    if (!word.isEmpty()) {
                        refWords.add(word);
                    }
                }
            }
            for (String refWord : refWords) {
                Map<String, Object> word = new LinkedHashMap<>();
                word.put("Word", refWord);
                word.put("ReferenceWord", refWord);
                word.put("MatchTag", heard ? 0 : 2);
                word.put("PronAccuracy", heard ? 100.0 : -1.0);
                word.put("PronFluency", heard ? 1.0 : -1.0);
                words.add(word);
            }
            int matched = heard ? refWords.size() : 0;
            completion = refWords.isEmpty() ? 0 : (double) matched / refWords.size();
            accuracy = matched > 0 ? 100.0 : -1;
            fluency = matched > 0 ? 1.0 : -1;
            // The score ignores ScoreCoeff, which the real service uses to scale SuggestedScore.
            // With every word matched, completion is 1, so the score is 100 × 1 × (2 − 1) = 100.
            // With no audio, matched is 0 and the score is 0.
            score = matched > 0 ? accuracy * completion * (2 - completion) : 0;
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("SessionId", sessionId);
        response.put("Status", finished ? "Finished" : "Evaluating");
        response.put("PronAccuracy", accuracy);
        response.put("PronFluency", fluency);
        response.put("PronCompletion", completion);
        response.put("SuggestedScore", score);
        response.put("Words", words);
        if (number(request, "SentenceInfoEnabled") == 1) {
            Map<String, Object> sentence = new LinkedHashMap<>();
            sentence.put("SentenceId", 0);
            sentence.put("PronAccuracy", accuracy);
            sentence.put("PronFluency", fluency);
            sentence.put("PronCompletion", completion);
            sentence.put("SuggestedScore", score);
            sentence.put("Words", words);
            response.put("SentenceInfoSet", List.of(sentence));
        }
        return response;
    }

    private static Object required(Map<String, Object> request, String name) throws ApiError {
        Object value = request.get(name);
        if (value == null) {
            throw new ApiError("InvalidParameter", "the parameter " + name + " is required");
        }
        return value;
    }

    private static int number(Map<String, Object> request, String name) {
        Object value = request.get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The little JSON that the stand-in reads and writes: the JDK has no parser of its own. */
    static class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) throws ApiError {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (!(value instanceof Map) || json.pos != text.length()) {
                throw new ApiError("InvalidParameter", "the body is not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        private Object value() throws ApiError {
            skipSpace();
            if (pos >= text.length()) {
                throw new ApiError("InvalidParameter", "unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new ApiError("InvalidParameter", "bad JSON at " + start);
            }
        }

        private String string() throws ApiError {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            expect('"');
            return sb.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ApiError {
            if (!peek(c)) {
                throw new ApiError("InvalidParameter", "bad JSON: expected '" + c + "' at " + pos);
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) value) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
