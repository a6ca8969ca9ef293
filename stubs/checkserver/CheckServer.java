/*
 * CheckServer: a stand-in for the app's check (diagnosis) server, for local runs and tests. JDK only;
 * JSON is written by hand. It binds to 127.0.0.1, keeps all state in memory and computes every
 * answer from its inputs. Endpoints under baseUrl() (Auth = header "Authorization: sdk<accessToken>",
 * no space, else 401):
 *   GET  /sdk/v1/config                  thresholds ("eye"/"tooth" x "dog"/"cat") and the model list
 *   POST /sdk/v1/token                   form clientKeyId, clientKeySecret, clientToken -> tokens, else 401
 *   GET  /sdk/v1/model/{name}            model file, AES/CBC/PKCS5Padding with the model key and IV
 *   POST /sdk/v1/diagnosis         Auth  multipart: part, petType, one file per position code
 *   GET  /sdk/v1/diagnosis/{id}    Auth  the result DiagnosisResultActivitySkinType.parseResult reads
 *   GET  /sdk/v1/image/{id}/{code}       a stored picture (no auth: Picasso sends no headers)
 *   GET  /sdk/v1/sample/{code}           a well-lit example picture, shown beside a rejected one
 *   GET  /sdk/v1/question?code=&part=&petType=   Auth  questions and answers about one finding
 *
 * Models use the format of the TFLite stand-in (stubs/org/tensorflow/lite/Interpreter.java): each
 * output value is wR*r + wG*g + wB*b + bias over the picture's mean channels, each normalised as
 * (c - 127) / 128. Y = (r + g + b) / 3 is the normalised brightness, M = (R + G + B) / 3 the mean
 * of the 8-bit channels (Y = (M - 127) / 128).
 *   classification [dog, cat, human, etc]: dog = r - g/2 - b/2 (warm, reddish-brown),
 *     cat = g - r/2 - b/2 (greenish), human = 0.08 * (r + g + b) (at most 0.24, never wins),
 *     etc = b - r/2 - g/2 + 0.3 (grey or blue). Thresholds 0.50 (the own pet type's block).
 *   blur_dog, blur_cat [blur, close_eye, dark, fur, ok]: blur 0.15, close_eye 0.10, fur 0.10,
 *     dark = 0.3 - Y, ok = 0.6 + Y/2. With BLUR_OK 0.50 (dog) "ok" passes when M >= 102, with
 *     0.52 (cat) when M >= 107; darker pictures read "dark".
 *   detect: slot 0 confidence = 0.7 + 0.2*Y (above DETECT_EYER/EYEL, 0.50 dog, 0.55 cat, whenever
 *     the blur stage passed); box top 0.2, left 0.2, bottom 0.8, right 0.8 (area 0.36, above
 *     DIAG_PHOTO_RATIO_A_H 0.20 dog, 0.22 cat, so the eye-size stage always passes); count 1;
 *     class = 0.5 + 1.4*Y, truncated by the app to "1" (right eye) when M >= 173, else "0" (left).
 *     Slots 1..24 are 0. The side follows brightness rather than red-vs-green so that cats, which
 *     are green here, can show both eyes.
 *   Solid-colour pictures (checked by running the models through the Interpreter stand-in):
 *     dog right eye (240,180,120): dog 0.70, ok 0.81, class 1.08    dog left eye (180,110,50): 0.78, 0.55, 0.35
 *     cat right eye (170,240,160): cat 0.59, ok 0.85, class 1.19    cat left eye (90,180,90): 0.70, 0.57, 0.42
 *     not a pet: grey (128,128,128), blue (60,90,200) and white read "etc"; green fails as a dog and
 *     brown as a cat. Dark: (110,60,30) is a dog and (30,110,30) a cat, but both read "dark".
 *
 * Diagnosis upload: a picture that is not PNG/JPEG or whose M is below 40 (far too dark) gives an
 * "errors" row [code, name, titleHtml, text1, imageUrl, text2, sampleUrl] and no diagnosis is made. Otherwise
 * each picture is measured: percent of reddish pixels (R > G+40 and R > B+40), yellowish (R > 140,
 * G > 110, B < R-60, |R-G| < 60), whitish (min channel > 190, spread < 30) and dark (max < 60).
 * Each finding of the part takes one of these as its ratio: level 0 below 10, 1 below 30, else 2;
 * a picture with M >= 235 is overexposed: level -1 (no result); a position without a picture: -2.
 */
package checkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class CheckServer {
    /** Lifetime of new access tokens in milliseconds (default one hour). */
    public volatile long tokenLifetimeMs = 3_600_000L;

    static final List<String> MODEL_NAMES = List.of("classification", "blur_dog", "blur_cat", "detect");
    static final Map<String, List<String>> POSITIONS = Map.of(
            "EYE", List.of("EYER", "EYEL"),
            "TOOTH", List.of("TCENTER", "TRIGHT", "TLEFT"),
            "SKIN", List.of("EAR", "BELLY", "FOOT", "ETC"));
    static final Map<String, String> POSITION_NAMES = Map.of("EYER", "Right eye", "EYEL", "Left eye",
            "TCENTER", "Front teeth", "TRIGHT", "Right teeth", "TLEFT", "Left teeth",
            "EAR", "Ear", "BELLY", "Belly", "FOOT", "Foot", "ETC", "Other area");
    /** Measured shares, as indexes into Stats.shares. */
    static final int RED = 0, YELLOW = 1, WHITE = 2, DARK = 3;
    static final String[] SHARE_TEXT = {"reddish pixels", "yellowish pixels", "whitish pixels", "very dark pixels"};
    /** Per part: finding code, name, measured share. */
    static final Map<String, Object[][]> FINDINGS = Map.of(
            "EYE", new Object[][]{{"EYE_REDNESS", "Eye redness (conjunctivitis)", RED},
                    {"EYE_DISCHARGE", "Eye discharge", YELLOW}, {"LENS_CLOUDINESS", "Lens cloudiness", WHITE}},
            "TOOTH", new Object[][]{{"GINGIVITIS", "Gum inflammation (gingivitis)", RED},
                    {"TARTAR", "Tartar", YELLOW}, {"TOOTH_DECAY", "Dark spots on teeth", DARK}},
            "SKIN", new Object[][]{{"ERYTHEMA", "Skin redness (erythema)", RED},
                    {"PIGMENTATION", "Dark pigmentation", DARK}, {"SCALING", "Scaling (dandruff)", WHITE}});
    static final double DARK_LIMIT = 40, OVEREXPOSED = 235;
    static final int MAX_BODY = 32 << 20;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String keyId, keySecret;
    private final byte[] modelKey, modelIv;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Integer> modelVersions = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();       // access token -> expiry
    private final Map<Long, Map<String, Photo>> uploads = new ConcurrentHashMap<>();
    private final Map<Long, String> results = new ConcurrentHashMap<>();      // diagnosis id -> JSON

    record Photo(byte[] bytes, String type) {}
    record Part(String name, String filename, byte[] data) {}
    record Stats(double mean, double[] shares) {}
    record Reply(int status, String type, byte[] body) {}
    /** Already-encoded JSON text. */
    record Raw(String json) {}

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private CheckServer(int port, String keyId, String keySecret, char[] key, char[] iv) throws IOException {
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.modelKey = new String(key).getBytes(StandardCharsets.UTF_8);
        this.modelIv = new String(iv).getBytes(StandardCharsets.UTF_8);
        for (String name : MODEL_NAMES) modelVersions.put(name, 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    public static CheckServer start(String clientKeyId, String clientKeySecret, char[] modelKey, char[] modelIv) {
        try {
            return new CheckServer(0, clientKeyId, clientKeySecret, modelKey, modelIv);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the check server", e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void setTokenLifetimeMs(long ms) {
        tokenLifetimeMs = ms;
    }

    /** Publishes another version of a model; the served bytes stay the same valid model. */
    public void setModelVersion(String name, int version) {
        if (!MODEL_NAMES.contains(name)) throw new IllegalArgumentException("Unknown model " + name);
        modelVersions.put(name, version);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String id = args.length > 1 ? args[1] : "demo-key";
        String secret = args.length > 2 ? args[2] : "demo-secret";
        CheckServer s = new CheckServer(port, id, secret, security.ModelCipherKey.value, keys.ModelCipherSecret.value);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            Reply r;
            try {
                r = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
            } catch (IllegalArgumentException e) {
                r = error(400, e.getMessage());
            } catch (Exception e) {
                r = error(500, String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String method, String path) throws Exception {
        String[] seg = path.split("/");  // "", "sdk", "v1", resource, ...
        if (seg.length < 4 || !seg[1].equals("sdk") || !seg[2].equals("v1")) return error(404, "Not found");
        boolean get = method.equals("GET"), post = method.equals("POST");
        switch (seg[3]) {
            case "config":
                return seg.length == 4 && get ? json(200, config()) : error(get ? 404 : 405, "Use GET");
            case "token":
                return seg.length == 4 && post ? token(ex) : error(post ? 404 : 405, "Use POST");
            case "model":
                return seg.length == 5 && get ? model(seg[4]) : error(get ? 404 : 405, "Use GET");
            case "image":
                return seg.length == 6 && get ? image(seg[4], seg[5]) : error(get ? 404 : 405, "Use GET");
            case "sample":
                return seg.length == 5 && get ? sample() : error(get ? 404 : 405, "Use GET");
            case "diagnosis":
                if (seg.length == 4 && post) return authorized(ex) ? upload(ex) : error(401, "Unauthorized");
                if (seg.length == 5 && get) return authorized(ex) ? result(seg[4]) : error(401, "Unauthorized");
                return error(405, "Use POST /diagnosis or GET /diagnosis/{id}");
            case "question":
                if (!get) return error(405, "Use GET");
                return authorized(ex) ? question(parseForm(ex.getRequestURI().getRawQuery())) : error(401, "Unauthorized");
            default:
                return error(404, "Not found");
        }
    }

    // ---------------------------------------------------------------- config, token, models

    private String config() {
        List<Raw> models = new ArrayList<>();
        for (String name : MODEL_NAMES) {
            int v = modelVersions.get(name);
            String url = baseUrl + "/sdk/v1/model/" + name + "?v=" + v;
            models.add(obj("name", name, "version", v, "path1", url, "path2", url + "&mirror=2"));
        }
        return obj("eye", obj("dog", thresholds(true, false), "cat", thresholds(true, true)),
                "tooth", obj("dog", thresholds(false, false), "cat", thresholds(false, true)),
                "models", arr(models)).json();
    }

    /** Cat values sit a little above the dog ones; BLUR_OK and the classification ones are the documented rules. */
    private static Raw thresholds(boolean eye, boolean cat) {
        double d = cat ? 0.02 : 0;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("DIAG_PHOTO_RATIO_A_H", 0.20 + d);
        m.put("DIAG_PHOTO_RATIO_A_L", 0.05 + d / 2);
        m.put("BLUR_BLUR", 0.60 + d);
        m.put(eye ? "BLUR_CLOSE_EYE" : "BLUR_CLOSE_MOUTH", 0.60 + d);
        m.put("BLUR_DARK", 0.60 + d);
        m.put(eye ? "BLUR_FUR" : "BLUR_FAR", 0.60 + d);
        m.put("BLUR_OK", 0.50 + d);
        m.put("CLASSIFICATION_DOG", cat ? 0.55 : 0.50);
        m.put("CLASSIFICATION_CAT", cat ? 0.50 : 0.55);
        m.put("CLASSIFICATION_HUMAN", 0.60 + d);
        m.put("CLASSIFICATION_ETC", 0.60 + d);
        List<String> detect = eye ? List.of("DETECT_EYEL", "DETECT_EYER") : List.of("DETECT_TCENTER", "DETECT_TRIGHT", "DETECT_TLEFT");
        for (String k : detect) m.put(k, cat ? 0.55 : 0.50);
        for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(Math.round((Double) e.getValue() * 1000) / 1000.0);
        return obj(m);
    }

    private Reply token(HttpExchange ex) throws IOException {
        Map<String, String> f = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
        String clientToken = f.getOrDefault("clientToken", "");
        if (!keyId.equals(f.get("clientKeyId")) || !keySecret.equals(f.get("clientKeySecret")) || clientToken.isBlank()) {
            return error(401, "Unknown client key or missing clientToken");
        }
        long now = System.currentTimeMillis();
        tokens.values().removeIf(exp -> exp <= now);
        String access = randomToken(), refresh = randomToken();
        long expiry = now + tokenLifetimeMs;
        tokens.put(access, expiry);
        return json(200, obj("accessToken", access, "refreshToken", refresh, "accessTokenExpirationTime", expiry).json());
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("sdk")) return false;
        Long expiry = tokens.get(h.substring(3));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private Reply model(String name) throws Exception {
        if (!MODEL_NAMES.contains(name)) return error(404, "Unknown model " + name);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(modelKey, "AES"), new IvParameterSpec(modelIv));
        return new Reply(200, "application/octet-stream", c.doFinal(plainModel(name)));
    }

    /** The unencrypted model: magic, output count, then per output the value count and the weights. */
    static byte[] plainModel(String name) {
        List<float[][]> outputs = modelWeights(name);
        int size = 8;
        for (float[][] o : outputs) size += 4 + o.length * 16;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x544C4954).putInt(outputs.size());
        for (float[][] o : outputs) {
            b.putInt(o.length);
            for (float[] w : o) for (float x : w) b.putFloat(x);
        }
        return b.array();
    }

    /** Weights {wR, wG, wB, bias} per output value, as documented at the top of this file. */
    static List<float[][]> modelWeights(String name) {
        float t = 1f / 3;
        switch (name) {
            case "classification":
                return List.<float[][]>of(new float[][]{{1, -.5f, -.5f, 0}, {-.5f, 1, -.5f, 0}, {.08f, .08f, .08f, 0}, {-.5f, -.5f, 1, .3f}});
            case "blur_dog":
            case "blur_cat":
                return List.<float[][]>of(new float[][]{{0, 0, 0, .15f}, {0, 0, 0, .10f}, {-t, -t, -t, .3f}, {0, 0, 0, .10f}, {t / 2, t / 2, t / 2, .6f}});
            case "detect": {
                float[][] conf = new float[25][4], boxes = new float[100][4], classes = new float[25][4];
                conf[0] = new float[]{.2f * t, .2f * t, .2f * t, .7f};
                float[] box = {.2f, .2f, .8f, .8f};  // top, left, bottom, right
                for (int i = 0; i < 4; i++) boxes[i][3] = box[i];
                classes[0] = new float[]{1.4f * t, 1.4f * t, 1.4f * t, .5f};
                return List.of(conf, boxes, new float[][]{{0, 0, 0, 1}}, classes);
            }
            default:
                throw new IllegalArgumentException("Unknown model " + name);
        }
    }

    // ---------------------------------------------------------------- diagnosis

    private Reply upload(HttpExchange ex) throws IOException {
        List<Part> parts = parseMultipart(readBody(ex), ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Part p : parts) {
            if (p.filename() == null) fields.put(p.name(), new String(p.data(), StandardCharsets.UTF_8).trim());
            else files.put(p.name(), p.data());
        }
        String part = fields.getOrDefault("part", "").toUpperCase(Locale.ROOT);
        String petType = fields.getOrDefault("petType", "").toUpperCase(Locale.ROOT);
        List<String> positions = POSITIONS.get(part);
        if (positions == null) return error(400, "part must be EYE, TOOTH or SKIN");
        if (!petType.equals("DOG") && !petType.equals("CAT")) return error(400, "petType must be DOG or CAT");
        if (files.isEmpty()) return error(400, "No photo was sent");
        for (String code : files.keySet()) {
            if (!positions.contains(code)) return error(400, "Position " + code + " does not belong to " + part);
        }
        long id = ids.incrementAndGet();
        Map<String, Photo> photos = new LinkedHashMap<>();
        for (String code : positions) {
            if (files.containsKey(code)) photos.put(code, new Photo(files.get(code), contentType(files.get(code))));
        }
        uploads.put(id, photos);

        Map<String, Stats> stats = new LinkedHashMap<>();
        List<Raw> errors = new ArrayList<>();
        for (Map.Entry<String, Photo> e : photos.entrySet()) {
            String code = e.getKey(), name = POSITION_NAMES.get(code), url = imageUrl(id, code);
            BufferedImage img = decode(e.getValue().bytes());
            if (img == null) {
                errors.add(arr(List.of(code, name, "<b>Unreadable picture</b>",
                        "The " + name.toLowerCase(Locale.ROOT) + " picture could not be read as PNG or JPEG.", url,
                        "Please take the picture again.", sampleUrl(code))));
                continue;
            }
            Stats s = measure(img);
            if (s.mean() < DARK_LIMIT) {
                errors.add(arr(List.of(code, name, "<b>Too dark</b>",
                        "The " + name.toLowerCase(Locale.ROOT) + " picture is too dark to check (brightness "
                                + Math.round(s.mean()) + " of 255, at least " + (int) DARK_LIMIT + " needed).", url,
                        "Turn on more light or the flash and take the picture again.", sampleUrl(code))));
                continue;
            }
            stats.put(code, s);
        }
        if (!errors.isEmpty()) return json(200, obj("errors", arr(errors)).json());
        results.put(id, resultJson(id, part, petType, stats));
        return json(200, obj("diagnosisId", id).json());
    }

    private String resultJson(long id, String part, String petType, Map<String, Stats> stats) {
        String pet = petType.toLowerCase(Locale.ROOT), partName = part.charAt(0) + part.substring(1).toLowerCase(Locale.ROOT);
        List<String> positions = POSITIONS.get(part);
        List<Raw> details = new ArrayList<>();
        List<String> watch = new ArrayList<>(), urgent = new ArrayList<>();
        Map<String, Integer> positionLevel = new LinkedHashMap<>();
        for (Object[] f : FINDINGS.get(part)) {
            String code = (String) f[0], disease = (String) f[1];
            int share = (Integer) f[2], max = -2;
            List<Raw> rows = new ArrayList<>();
            List<String> affected = new ArrayList<>();
            for (String pos : positions) {
                Stats s = stats.get(pos);
                int level;
                double ratio = 0;
                if (s == null) level = -2;
                else if (s.mean() >= OVEREXPOSED) level = -1;
                else {
                    ratio = Math.round(s.shares()[share] * 10) / 10.0;
                    level = ratio < 10 ? 0 : ratio < 30 ? 1 : 2;
                    if (level > 0) affected.add(POSITION_NAMES.get(pos).toLowerCase(Locale.ROOT) + " " + ratio + "%");
                }
                max = Math.max(max, level);
                positionLevel.merge(pos, level, Math::max);
                rows.add(obj("positionCode", pos, "positionName", POSITION_NAMES.get(pos), "abnormalLevel", level,
                        "abnormalRatio", ratio, "imagePath", s == null ? "" : imageUrl(id, pos)));
            }
            String tip = null;
            if (max == 2) {
                tip = "Signs of " + disease.toLowerCase(Locale.ROOT) + " (" + SHARE_TEXT[share] + ": "
                        + String.join(", ", affected) + "). Please have a vet look at it soon.";
                urgent.add(disease);
            } else if (max == 1) {
                tip = "Mild signs of " + disease.toLowerCase(Locale.ROOT) + " (" + SHARE_TEXT[share] + ": "
                        + String.join(", ", affected) + "). Check again in a few days.";
                watch.add(disease);
            }
            details.add(obj("code", code, "diseaseName", disease, "vetTip", tip, "maxLevel", max, "positions", arr(rows)));
        }
        List<Raw> summaries = new ArrayList<>();
        for (String pos : positions) {
            Stats s = stats.get(pos);
            summaries.add(obj("code", pos, "name", POSITION_NAMES.get(pos), "originalImagePath", s == null ? "" : imageUrl(id, pos),
                    "brightness", s == null ? null : Math.round(s.mean() * 10) / 10.0, "level", positionLevel.get(pos)));
        }
        int found = watch.size() + urgent.size();
        String title = "<b>" + partName + " check (" + pet + ")</b>: "
                + (found == 0 ? "no findings need attention" : found + (found == 1 ? " finding needs" : " findings need") + " attention");
        String vetTip = !urgent.isEmpty() ? "Please see a vet soon about: " + String.join(", ", urgent) + "."
                : !watch.isEmpty() ? "Keep an eye on: " + String.join(", ", watch) + ". See a vet if it does not improve within a week."
                : null;
        return obj("diagnosisId", id, "part", part, "petType", petType, "diagnosisTime", System.currentTimeMillis(),
                "summary", obj("title", title, "positionSummaries", arr(summaries)), "vetTip", vetTip,
                "details", arr(details)).json();
    }

    private Reply result(String idText) {
        String r = results.get(parseId(idText));
        return r == null ? error(404, "No diagnosis " + idText) : json(200, r);
    }

    private Reply image(String idText, String code) {
        Map<String, Photo> photos = uploads.get(parseId(idText));
        Photo p = photos == null ? null : photos.get(code);
        return p == null ? error(404, "No picture " + idText + "/" + code) : new Reply(200, p.type(), p.bytes());
    }

    private static Reply sample() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xF0B478);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private String sampleUrl(String code) {
        return baseUrl + "/sdk/v1/sample/" + code;
    }

    private static long parseId(String s) {
        return s.matches("\\d{1,18}") ? Long.parseLong(s) : -1;
    }

    private String imageUrl(long id, String code) {
        return baseUrl + "/sdk/v1/image/" + id + "/" + code;
    }

    private Reply question(Map<String, String> q) {
        String code = q.getOrDefault("code", "").trim();
        if (code.isEmpty()) return error(400, "code is required");
        String part = q.getOrDefault("part", "").trim().toUpperCase(Locale.ROOT);
        String petType = q.getOrDefault("petType", "").trim().toUpperCase(Locale.ROOT);
        String pet = petType.isEmpty() ? "pet" : petType.toLowerCase(Locale.ROOT);
        String partText = Map.of("EYE", "eyes", "TOOTH", "teeth", "SKIN", "skin").getOrDefault(part, "body");
        String disease = code, measured = null;
        for (Object[][] list : FINDINGS.values()) {
            for (Object[] f : list) {
                if (f[0].equals(code)) {
                    disease = (String) f[1];
                    measured = SHARE_TEXT[(Integer) f[2]];
                }
            }
        }
        List<Raw> qa = new ArrayList<>();
        qa.add(obj("question", "What does " + (measured == null ? code : disease + " (" + code + ")") + " mean for my " + pet + "'s " + partText + "?",
                "answer", measured == null
                        ? code + " is not one of the findings this check server grades for the " + partText + "."
                        : disease + " is a finding of the " + partText + " check for a " + pet + ". It is graded from the share of "
                        + measured + " in each picture."));
        qa.add(obj("question", "How is " + code + " graded in the " + partText + " check?",
                "answer", "Below 10% of the picture is level 0 (normal), 10 to 30% level 1 (watch), 30% or more level 2 (see a vet). "
                        + "An overexposed picture gives no result and a missing one is marked as not photographed."));
        qa.add(obj("question", "When should I take my " + pet + " to a vet about " + disease + "?",
                "answer", "If " + code + " reaches level 2, or stays at level 1 for more than a week, book a visit and show "
                        + "the vet the " + partText + " pictures of this check."));
        return json(200, obj("questions", arr(qa)).json());
    }

    // ---------------------------------------------------------------- pictures

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Mean brightness (0..255) and the share in percent of reddish, yellowish, whitish and dark pixels. */
    static Stats measure(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int step = (int) Math.max(1, Math.sqrt((double) w * h / 1_000_000));
        double sum = 0;
        double[] count = new double[4];
        long n = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = img.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                sum += (r + g + b) / 3.0;
                if (r > g + 40 && r > b + 40) count[RED]++;
                if (r > 140 && g > 110 && b < r - 60 && Math.abs(r - g) < 60) count[YELLOW]++;
                if (min > 190 && max - min < 30) count[WHITE]++;
                if (max < 60) count[DARK]++;
                n++;
            }
        }
        for (int i = 0; i < 4; i++) count[i] = 100.0 * count[i] / n;
        return new Stats(sum / n, count);
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- request parsing

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) throw new IllegalArgumentException("Request body too large");
        return body;
    }

    /** application/x-www-form-urlencoded (also used for query strings). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = param("name"), FILENAME = param("filename");

    private static Pattern param(String key) {
        return Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))");
    }

    /** multipart/form-data: parts with a filename are files, the others text fields. */
    static List<Part> parseMultipart(byte[] body, String contentType) {
        String boundary = group(BOUNDARY, contentType == null ? "" : contentType);
        if (boundary == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new IllegalArgumentException("Expected multipart/form-data with a boundary");
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new IllegalArgumentException("Multipart boundary not found");
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return parts;  // closing boundary
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headerEnd = indexOf(body, blank, pos);
            if (headerEnd < 0) throw new IllegalArgumentException("Malformed multipart part");
            String name = null, filename = null;
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = group(NAME, line);
                    filename = group(FILENAME, line);
                }
            }
            int start = headerEnd + 4, end = indexOf(body, delim, start);
            if (end < 0) throw new IllegalArgumentException("Unterminated multipart part");
            if (name != null) parts.add(new Part(name, filename, Arrays.copyOfRange(body, start, end)));
            pos = end + delim.length;
        }
    }

    private static String group(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON writing

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return json(status, obj("error", message).json());
    }

    /** An object from alternating keys and values. */
    static Raw obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return obj(m);
    }

    static Raw obj(Map<String, ?> m) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(quote(e.getKey())).append(':').append(value(e.getValue()));
        }
        return new Raw(b.append('}').toString());
    }

    static Raw arr(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object o : items) {
            if (b.length() > 1) b.append(',');
            b.append(value(o));
        }
        return new Raw(b.append(']').toString());
    }

    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Raw) return ((Raw) v).json();
        if (v instanceof String) return quote((String) v);
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isFinite(d) ? Double.toString(d) : "null";
        }
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        throw new IllegalArgumentException("Not a JSON value: " + v.getClass());
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = "\"\\\n\r\t\b\f".indexOf(c);
            if (k >= 0) b.append('\\').append("\"\\nrtbf".charAt(k));
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
