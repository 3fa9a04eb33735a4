// Stand-in for the app's server: login, user, VIP, company, orders, the OCR SDK parameters and
// the model list (getModel) with the model files it names. Replies are BaseResponseModel's
// {code, message, data}, and BaseCameraBean's shape for getModel.
package stubs.server;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import stubs.server.StubServer.Company;
import stubs.server.StubServer.Order;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.User;

class AppApi {

    /** Price lists: {id, price, times}; the VIP packages are larger count packages. */
    static final Object[][] PRICES = {{1, "9.90", 10}, {2, "39.90", 50}, {3, "69.90", 100}};
    static final Object[][] VIP_PRICES = {{11, "98.00", 300}, {12, "198.00", 1000}};
    static final String[] MODELS = {"invoice_detect", "invoice_detect_ios"};

    private final StubServer s;

    AppApi(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("app/login/get_verify_code.json", this::getVerifyCode);
        s.route("app/login/login_in_verifyCode.json", this::loginByCode);
        s.route("app/login/get_phoneNumber.json", this::getPhoneNumber);
        s.route("app/login/login_in_app.json", this::loginInApp);
        s.route("app/user/details.json", s.authed(this::userDetails));
        s.route("app/user/edit.json", s.authed(this::editUser));
        s.route("app/user/feed_back.json", s.authed(r -> message(r, "feedback", "name", "email", "description")));
        s.route("app/user/business_cooperation.json", s.authed(r -> message(r, "cooperation",
                "name", "phoneNumber", "companyName", "email", "post", "description")));
        s.route("app/user/get_times.json", s.authed(r -> s.ok(r.user.times)));
        s.route("app/vip/get_user_vip_info.json", s.authed(this::vipInfo));
        s.route("app/vip/get_vip_price.json", s.authed(r -> s.ok(prices(VIP_PRICES))));
        s.route("app/order/get_price.json", s.authed(r -> s.ok(prices(PRICES))));
        s.route("app/order/get_orderNo.json", s.authed(this::getOrderNo));
        s.route("app/order/query_order.json", s.authed(this::queryOrder));
        s.route("app/order/order_list.json", s.authed(r -> s.ok(StubServer.page(orderRows(r.user, false), r))));
        s.route("app/order/invoice_list.json", s.authed(r -> s.ok(StubServer.page(orderRows(r.user, true), r))));
        s.route("app/order/invoice.json", s.authed(this::invoiceOrders));
        s.route("app/company/business_license_orc.json", s.authed(this::licenceOcr));
        s.route("app/company/verify.json", s.authed(this::verifyCompany));
        s.route("app/company/confirm.json", s.authed(this::confirmCompany));
        s.route("app/verify/get_ocr_request_param.json", s.authed(this::ocrParams));
        s.route("gauss/sdk/getModel.json", this::getModel);
        s.route("gauss/sdk/models/", this::modelFile);
    }

    // ---- login ----

