// Part of the stand-in server: the OCR library's identity calls (ID card, bank card, business card,
// vehicle registration certificate, liveness with its charge, identity check, H5 verify session)
// and their model lists. Every reading comes from a code printed in the uploaded picture (QR, read
// by CodeReader): key=value / "key:value" pairs or JSON, a vCard/MECARD on business cards. Replies
// take the shapes the library's beans read.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import stubs.server.StubServer.Handler;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

class OcrIdApi {

    /** Model codes served per product code (getModel.json). */
    static final Map<String, List<String>> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("idcard_ocr_sdk", Arrays.asList("idcard_ocr"));
        PRODUCTS.put("live_detection_sdk", Arrays.asList("face_detect", "face_keypoint"));
        PRODUCTS.put("vrc_ocr", Arrays.asList("vrc_ocr"));
    }

    private final StubServer s;
    private Handler otherModels, otherModelFiles;

    OcrIdApi(StubServer s) {
        this.s = s;
    }

    void register() {
        otherModels = s.handler("gauss/sdk/getModel.json");
        otherModelFiles = s.handler("gauss/sdk/models/");
        s.route("gauss/sdk/getModel.json", this::getModel);
        s.route("gauss/sdk/models/", this::modelFile);
        s.route("gauss/sdk/ocr/idcard.json", sdk(this::idCard));
        s.route("gauss/sdk/ocr/bankcard.json", sdk(this::bankCard));
        s.route("gauss/sdk/ocr/card.json", sdk(this::card));
        s.route("gauss/sdk/ocr/vrc.json", sdk(this::vrc));
        s.route("gauss/sdk/live/check.json", sdk(this::liveCheck));
        s.route("gauss/sdk/live/verify.json", sdk(this::verifyIdentity));
        s.route("gauss/sdk/verify/h5_session.json", sdk(this::h5Session));
    }

    /** Runs h only for a known SDK (or login) token; the user is set from it. */
    private Handler sdk(Handler h) {
        return req -> {
            String token = req.header("token");
            String phone = s.sdkTokens.containsKey(token) ? s.sdkTokens.get(token) : s.tokens.get(token);
            if (phone == null) {
                Map<String, Object> m = shape(false, "403", "token无效");
                m.put("data", null);
                return s.json(200, m);
            }
            req.user = s.user(phone);
            return h.handle(req);
        };
    }

    /** {success, message, msg, errorMesager, error_code, outside_no}: the status fields every bean here reads. */
    private static Map<String, Object> shape(boolean ok, String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", ok);
        m.put("message", message);
        m.put("msg", message);
        m.put("errorMesager", message);
        m.put("error_code", code);
        m.put("outside_no", "");
        return m;
    }

    private Reply reply(Req r, boolean ok, String code, String message, Object data) {
        Map<String, Object> m = shape(ok, code, message);
        m.put("outside_no", r.p("outsideNo"));
        m.put("data", data);
        return s.json(200, m);
    }

    // ---- models ----

    private Reply getModel(Req r) throws Exception {
        List<String> codes = PRODUCTS.get(r.p("productCode"));
        if (codes == null) {
            return otherModels.handle(r);
        }
        String token = r.header("token");
        if (!s.sdkTokens.containsKey(token) && !s.tokens.containsKey(token)) {
            return reply(r, false, "403", "token无效", null);
        }
        return reply(r, true, "0", "成功", s.models(r, codes));
    }

    private Reply modelFile(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.pb$", "");
        for (List<String> codes : PRODUCTS.values()) {
            if (codes.contains(name)) {
                Reply reply = new Reply();
                reply.contentType = "application/octet-stream";
                reply.body = s.model(name);
                return reply;
            }
        }
        return otherModelFiles.handle(r);
    }

    // ---- reading the picture ----

    /** The uploaded image: the first file part, or a Base64 "image" field. */
    private static byte[] image(Req r) {
        if (!r.files.isEmpty()) {
            return r.files.values().iterator().next();
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(r.p("image"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isImage(byte[] bytes) {
        try {
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            return img != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Pairs of the first code in the picture that holds any (JSON object, or pairs split by ; & or new lines). */
    static Map<String, String> fields(byte[] image) {
        for (String text : CodeReader.readCodes(image)) {
            Map<String, String> m = pairs(text);
            if (!m.isEmpty()) {
                return m;
            }
        }
        return new LinkedHashMap<>();
    }

    static Map<String, String> pairs(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        String t = text.trim();
        if (t.startsWith("{")) {
            try {
                JsonObject o = JsonParser.parseString(t).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        m.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                // not JSON after all: no pairs
            }
            return m;
        }
        for (String pair : t.split("[;&\\n]")) {
            String[] kv = pair.split("[=:：]", 2);
            if (kv.length == 2 && !kv[0].trim().isEmpty()) {
                m.put(kv[0].trim(), kv[1].trim());
            }
        }
        return m;
    }

    private static String first(Map<String, String> m, String... keys) {
        for (String k : keys) {
            String v = m.get(k);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /** GB 11643 check: 17 digits, then the ISO 7064 MOD 11-2 check character, and a real birth date. */
    static boolean validIdNo(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return false;
        }
        try {
            java.time.LocalDate.parse(id.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Luhn check of a 12 to 19 digit card number (spaces ignored). */
    static boolean validCardNo(String no) {
        String d = no.replace(" ", "");
        if (!d.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < d.length(); i++) {
            int n = d.charAt(d.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (n * 2 > 9 ? n * 2 - 9 : n * 2) : n;
        }
        return sum % 10 == 0;
    }

    // ---- ID card: IdCardResultBean {success, data: DataBean, outside_no, msg, message} ----

    private Reply idCard(Req r) {
        Map<String, String> f = fields(image(r));
        Map<String, String> data = new LinkedHashMap<>();
        if (r.p("type").equals("1")) {
            data.put("issued_by", first(f, "issued_by", "签发机关"));
            data.put("valid_date", first(f, "valid_date", "有效期限"));
            if (data.get("issued_by").isEmpty() || data.get("valid_date").isEmpty()) {
                return reply(r, false, "201", "未识别到身份证国徽面", new LinkedHashMap<>());
            }
        } else {
            String id = first(f, "id_no", "公民身份号码").toUpperCase();
            data.put("id_no", id);
            data.put("name", first(f, "name", "姓名"));
            if (data.get("name").isEmpty() || !validIdNo(id)) {
                return reply(r, false, "201", id.isEmpty() ? "未识别到身份证人像面" : "身份证号码无效", new LinkedHashMap<>());
            }
            // gender and birth are read from the number where the card's code leaves them out
            String gender = first(f, "gender", "性别");
            data.put("gender", gender.isEmpty() ? ((id.charAt(16) - '0') % 2 == 1 ? "男" : "女") : gender);
            String birth = first(f, "birth", "出生");
            data.put("birth", birth.isEmpty() ? id.substring(6, 10) + "年" + Integer.parseInt(id.substring(10, 12))
                    + "月" + Integer.parseInt(id.substring(12, 14)) + "日" : birth);
            data.put("race", first(f, "race", "民族"));
            data.put("address", first(f, "address", "住址"));
        }
        s.log("idcard side " + r.p("type") + " read for " + r.user.phone);
        return reply(r, true, "0", "成功", data);
    }

    // ---- bank card: BankCardBean {data: {valid_date, card_no, bank_name, imgPath}, ...} ----

    private Reply bankCard(Req r) {
        Map<String, String> f = fields(image(r));
        String no = first(f, "card_no", "卡号").replace(" ", "");
        if (!validCardNo(no)) {
            return reply(r, false, "201", no.isEmpty() ? "未识别到银行卡" : "银行卡号无效", null);
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("valid_date", first(f, "valid_date", "有效期"));
        data.put("card_no", no);
        data.put("bank_name", first(f, "bank_name", "银行"));
        data.put("imgPath", "");
        return reply(r, true, "0", "成功", data);
    }

    // ---- business card: CardBean {data: {addr[], company[], department[], email[], name, tel_cell[], tel_work[], title[]}} ----

    private Reply card(Req r) {
        byte[] img = image(r);
        for (String text : CodeReader.readCodes(img)) {
            Map<String, Object> data = vcard(text);
            if (data != null) {
                return reply(r, true, "0", "成功", data);
            }
        }
        return reply(r, false, "201", "未识别到名片", null);
    }

    /** The fields of a vCard ("BEGIN:VCARD" lines) or MECARD ("MECARD:N:..;TEL:..;;"); null for other text. */
    static Map<String, Object> vcard(String text) {
        List<String[]> props = new ArrayList<>();
        String t = text.trim();
        if (t.toUpperCase().startsWith("BEGIN:VCARD")) {
            for (String line : t.split("\\r?\\n")) {
                int i = line.indexOf(':');
                if (i > 0) {
                    props.add(new String[]{line.substring(0, i).toUpperCase(), line.substring(i + 1).trim()});
                }
            }
        } else if (t.toUpperCase().startsWith("MECARD:")) {
            for (String part : t.substring(7).split(";")) {
                int i = part.indexOf(':');
                if (i > 0) {
                    String key = part.substring(0, i).toUpperCase();
                    props.add(new String[]{key.equals("N") ? "FN" : key.equals("ADR") ? "ADR" : key, part.substring(i + 1).trim()});
                }
            }
        } else {
            return null;
        }
        Map<String, List<String>> lists = new TreeMap<>();
        for (String k : new String[]{"addr", "company", "department", "email", "tel_cell", "tel_work", "title"}) {
            lists.put(k, new ArrayList<>());
        }
        String name = "";
        for (String[] p : props) {
            String key = p[0].split(";")[0], value = p[1];
            if (value.isEmpty()) {
                continue;
            }
            switch (key) {
                case "FN": name = value.replace(",", ""); break;
                case "N": if (name.isEmpty()) { name = value.replace(";", "").replace(",", ""); } break;
                case "ORG":
                    String[] org = value.split(";");
                    lists.get("company").add(org[0]);
                    if (org.length > 1) {
                        lists.get("department").add(org[1]);
                    }
                    break;
                case "TITLE": lists.get("title").add(value); break;
                case "EMAIL": lists.get("email").add(value); break;
                case "ADR": lists.get("addr").add(value.replaceAll("^[;,]+", "").replaceAll("[;,]+", " ").trim()); break;
                case "TEL":
                    lists.get(p[0].toUpperCase().matches(".*(CELL|MOBILE).*") || value.replaceAll("\\D", "").matches("1\\d{10}")
                            ? "tel_cell" : "tel_work").add(value);
                    break;
                default:
            }
        }
        if (name.isEmpty()) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>(lists);
        data.put("name", name);
        data.put("imgPath", "");
        return data;
    }

    // ---- vehicle registration certificate: BaseCameraBean<{res: {label: value}}> ----

    private Reply vrc(Req r) {
        if (!r.p("productCode").equals("vrc_ocr_sdk")) {
            return reply(r, false, "404", "产品不存在", null);
        }
        Map<String, String> f = fields(image(r));
        if (first(f, "机动车登记证书编号", "登记证书编号").isEmpty()) {
            return reply(r, false, "201", "未识别到机动车登记证书", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("res", f);
        return reply(r, true, "0", "成功", data);
    }

    // ---- liveness (charged) and identity check ----

    /** One verification is charged for a liveness pass: {success, message}. */
    private Reply liveCheck(Req r) {
        if (!isImage(image(r))) {
            return reply(r, false, "201", "未检测到人脸图片", null);
        }
        if (r.user.times <= 0) {
            return reply(r, false, "425", "扣费失败,剩余次数不足", null);
        }
        r.user.times--;
        s.log("liveness charged to " + r.user.phone + ", " + r.user.times + " left");
        return reply(r, true, "0", "成功", null);
    }

    /**
     * The face photo must name the person it shows (a code in the picture with name and id_no); it
     * passes when that matches the name and ID number given.
     */
    private Reply verifyIdentity(Req r) {
        String idNo = r.p("idNo").toUpperCase();
        if (r.p("name").length() < 2 || !validIdNo(idNo)) {
            return reply(r, false, "1001", "姓名或身份证号码无效", null);
        }
        Map<String, String> f = fields(image(r));
        boolean same = r.p("name").equals(first(f, "name", "姓名")) && idNo.equals(first(f, "id_no", "公民身份号码").toUpperCase());
        if (!same) {
            return reply(r, false, "1002", "人脸与身份信息不一致", null);
        }
        if (r.user.times <= 0) {
            return reply(r, false, "425", "剩余次数不足", null);
        }
        r.user.times--;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", r.p("name"));
        data.put("idNo", idNo);
        return reply(r, true, "0", "认证成功", data);
    }

    /** A verify session for the H5 pages: its parameter string, from the signed fields. */
    private Reply h5Session(Req r) {
        if (r.p("sign").isEmpty() || !r.p("timeStamp").matches("\\d{14}")) {
            return reply(r, false, "400", "参数错误", null);
        }
        if (!r.p("sign").equals(StubServer.md5(r.p("name") + r.p("idNo") + r.p("timeStamp") + r.p("source") + r.p("callback")))) {
            return reply(r, false, "400", "签名错误", null);
        }
        if (!r.p("name").isEmpty() && !validIdNo(r.p("idNo").toUpperCase())) {
            return reply(r, false, "1001", "身份证号码无效", null);
        }
        String session = s.hex(8);
        s.log("h5 verify session " + session + " for " + r.user.phone + " (" + r.p("name") + ")");
        return reply(r, true, "0", "成功", "session=" + session + "&source=" + r.p("source") + "&callback=" + r.p("callback"));
    }
}
