// Part of the stand-in server: the OCR library's vehicle and document products (number plate, VIN,
// vehicle licence, driver's licence, vehicle certificate, business licence, bank receipt). Model
// lists and files for the plate, VIN and vehicle-licence products join gauss/sdk/getModel.json;
// each recognition reads the fields from a code (QR) in the uploaded picture, nothing is made up.
// Replies: {success, error_code, message, outside_no, data}, the shape the library's beans read.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Handler;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

class OcrVehicleApi {

    /** Model codes served per product (the vehicle-licence screen opens vehicle_detect/vehicle_which by name). */
    static final Map<String, String[]> MODELS = Map.of(
            "license_plate_ocr_sdk", new String[]{"license_plate_detect"},
            "vin_code_ocr_sdk", new String[]{"vin_code_detect"},
            "vehicle_ocr_sdk", new String[]{"vehicle_detect", "vehicle_which"});

    /** Business licence labels as printed (and as a code may carry them) for BusinessLicenseDataBean's keys. */
    static final String[][] LICENCE_LABELS = {{"Name", "名称"}, {"RegNum", "统一社会信用代码"}, {"Person", "法定代表人"},
            {"Address", "住所"}, {"Business", "经营范围"}, {"Capital", "注册资本"}, {"Type", "类型"},
            {"SetDate", "成立日期"}, {"Period", "营业期限"}, {"ComposingForm", "组成形式"}};
    static final String[] BANK_KEYS = {"D", "M", "N", "PA", "PB", "PN", "RA", "RB", "RN"};
    static final String VIN = "[A-HJ-NPR-Z0-9]{17}";
    static final String PLATE = "[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{4}[A-Z0-9\\u4e00-\\u9fa5]{1,2}";

    private final StubServer s;

    OcrVehicleApi(StubServer s) {
        this.s = s;
    }

    void register() {
        Handler models = s.handler("gauss/sdk/getModel.json");
        Handler files = s.handler("gauss/sdk/models/");
        s.route("gauss/sdk/getModel.json", r -> MODELS.containsKey(r.p("productCode")) ? modelList(r) : models.handle(r));
        s.route("gauss/sdk/models/", r -> served(name(r)) ? modelFile(r) : files.handle(r));
        s.route("gauss/sdk/ocr/license_plate_ocr_sdk.json", r -> ocr(r, this::plate));
        s.route("gauss/sdk/ocr/vin_code_ocr_sdk.json", r -> ocr(r, f -> has(f, "code", VIN) ? pick(f, "code")
                : has(f, "text", VIN) ? Map.of("code", f.get("text").toUpperCase()) : null));
        s.route("gauss/sdk/ocr/vehicle_ocr_sdk.json", r -> ocr(r, f -> side(f, r.p("type"), "face", "back")));
        s.route("gauss/sdk/ocr/driving_license_ocr_sdk.json", r -> ocr(r, f -> side(f, r.p("side"), "0", "1")));
        s.route("gauss/sdk/ocr/vehicle_certificate_ocr_sdk.json", r -> ocr(r, f -> has(f, "vin", VIN) ? f : null));
        s.route("gauss/sdk/ocr/business_license_ocr_sdk.json", r -> ocr(r, this::licence));
        s.route("gauss/sdk/ocr/bank_receipt_ocr_sdk.json", r -> ocr(r, this::bank));
    }

    interface Reader {
        Object read(Map<String, String> fields);
    }

    /** A valid SDK (or login) token, an image (file part or Base64 "image" field) and a code that reader accepts. */
    private Reply ocr(Req r, Reader reader) {
        String token = r.header("token");
        if (!s.sdkTokens.containsKey(token) && !s.tokens.containsKey(token)) {
            return reply(false, "403", "token无效", null);
        }
        byte[] image = r.files.get("image");
        if (image == null && !r.p("image").isEmpty()) {
            try {
                image = Base64.getMimeDecoder().decode(r.p("image"));
            } catch (IllegalArgumentException e) {
                return reply(false, "400", "图片格式错误", null);
            }
        }
        if (image == null || image.length == 0) {
            return reply(false, "400", "请上传图片", null);
        }
        for (String text : CodeReader.readCodes(image)) {
            Object data = reader.read(fields(text));
            if (data != null) {
                s.log(r.path + " read " + data);
                return reply(true, "0", "成功", data);
            }
        }
        return reply(false, "201", "识别失败", null);
    }

