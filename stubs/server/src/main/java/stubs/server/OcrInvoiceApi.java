// Part of the stand-in server: the OCR library's invoice check (the fields the scan read against
// what the invoice's QR code said when it was identified) and the model's training-sample upload
// (kept in the outbox folder). Both take the OCR SDK token (or a login token) in the token header.
package stubs.server;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import stubs.server.StubServer.Rec;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

class OcrInvoiceApi {

    private final StubServer s;

    OcrInvoiceApi(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("gauss/sdk/invoice_check.json", this::check);
        s.route("gauss/sdk/upload_sample.json", this::sample);
    }

    /** The phone behind an SDK or login token, else null. */
    private String phone(Req r) {
        String token = r.header("token");
        String phone = s.sdkTokens.get(token);
        return phone != null ? phone : s.tokens.get(token);
    }

    private Reply check(Req r) {
        String phone = phone(r);
        if (phone == null) {
            return s.fail("403", "token无效");
        }
        Rec found = null;
        for (Rec rec : s.records.values()) {
            if (rec.phone.equals(phone) && rec.read != null && rec.read.get("number").equals(r.p("number"))
                    && rec.read.get("code").equals(r.p("code"))) {
                found = rec;
            }
        }
        if (found == null) {
            return s.ok("未查到该发票");
        }
        Map<String, String> q = found.read;
        boolean same;
        try {
            same = q.get("date").equals(r.p("date").replaceAll("\\D", ""))
                    && new BigDecimal(q.get("amount")).compareTo(new BigDecimal(r.p("amount"))) == 0
                    && (q.get("check_code").isEmpty() || q.get("check_code").endsWith(r.p("check_code")));
        } catch (NumberFormatException e) {
            same = false;
        }
        s.log("sdk check of invoice " + r.p("number") + ": " + same);
        return s.ok(same ? "查验一致" : "查验不一致");
    }

    private Reply sample(Req r) throws Exception {
        if (phone(r) == null) {
            return s.fail("403", "token无效");
        }
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) {
            return s.fail("400", "没有图片");
        }
        Files.createDirectories(s.outbox);
        Path out = s.outbox.resolve("sample-" + r.p("type").replaceAll("\\W", "_") + "-" + s.nextId++ + ".jpg");
        Files.write(out, file);
        return s.ok(out.getFileName().toString());
    }
}
