// Stand-in for the app's server: its "recognition". Reads the QR code printed on Chinese invoices
// (and a code on a business licence) from an uploaded image with ZXing; nothing is made up.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class CodeReader {

    private CodeReader() {
    }

    /** Texts of every QR code found in the image; empty when the bytes are no image or hold no code. */
    static List<String> readCodes(byte[] image) {
        List<String> texts = new ArrayList<>();
        try {
            BufferedImage img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (img == null) {
                return texts;
            }
            int w = img.getWidth(), h = img.getHeight();
            LuminanceSource src = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            for (BinaryBitmap bmp : new BinaryBitmap[]{new BinaryBitmap(new HybridBinarizer(src)),
                    new BinaryBitmap(new GlobalHistogramBinarizer(src))}) {
                try {
                    for (Result r : new QRCodeMultiReader().decodeMultiple(bmp, hints)) {
                        texts.add(r.getText());
                    }
                    return texts;
                } catch (Exception notFound) {
                    // try the other binarizer
                }
            }
        } catch (Exception e) {
            // unreadable image: no codes
        }
        return texts;
    }

    /**
     * The invoice QR code: "01,type,code,number,amount,yyyyMMdd,checkCode,crc". Fully digital
     * invoices leave the code empty and carry a 20-digit number. Null when the text is not one.
     */
    static Map<String, String> parseInvoice(String text) {
        String[] f = text.trim().split(",", -1);
        if (f.length < 6 || !f[0].matches("\\d{2}") || !f[1].matches("\\d{2}")) {
            return null;
        }
        String code = f[2].trim(), number = f[3].trim(), amount = f[4].trim(), date = f[5].trim();
        boolean digital = number.matches("\\d{20}");
        if (!(digital || number.matches("\\d{8}")) || !(code.matches("\\d{10}|\\d{12}") || (digital && code.isEmpty()))
                || !amount.matches("-?\\d+(\\.\\d{1,2})?") || !date.matches("(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])")) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("qrType", f[1]);
        m.put("code", code);
        m.put("number", number);
        m.put("amount", amount);
        m.put("date", date);
        m.put("check_code", f.length > 6 ? f[6].trim() : "");
        return m;
    }

    /** Record type (as the app's lists and filters use it) for the QR's two-digit invoice type. */
    static String recordType(String qrType) {
        switch (qrType) {
            case "01": case "04": case "10": case "11": return qrType;
            case "08": return "01";       // electronic special VAT invoice
            case "14": return "10";       // electronic ordinary invoice (tolls)
            case "03": return "031";      // motor vehicle sales invoice
            case "15": return "032";      // used car sales invoice
            case "31": return "10107";    // fully digital special invoice
            case "32": return "10108";    // fully digital ordinary invoice
            default: return "10900";      // other invoice
        }
    }

    /** OCR result type (InvoiceContentBean.ResultBean.type) for the QR's invoice type. */
    static String ocrType(String qrType) {
        switch (qrType) {
            case "01": case "08": return "10100";
            case "04": return "10101";
            case "10": case "14": return "10102";
            case "11": return "10103";
            case "03": return "10104";
            case "15": return "10105";
            case "31": return "10107";
            case "32": return "10108";
            default: return "10900";
        }
    }

    /**
     * Business licence fields from the code in its image: a JSON object or "key=value" pairs
     * (separated by ';', '&' or new lines) with name/person/regNum, or the licence's own labels
     * 名称 / 法定代表人 (or 负责人, 经营者) / 统一社会信用代码 (or 注册号). Null when none is found.
     */
    static Map<String, String> parseLicence(String text) {
        Map<String, String> raw = new LinkedHashMap<>();
        String t = text.trim();
        if (t.startsWith("{")) {
            try {
                JsonObject o = JsonParser.parseString(t).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        raw.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            for (String pair : t.split("[;&\\n]")) {
                String[] kv = pair.split("[=:：]", 2);
                if (kv.length == 2) {
                    raw.put(kv[0].trim(), kv[1].trim());
                }
            }
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("name", first(raw, "name", "名称"));
        m.put("person", first(raw, "person", "法定代表人", "负责人", "经营者"));
        m.put("regNum", first(raw, "regNum", "统一社会信用代码", "注册号"));
        return m.get("name").isEmpty() || m.get("regNum").isEmpty() ? null : m;
    }

    private static String first(Map<String, String> raw, String... keys) {
        for (String k : keys) {
            String v = raw.get(k);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return "";
    }
}