    private Reply reply(boolean ok, String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", ok);
        m.put("error_code", code);
        m.put("message", message);
        m.put("outside_no", "");
        m.put("data", data);
        return s.json(200, m);
    }

    /** The code's text as fields: a JSON object, "key=value" (or key:value) pairs, else {"text": whole text}. */
    static Map<String, String> fields(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        String t = text.trim();
        if (t.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(t).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        m.put(e.getKey(), e.getValue().getAsString().trim());
                    }
                }
            } catch (Exception e) {
                m.clear();
            }
            return m;
        }
        for (String pair : t.split("[;&\\n]")) {
            String[] kv = pair.split("[=:：]", 2);
            if (kv.length == 2) {
                m.put(kv[0].trim(), kv[1].trim());
            }
        }
        if (m.isEmpty()) {
            m.put("text", t);
        }
        return m;
    }

    static boolean has(Map<String, String> f, String key, String pattern) {
        String v = f.get(key);
        return v != null && v.toUpperCase().matches(pattern);
    }

    static Map<String, String> pick(Map<String, String> f, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, f.get(k).toUpperCase());
        }
        return m;
    }

    /** A plate code: {plate[, color]}, or the plate number alone (as a VIN code may be the VIN alone). */
    private Object plate(Map<String, String> f) {
        if (f.containsKey("text") && f.get("text").toUpperCase().matches(PLATE)) {
            return Map.of("plate", f.get("text").toUpperCase());
        }
        if (!has(f, "plate", PLATE)) {
            return null;
        }
        Map<String, String> m = pick(f, "plate");
        m.put("color", f.getOrDefault("color", ""));
        return m;
    }

    /**
     * A licence side: the code must say which side it is ("side", as the request names it) and
     * hold a plate number (vehicle licence) or licence number (driver's licence) on its front.
     */
    private static Object side(Map<String, String> f, String asked, String front, String back) {
        if (asked.isEmpty() || !asked.equals(f.get("side")) || !(asked.equals(front) || asked.equals(back))) {
            return null;
        }
        boolean vehicle = front.equals("face");
        if (asked.equals(front) && (vehicle ? !has(f, "plate", PLATE) || !has(f, "vin", VIN)
                : f.getOrDefault("licenseNo", "").length() < 12)) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>(f);
        m.remove("side");
        return m;
    }

    /** BusinessLicenseDataBean's fields; name and an 18-character credit code are required. */
    private Object licence(Map<String, String> f) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] key : LICENCE_LABELS) {
            m.put(key[0], f.getOrDefault(key[0], f.getOrDefault(key[1], "")));
        }
        return m.get("Name").isEmpty() || !m.get("RegNum").toUpperCase().matches("[0-9A-Z]{18}") ? null : m;
    }

    /** DataBean {flag, res: BankResBean, msg, code}; the amount and one account are required. */
    private Object bank(Map<String, String> f) {
        Map<String, String> res = new LinkedHashMap<>();
        for (String k : BANK_KEYS) {
            res.put(k, f.getOrDefault(k, ""));
        }
        if (!res.get("M").matches("-?\\d+(\\.\\d{1,2})?") || (res.get("PA").isEmpty() && res.get("RA").isEmpty())) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("flag", true);
        m.put("res", res);
        m.put("msg", "");
        m.put("code", "");
        return m;
    }

    // ---- models ----

    private Reply modelList(Req r) throws IOException {
        String token = r.header("token");
        boolean known = s.sdkTokens.containsKey(token) || s.tokens.containsKey(token);
        List<Map<String, Object>> list = s.models(r, known ? List.of(MODELS.get(r.p("productCode"))) : List.of());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", known);
        m.put("errorMesager", known ? "成功" : "token无效");
        m.put("error_code", known ? "0" : "403");
        m.put("outside_no", "");
        m.put("data", known ? list : null);
        return s.json(200, m);
    }

    private static String name(Req r) {
        return r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.pb$", "");
    }

    private static boolean served(String code) {
        return MODELS.values().stream().anyMatch(codes -> List.of(codes).contains(code));
    }

    private Reply modelFile(Req r) throws IOException {
        Reply reply = new Reply();
        reply.contentType = "application/octet-stream";
        reply.body = s.model(name(r));
        return reply;
    }
}
