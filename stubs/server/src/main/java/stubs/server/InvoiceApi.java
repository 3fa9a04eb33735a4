// Stand-in for the app's server: identification (from the invoice's QR code), recognition
// records, verification, duplicate checks, reimbursements and export (written to an outbox folder
// in place of mail). Replies are BaseResponseModel's {code, message, data}.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer.Rec;
import stubs.server.StubServer.Reim;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.User;

class InvoiceApi {

    /** Record types whose data a QR code carries, so verification can check them. */
    static final Set<String> VERIFIABLE = new HashSet<>(Arrays.asList("01", "04", "10", "11", "031", "032",
            "10100", "10101", "10102", "10103", "10104", "10105", "10107", "10108"));

    private final StubServer s;

    InvoiceApi(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("app/verify/invoice_identify.json", s.authed(this::identify));
        s.route("app/actionRecord/list.json", s.authed(r -> s.ok(StubServer.page(recordRows(r), r))));
        s.route("app/actionRecord/details.json", s.authed(r -> withRecord(r, "id", rec -> s.ok(details(rec)))));
        s.route("app/actionRecord/edit_invoice.json", s.authed(r -> withRecord(r, "actionId", rec -> edit(r, rec))));
        s.route("app/actionRecord/feed_back.json", s.authed(r -> withRecord(r, "id", rec -> feedback(r, rec))));
        s.route("app/verify/invoice_verify_by_actionRecordId_v2.json",
                s.authed(r -> withRecord(r, "actionRecordId", rec -> verify(r.user, rec))));
        s.route("app/verify/check_duplicate.json", s.authed(this::checkDuplicate));
        s.route("app/verify/multiple_invoice_check_duplicate_by_ids.json", s.authed(this::duplicatesByIds));
        s.route("app/reimbursement/upload_info.json", s.authed(this::newReimbursement));
        s.route("app/reimbursement/list.json", s.authed(r -> s.ok(StubServer.page(reimRows(r, r.p("condition")), r))));
        s.route("app/reimbursement/multiple_invoice_check_duplicate_by_reimbursement_id.json",
                s.authed(this::reimbursementInvoices));
        s.route("app/reimbursement/duplicate_details.json",
                s.authed(r -> withRecord(r, "actionRecordId", rec -> duplicateDetails(r.user, rec))));
        s.route("app/reimbursement/del_invoice.json", s.authed(r -> withRecord(r, "actionId", this::removeInvoice)));
        s.route("app/reimbursement/confirm_reimbursement.json", s.authed(this::confirm));
        s.route("app/export/queryActionRecordList.json", s.authed(r -> s.ok(recordRows(r))));
        s.route("app/export/queryReimbursementList.json", s.authed(r -> s.ok(reimRows(r, ""))));
        s.route("app/export/to_email.json", s.authed(this::export));
    }

    interface RecHandler {
        Reply handle(Rec rec) throws Exception;
    }

    /** Runs h with the user's own record named by the parameter, else answers that it is not there. */
    private Reply withRecord(Req r, String param, RecHandler h) throws Exception {
        Rec rec = s.records.get(StubServer.intOr(r.p(param), -1));
        if (rec == null || !rec.phone.equals(r.user.phone)) {
            return s.fail("400", "识别记录不存在");
        }
        return h.handle(rec);
    }

    // ---- identification ----