    private Reply getVerifyCode(Req r) {
        String phone = r.p("userName");
        if (!StubServer.isPhone(phone)) {
            return s.fail("400", "手机号格式错误");
        }
        String code = s.digits(6);
        s.smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + 5 * 60_000)});
        s.log("SMS to " + phone + ": " + code);
        return s.ok("发送成功");
    }

    private Reply loginByCode(Req r) {
        String phone = r.p("userName");
        String[] sent = s.smsCodes.get(phone);
        if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            return s.fail("400", "请先获取验证码");
        }
        if (!sent[0].equals(r.p("verifyCode"))) {
            return s.fail("400", "验证码错误");
        }
        s.smsCodes.remove(phone);
        return s.ok(issueToken(phone, r));
    }

    private Reply getPhoneNumber(Req r) {
        AuthApi.Session session = s.authSessions.get(r.p("cid"));
        if (session == null || session.phone == null) {
            return s.fail("400", "cid无效或未通过认证");
        }
        return s.ok(session.phone);
    }

    private Reply loginInApp(Req r) {
        String phone = r.p("userName");
        String expected = StubServer.md5(r.p("timeStamp") + phone + s.signSecret);
        if (!StubServer.isPhone(phone) || r.p("timeStamp").isEmpty() || !expected.equalsIgnoreCase(r.p("sign"))) {
            return s.fail("400", "签名错误");
        }
        return s.ok(issueToken(phone, r));
    }

    private String issueToken(String phone, Req r) {
        s.user(phone);
        String token = s.hex(16);
        s.tokens.put(token, phone);
        s.log("login " + phone + " device " + r.header("device_id"));
        return token;
    }

    // ---- user ----

    private Reply userDetails(Req r) {
        User u = r.user;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("nickName", u.nickName);
        m.put("phoneNumber", u.phone);
        m.put("companyId", u.company == null ? null : u.company.id);   // absent until verified
        m.put("companyName", u.company == null ? "" : u.company.name);
        m.put("headPortrait", u.headPortrait);
        return s.ok(m);
    }

    private Reply editUser(Req r) {
        if (!r.p("id").isEmpty() && !r.p("id").equals(String.valueOf(r.user.id))) {
            return s.fail("400", "用户不存在");
        }
        if (r.params.containsKey("nickName")) {
            r.user.nickName = r.p("nickName");
        }
        if (r.params.containsKey("headPortrait")) {
            r.user.headPortrait = r.p("headPortrait").replaceAll("\\s", "");
        }
        return s.ok("修改成功");
    }

    private Reply message(Req r, String kind, String... fields) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("time", s.now());
        for (String f : fields) {
            m.put(f, r.p(f));
        }
        if (r.p("name").isEmpty()) {
            return s.fail("400", "请填写姓名");
        }
        r.user.messages.add(m);
        s.log(kind + " from " + r.user.phone + ": " + m);
        return s.ok("提交成功");
    }

    private Reply vipInfo(Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("phoneNumber", r.user.phone);
        m.put("balanceTimes", r.user.times);
        return s.ok(m);
    }

    // ---- orders ----

    private static List<Map<String, Object>> prices(Object[][] table) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] row : table) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row[0]);
            m.put("price", new BigDecimal((String) row[1]));
            m.put("times", String.valueOf(row[2]));
            list.add(m);
        }
        return list;
    }

    private Reply getOrderNo(Req r) {
        String platform = r.p("platform");
        if (!platform.equals("alipay") && !platform.equals("wechat_app")) {
            return s.fail("400", "不支持的支付方式");
        }
        Object[] item = null;
        for (Object[] row : concat(PRICES, VIP_PRICES)) {
            if (String.valueOf(row[0]).equals(r.p("priceId"))) {
                item = row;
            }
        }
        if (item == null) {
            return s.fail("400", "价格不存在");
        }
        Order o = new Order();
        o.id = s.nextId++;
        o.orderNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + s.digits(6);
        o.phone = r.user.phone;
        o.payPlatform = platform;
        o.createTime = s.now();
        o.price = new BigDecimal((String) item[1]);
        o.times = (Integer) item[2];
        s.orders.put(o.orderNo, o);
        s.log("order " + o.orderNo + " created: " + o.price + " for " + o.times + " times, " + platform);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("body", "out_trade_no=" + o.orderNo + "&total_amount=" + o.price + "&subject=times_" + o.times);
        params.put("packageStr", "wx" + s.hex(12));
        params.put("nonceStr", s.hex(8));
        params.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orderNo", o.orderNo);
        m.put("params", params);
        return s.ok(m);
    }

    private static Object[][] concat(Object[][] a, Object[][] b) {
        Object[][] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private Reply queryOrder(Req r) {
        Order o = s.orders.get(r.p("orderNo"));
        if (o == null || !o.phone.equals(r.user.phone)) {
            return s.fail("400", "订单不存在");
        }
        s.log("order " + o.orderNo + " queried");
        return o.paid ? s.ok("支付成功") : s.fail("400", "订单未支付");
    }

    /** The user's paid orders, newest first; only those not yet invoiced when forInvoice. */
    private List<Map<String, Object>> orderRows(User u, boolean forInvoice) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Order o : s.orders.values()) {
            if (o.phone.equals(u.phone) && o.paid && !(forInvoice && o.invoiced)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", o.id);
                m.put("orderNo", o.orderNo);
                m.put("price", o.price);
                m.put("payPlatform", o.payPlatform);
                m.put("createTime", o.createTime);
                rows.add(0, m);
            }
        }
        return rows;
    }

    private Reply invoiceOrders(Req r) throws IOException {
        List<Order> chosen = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (String id : r.p("ids").split(",")) {
            Order found = null;
            for (Order o : s.orders.values()) {
                if (String.valueOf(o.id).equals(id.trim()) && o.phone.equals(r.user.phone) && o.paid && !o.invoiced) {
                    found = o;
                }
            }
            if (found == null) {
                return s.fail("400", "订单不可开票: " + id);
            }
            chosen.add(found);
            sum = sum.add(found.price);
        }
        BigDecimal total;
        try {
            total = new BigDecimal(r.p("total"));
        } catch (NumberFormatException e) {
            return s.fail("400", "金额错误");
        }
        if (total.compareTo(sum) != 0) {
            return s.fail("400", "金额与订单不符");
        }
        if (r.p("companyName").isEmpty() || !r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return s.fail("400", "请填写抬头和邮箱");
        }
        if (r.p("type").equals("企业单位") && r.p("companyNo").isEmpty()) {
            return s.fail("400", "请填写税号");
        }
        for (Order o : chosen) {
            o.invoiced = true;
        }
        Files.createDirectories(s.outbox);
        Path file = s.outbox.resolve("order-invoice-" + s.nextId++ + "-" + r.p("email").replaceAll("[^\\w@.-]", "_") + ".json");
        Files.write(file, s.gson.toJson(r.params).getBytes(StandardCharsets.UTF_8));
        s.log("order invoice request written to " + file);
        return s.ok("提交成功");
    }

    // ---- company ----

    private Reply licenceOcr(Req r) {
        byte[] image = r.files.get("businessLicenseImage");
        if (image == null || image.length == 0) {
            return s.fail("400", "请上传营业执照");
        }
        for (String text : CodeReader.readCodes(image)) {
            Map<String, String> licence = CodeReader.parseLicence(text);
            if (licence != null) {
                r.user.licence = licence;
                return s.ok(licence);
            }
        }
        return s.fail("400", "营业执照识别失败");
    }

    private Reply verifyCompany(Req r) throws IOException {
        byte[] idCard = r.files.get("idCardImage");
        if (idCard == null || idCard.length == 0 || ImageIO.read(new java.io.ByteArrayInputStream(idCard)) == null) {
            return s.fail("422", "请上传身份证照片");
        }
        Map<String, String> lic = r.user.licence;
        if (lic == null || !lic.get("name").equals(r.p("name")) || !lic.get("person").equals(r.p("person"))
                || !lic.get("regNum").equals(r.p("regNum"))) {
            return s.fail("423", "企业信息与营业执照不符");
        }
        String phone = r.p("phoneNumber");
        if (!StubServer.isPhone(phone)) {
            return s.fail("424", "手机号格式错误");
        }
        r.user.pendingCompany = new LinkedHashMap<>(lic);
        r.user.pendingCompany.put("phone", phone);
        r.user.pendingCode = s.digits(6);
        s.log("SMS to " + phone + ": " + r.user.pendingCode);
        return s.ok("验证码已发送");
    }

    private Reply confirmCompany(Req r) {
        User u = r.user;
        if (u.pendingCode == null) {
            return s.fail("400", "请先提交认证信息");
        }
        if (!u.pendingCode.equals(r.p("verifyCode"))) {
            return s.fail("400", "验证码错误");
        }
        Company c = null;
        for (Company known : s.companies.values()) {
            if (known.regNum.equals(u.pendingCompany.get("regNum"))) {
                c = known;
            }
        }
        if (c == null) {
            c = new Company();
            c.id = s.nextId++;
            c.name = u.pendingCompany.get("name");
            c.person = u.pendingCompany.get("person");
            c.regNum = u.pendingCompany.get("regNum");
            c.phone = u.pendingCompany.get("phone");
            s.companies.put(c.id, c);
        }
        u.company = c;
        u.pendingCode = null;
        u.pendingCompany = null;
        s.log(u.phone + " joined company " + c.id + " " + c.name);
        return s.ok("认证成功");
    }

    // ---- OCR SDK parameters and models ----

    private Reply ocrParams(Req r) {
        if (r.user.times <= 0) return s.fail("425", "次数不足");   // no times left to spend through the SDK
        String token = s.hex(16);
        s.sdkTokens.put(token, r.user.phone);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("outsideNo", "OUT" + s.digits(12));
        m.put("platformNo", s.platformNo);
        return s.ok(m);
    }

    /** BaseCameraBean: {success, errorMesager, error_code, outside_no, data}. */
    private Reply camera(boolean ok, String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", ok);
        m.put("errorMesager", message);
        m.put("error_code", code);
        m.put("outside_no", "");
        m.put("data", data);
        return s.json(200, m);
    }

    private Reply getModel(Req r) throws IOException {
        String token = r.header("token");
        if (!s.sdkTokens.containsKey(token) && !s.tokens.containsKey(token)) {
            return camera(false, "403", "token无效", null);
        }
        if (!r.p("productCode").equals("invoice_detect_sdk")) {
            return camera(false, "404", "产品不存在", null);
        }
        return camera(true, "0", "成功", s.models(r, List.of(MODELS)));
    }

    private Reply modelFile(Req r) throws IOException {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.pb$", "");
        Reply reply = new Reply();
        if (!Arrays.asList(MODELS).contains(name)) {
            reply.status = 404;
            reply.body = new byte[0];
            return reply;
        }
        reply.contentType = "application/octet-stream";
        reply.body = s.model(name);
        return reply;
    }
}