    private Reply identify(Req r) {
        Reim reim = null;
        if (!r.p("reimbursementId").isEmpty()) {
            reim = s.reims.get(StubServer.intOr(r.p("reimbursementId"), -1));
            if (reim == null || !reim.phone.equals(r.user.phone)) {
                return s.fail("400", "报销单不存在");
            }
            if (reim.confirmed) {
                return s.fail("400", "报销单已提交");
            }
        }
        if (r.user.times <= 0) {
            return s.fail("425", "识别次数不足");
        }
        Map<String, String> read = null;
        for (String text : CodeReader.readCodes(r.files.get("imagePath"))) {
            read = CodeReader.parseInvoice(text);
            if (read != null) {
                break;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("outside_no", r.p("outsideNo"));
        if (read == null) {
            data.put("success", false);
            data.put("message", "图片解析失败");
            return s.ok(data);
        }
        r.user.times--;
        Rec rec = new Rec();
        rec.id = s.nextId++;
        rec.phone = r.user.phone;
        rec.read = read;
        rec.type = CodeReader.recordType(read.get("qrType"));
        rec.ocrType = CodeReader.ocrType(read.get("qrType"));
        rec.createTime = s.now();
        rec.outsideNo = r.p("outsideNo");
        String d = read.get("date");
        rec.details = new JsonObject();
        rec.details.addProperty("code", read.get("code"));
        rec.details.addProperty("number", read.get("number"));
        rec.details.addProperty("date", d.substring(0, 4) + "年" + d.substring(4, 6) + "月" + d.substring(6) + "日");
        // The code carries one amount (the amount before tax on VAT invoices); it is all there is.
        rec.details.addProperty("pretax_amount", read.get("amount"));
        rec.details.addProperty("total", read.get("amount"));
        rec.details.addProperty("check_code", read.get("check_code"));
        sync(rec);
        s.records.put(rec.id, rec);
        if (reim != null) {
            rec.reimId = reim.id;
            reim.recordIds.add(rec.id);
        }
        s.log("identified record " + rec.id + " type " + rec.type + " no " + rec.no + (reim == null ? "" : " in reimbursement " + reim.id));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", rec.ocrType);
        result.put("details", rec.details);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("success", true);
        res.put("outside_no", rec.outsideNo);
        res.put("time_stamp", System.currentTimeMillis());
        res.put("data", Map.of("result", List.of(result)));
        data.put("actionId", String.valueOf(rec.id));
        data.put("res", s.gson.toJson(res));
        data.put("success", true);
        data.put("message", "识别成功");
        return s.ok(data);
    }

    /** Record fields from its details (after identification or an edit). */
    private static void sync(Rec rec) {
        rec.no = str(rec.details, "number");
        rec.code = str(rec.details, "code");
        rec.checkCode = str(rec.details, "check_code");
        String d = str(rec.details, "date").replaceAll("\\D", "");
        rec.invoiceTime = d.length() == 8 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : "";
        String amount = str(rec.details, "pretax_amount").isEmpty() ? str(rec.details, "total") : str(rec.details, "pretax_amount");
        try {
            rec.amount = new BigDecimal(amount.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            rec.amount = null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    // ---- records ----

    private List<Map<String, Object>> recordRows(Req r) {
        Set<String> types = new HashSet<>();
        for (String t : r.p("type").split(",")) {
            if (!t.trim().isEmpty()) {
                types.add(t.trim());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Rec rec : s.records.values()) {
            if (rec.phone.equals(r.user.phone) && StubServer.inRange(rec.createTime, r.p("startTime"), r.p("endTime"))
                    && (types.isEmpty() || types.contains(rec.type))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", rec.id);
                m.put("no", rec.no);
                m.put("type", rec.type);
                m.put("createTime", rec.createTime);
                rows.add(0, m);
            }
        }
        return rows;
    }

    /** ReceiptDetialsBean's fields. */
    private Map<String, Object> details(Rec rec) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rec.id);
        m.put("type", rec.type);
        m.put("no", rec.no);
        m.put("code", rec.code);
        m.put("codeLast6", rec.checkCode.length() > 6 ? rec.checkCode.substring(rec.checkCode.length() - 6) : rec.checkCode);
        m.put("invoiceTime", rec.invoiceTime);
        m.put("createTime", rec.createTime);
        m.put("total", rec.amount);
        m.put("totalPriceTax", rec.amount);
        m.put("canVerify", rec.read != null && VERIFIABLE.contains(rec.type));
        m.put("verifyResult", rec.verifyResult);
        m.put("invStatus", rec.invStatus);
        m.put("ocrResult", rec.details);
        return m;
    }

    private Reply edit(Req r, Rec rec) {
        JsonObject edited;
        try {
            edited = JsonParser.parseString(r.p("ocrResult")).getAsJsonObject();
        } catch (Exception e) {
            return s.fail("400", "发票内容格式错误");
        }
        if (!r.p("no").isEmpty() && !r.p("no").equals("null")) {
            edited.addProperty("number", r.p("no"));
        }
        if (!r.p("type").isEmpty() && !r.p("type").equals("null")) {
            rec.type = r.p("type");
        }
        rec.details = edited;
        sync(rec);
        rec.verifyResult = null;
        rec.invStatus = null;
        s.log("record " + rec.id + " edited: " + edited);
        return s.ok("修改成功");
    }

    private Reply feedback(Req r, Rec rec) {
        if (r.p("remark").isEmpty()) {
            return s.fail("400", "请填写意见");
        }
        rec.feedback.add(r.p("remark"));
        s.log("feedback on record " + rec.id + ": " + r.p("remark"));
        return s.ok("提交成功");
    }

    /**
     * Checks the record's data against what its QR code said (the issuer's data): same → genuine
     * ("0", blue invoice), different → "404" (not consistent), a type no code carries → "405".
     * Each verification uses one of the user's times (415 when none is left).
     */
    private Reply verify(User u, Rec rec) {
        boolean digital = rec.no.matches("\\d{20}");
        if (rec.no.isEmpty() || (rec.code.isEmpty() && !digital) || rec.invoiceTime.isEmpty() || rec.amount == null) {
            return s.fail("421", "请先修改发票内容");
        }
        if (u.times <= 0) {
            return s.fail("415", "核验次数不足");
        }
        u.times--;
        if (rec.read == null || !VERIFIABLE.contains(rec.type)) {
            rec.verifyResult = "405";
            rec.invStatus = "";
        } else {
            Map<String, String> q = rec.read;
            boolean same = q.get("number").equals(rec.no) && q.get("code").equals(rec.code)
                    && q.get("date").equals(rec.invoiceTime.replace("-", ""))
                    && new BigDecimal(q.get("amount")).compareTo(rec.amount) == 0
                    && (q.get("check_code").isEmpty()
                    || (!rec.checkCode.isEmpty() && q.get("check_code").endsWith(lastSix(rec.checkCode))));
            rec.verifyResult = same ? "0" : "404";
            rec.invStatus = same ? "0" : "";
        }
        s.log("verified record " + rec.id + ": " + rec.verifyResult);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("verifyResult", rec.verifyResult);
        m.put("invStatus", rec.invStatus);
        return s.ok(m);
    }

    private static String lastSix(String s) {
        return s.length() > 6 ? s.substring(s.length() - 6) : s;
    }

    // ---- duplicates: the same invoice (code and number) recognised more than once ----

    /** Within the user's own records, or the user's company when company is true and there is one. */
    private boolean inScope(User u, Rec other, boolean company) {
        if (other.phone.equals(u.phone)) {
            return true;
        }
        User o = s.users.get(other.phone);
        return company && u.company != null && o != null && o.company == u.company;
    }

    private List<Rec> sameInvoice(User u, Rec rec, boolean company) {
        List<Rec> found = new ArrayList<>();
        for (Rec other : s.records.values()) {
            if (other != rec && other.no.equals(rec.no) && other.code.equals(rec.code) && inScope(u, other, company)) {
                found.add(other);
            }
        }
        return found;
    }

    private Reply checkDuplicate(Req r) {
        String no = r.p("no");
        if (!no.matches("\\d{8}|\\d{20}")) {
            return s.ok("-1");
        }
        int n = 0;
        for (Rec other : s.records.values()) {
            if (other.no.equals(no) && inScope(r.user, other, !r.p("mode").equals("0"))) {
                n++;
            }
        }
        return s.ok(String.valueOf(Math.max(0, n - 1)));   // the other records besides this one
    }

    private Reply duplicatesByIds(Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : r.p("ids").split(",")) {
            Rec rec = s.records.get(StubServer.intOr(id, -1));
            if (rec != null && rec.phone.equals(r.user.phone)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", rec.id);
                m.put("count", sameInvoice(r.user, rec, !r.p("mode").equals("0")).size());
                list.add(m);
            }
        }
        return s.ok(list);
    }

    /** Other reimbursements (in the user's company) holding the same invoice. */
    private List<Reim> otherReims(User u, Rec rec) {
        List<Reim> found = new ArrayList<>();
        for (Rec other : sameInvoice(u, rec, true)) {
            Reim reim = other.reimId == null ? null : s.reims.get(other.reimId);
            if (reim != null && !Integer.valueOf(reim.id).equals(rec.reimId) && !found.contains(reim)) {
                found.add(reim);
            }
        }
        return found;
    }

    // ---- reimbursements ----

    private Reply newReimbursement(Req r) {
        if (r.p("name").isEmpty()) {
            return s.fail("400", "请填写报销人");
        }
        Reim reim = new Reim();
        reim.id = s.nextId++;
        reim.phone = r.user.phone;
        reim.name = r.p("name");
        reim.department = r.p("department");
        reim.reimbursementTime = r.p("reimbursementTime").isEmpty() ? s.now().substring(0, 10) : r.p("reimbursementTime");
        reim.remark = r.p("remark");
        reim.voucherNumber = r.p("voucherNumber");
        reim.createTime = s.now();
        s.reims.put(reim.id, reim);
        s.log("reimbursement " + reim.id + " created by " + reim.phone);
        return s.ok(String.valueOf(reim.id));
    }

    private Reim ownReim(Req r) {
        Reim reim = s.reims.get(StubServer.intOr(r.p("reimbursementId"), -1));
        return reim != null && reim.phone.equals(r.user.phone) ? reim : null;
    }

    private Map<String, Object> reimRow(Reim reim) {
        BigDecimal money = BigDecimal.ZERO;
        for (int id : reim.recordIds) {
            Rec rec = s.records.get(id);
            money = rec.amount == null ? money : money.add(rec.amount);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("reimbursementId", reim.id);
        m.put("name", reim.name);
        m.put("department", reim.department);
        m.put("reimbursementTime", reim.reimbursementTime);
        m.put("voucherNumber", reim.voucherNumber);
        m.put("remark", reim.remark);
        m.put("createTime", reim.createTime);
        m.put("invoiceCount", reim.recordIds.size());
        m.put("money", money);
        return m;
    }

    /** The user's submitted reimbursements in the date range, newest first, matching the text when given. */
    private List<Map<String, Object>> reimRows(Req r, String text) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Reim reim : s.reims.values()) {
            String all = reim.name + "\n" + reim.department + "\n" + reim.voucherNumber + "\n" + reim.remark;
            if (reim.phone.equals(r.user.phone) && reim.confirmed && all.contains(text)
                    && StubServer.inRange(reim.createTime, r.p("startTime"), r.p("endTime"))) {
                rows.add(0, reimRow(reim));
            }
        }
        return rows;
    }

    /** The reimbursement's invoices (ReceipleBXDetailsBean) with their duplicate counts. */
    private Reply reimbursementInvoices(Req r) {
        Reim reim = ownReim(r);
        if (reim == null) {
            return s.fail("400", "报销单不存在");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : reim.recordIds) {
            Rec rec = s.records.get(id);
            Map<String, Object> m = details(rec);
            m.put("count", otherReims(r.user, rec).size());
            m.put("result", rec.details);
            list.add(m);
        }
        return s.ok(list);
    }

    private Reply duplicateDetails(User u, Rec rec) {
        List<Map<String, Object>> others = new ArrayList<>();
        for (Reim reim : otherReims(u, rec)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", reim.id);
            m.put("no", rec.no);
            m.put("name", reim.name);
            m.put("department", reim.department);
            m.put("voucherNumber", reim.voucherNumber);
            m.put("reimbursementTime", reim.reimbursementTime);
            m.put("remark", reim.remark);
            m.put("createTime", reim.createTime);
            m.put("operatorPhoneNumber", reim.phone);
            others.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", rec.code);
        m.put("no", rec.no);
        m.put("type", rec.type);
        m.put("invoiceTime", rec.invoiceTime);
        m.put("totalPriceTax", rec.amount == null ? "" : rec.amount.toPlainString());
        m.put("ocrResult", rec.details);
        m.put("reimbursementDetails", others);
        return s.ok(m);
    }

    private Reply removeInvoice(Rec rec) {
        Reim reim = rec.reimId == null ? null : s.reims.get(rec.reimId);
        if (reim == null) {
            return s.fail("400", "发票不在报销单中");
        }
        if (reim.confirmed) {
            return s.fail("400", "报销单已提交");
        }
        reim.recordIds.remove(Integer.valueOf(rec.id));
        s.records.remove(rec.id);
        s.log("record " + rec.id + " removed from reimbursement " + reim.id);
        return s.ok("删除成功");
    }

    private Reply confirm(Req r) {
        Reim reim = ownReim(r);
        if (reim == null) {
            return s.fail("400", "报销单不存在");
        }
        if (reim.recordIds.isEmpty()) {
            return s.fail("400", "报销单中没有发票");
        }
        reim.confirmed = true;
        s.log("reimbursement " + reim.id + " submitted");
        return s.ok("提交成功");
    }

    // ---- export ----

    /** Writes a CSV of the chosen records (type 0) or reimbursements (type 1) to the outbox in place of mail. */
    private Reply export(Req r) throws IOException {
        String email = r.p("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return s.fail("400", "邮箱格式错误");
        }
        StringBuilder csv = new StringBuilder();
        boolean reims = r.p("type").equals("1");
        csv.append(reims ? "reimbursementId,name,department,reimbursementTime,voucherNumber," : "")
                .append("id,type,code,no,invoiceTime,amount,verifyResult,createTime\n");
        int n = 0;
        for (String id : r.p("ids").split(",")) {
            int key = StubServer.intOr(id, -1);
            if (reims) {
                Reim reim = s.reims.get(key);
                if (reim == null || !reim.phone.equals(r.user.phone)) {
                    return s.fail("400", "报销单不存在: " + id);
                }
                for (int recId : reim.recordIds) {
                    csv.append(csvCells(reim.id, reim.name, reim.department, reim.reimbursementTime, reim.voucherNumber))
                            .append(',').append(recordCsv(s.records.get(recId)));
                }
            } else {
                Rec rec = s.records.get(key);
                if (rec == null || !rec.phone.equals(r.user.phone)) {
                    return s.fail("400", "识别记录不存在: " + id);
                }
                csv.append(recordCsv(rec));
            }
            n++;
        }
        if (n == 0) {
            return s.fail("400", "请选择导出内容");
        }
        Files.createDirectories(s.outbox);
        Path file = s.outbox.resolve("export-" + s.nextId++ + "-" + email.replaceAll("[^\\w@.-]", "_") + ".csv");
        Files.write(file, csv.toString().getBytes(StandardCharsets.UTF_8));
        s.log("export for " + email + " written to " + file);
        return s.ok("发送成功");
    }

    private static String recordCsv(Rec rec) {
        return csvCells(rec.id, rec.type, rec.code, rec.no, rec.invoiceTime,
                rec.amount == null ? "" : rec.amount.toPlainString(), rec.verifyResult, rec.createTime) + "\n";
    }

    private static String csvCells(Object... cells) {
        StringBuilder b = new StringBuilder();
        for (Object c : cells) {
            String v = c == null ? "" : String.valueOf(c);
            b.append(b.length() == 0 ? "" : ",").append(v.matches(".*[,\"\\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
        }
        return b.toString();
    }
}
