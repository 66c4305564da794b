// Replacement for the app's backend logic (the HttpUrls paths): in-memory state seeded from seed.json, one handler per path,
// answering in the {code,msg,data} envelope the app reads.
package stubserver;

import com.google.gson.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.*;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Api {
    interface H { JsonElement run(Req q); }

    /** One request: form/query/multipart/JSON fields, the token header, and what the handler sets. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        String token = "", msg = "操作成功", fileName;
        byte[] file;
        JsonObject user;
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return !s(k).isEmpty(); }
        int i(String k, int d) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return d; } }
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    // Keys the app parses into Int fields (Gson) or reads with optInt: a missing one is sent as 0, not "".
    private static final Set<String> NUM = new HashSet<>(Arrays.asList("id", "views", "status", "type", "lawyer_id", "unit_id",
            "help_num", "order_num", "content_type", "linktype", "time_limit", "pay_method", "is_comment", "whether_upload_json", "head_type", "species"));
    private static final String[] KINDS = {"", "service", "contract", "course"}, CT = {"", "图文", "音频", "视频"},
            NT = {"", "律师讲堂", "知识科普", "法律资讯", "用户指南"};
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final Map<String, H> routes = new HashMap<>();
    private final BackendServer srv;
    private final JsonObject cfg, agreements;
    private final JsonArray regions;
    private final Map<String, List<JsonObject>> t = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(), lastCodes = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, JsonObject> progress = new HashMap<>();
    private final Set<String> favs = new HashSet<>();
    private final Random rnd = new Random();
    private KeyPair aliKey;
    private int seq;

    Api(BackendServer srv, JsonObject seed) {
        this.srv = srv;
        cfg = seed.getAsJsonObject("config");
        agreements = seed.getAsJsonObject("agreements");
        regions = seed.getAsJsonArray("regions");
        titles(regions);
        seed.entrySet().stream().filter(e -> e.getValue().isJsonArray() && !e.getKey().equals("regions"))
                .forEach(e -> e.getValue().getAsJsonArray().forEach(x -> T(e.getKey()).add(x.getAsJsonObject())));
        long now = now();
        T("users").forEach(u -> initUser(u, l(u, "vip_days")));
        T("ucoupons").forEach(c -> c.addProperty("expire", now + l(c, "days") * 86400));
        T("dynamics").forEach(d -> d.addProperty("time", now - l(d, "mins") * 60));
        T("consults").forEach(c -> c.addProperty("createtime", now - l(c, "mins") * 60));
        for (JsonObject c : T("contracts")) {
            String name = "contract_" + s(c, "id") + "." + s(c, "contract_file_suffix");
            byte[] doc = ("<html><head><meta charset=\"utf-8\"></head><body>" + s(c, "content") + "</body></html>").getBytes(UTF_8);
            srv.save(name, doc);
            c.addProperty("annex", srv.url(name));
            c.addProperty("contract_file_size", BigDecimal.valueOf(doc.length).divide(BigDecimal.valueOf(1024), 1, RoundingMode.HALF_UP) + "KB");
        }
        routes();
    }

    synchronized JsonObject call(String path, Req q) {
        H h = routes.get(path);
        if (h == null) return null;
        Integer uid = tokens.get(q.token);
        q.user = uid == null ? null : byId("users", String.valueOf(uid));
        try {
            JsonElement d = h.run(q);
            return o("code", 1, "msg", q.msg, "data", d == null ? new JsonObject() : d);
        } catch (Fail f) {
            return o("code", f.code, "msg", f.getMessage(), "data", null);
        }
    }

    synchronized String lastCode(String mobile, String event) {
        String[] c = lastCodes.get(mobile + "|" + event);
        return c == null ? null : c[0];
    }

    /**
     * The payment provider's notice that the order (order_sn, or a reward question's order_number) was paid; no route reaches it.
     * Questions: 1 unpaid, 3 paid and waiting for an answer, 2 answered.
     */
    synchronized void paid(String sn) {
        JsonObject od = byField("orders", "order_sn", sn), x = od != null ? refresh(od) : byField("questions", "order_number", sn);
        if (x == null) throw fail("订单不存在");
        if (l(x, "status") != 1) throw fail("订单已支付或已关闭");
        if (od == null) {
            x.addProperty("status", 3);
            return;
        }
        markPaid(od);
        if (s(od, "kind").equals("vip")) {
            JsonObject u = byId("users", s(od, "uid"));
            long from = Math.max(now(), l(u, "vip_expire")), months = l(byId("vips", s(od, "other_id")), "validity");
            u.addProperty("vip_expire", Instant.ofEpochSecond(from).atZone(ZONE).plusMonths(months).toEpochSecond());
        }
    }

    private void r(String path, H h) { routes.put(path, h); }

    private void routes() {
        // ---- account
        r("/api/index/agreement", q -> {
            JsonElement a = agreements.get(q.s("key"));
            if (a == null) throw fail("协议不存在");
            return a;
        });
        r("/api/common/upload", q -> {
            me(q);
            if (q.file == null) throw fail("请选择要上传的文件");
            String fn = q.fileName == null ? "" : q.fileName, ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : "";
            String name = "up" + (++seq) + hex(4) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : "");
            srv.save(name, q.file);
            q.msg = "上传成功";
            return o("url", "/files/" + name, "fullurl", srv.url(name));
        });
        r("/api/sms/send", q -> {
            String m = mobile(q), ev = q.s("event");
            JsonObject u = byField("users", "mobile", m);
            if (!ev.matches("mobilelogin|bind|changemobile|resetpwd")) throw fail("短信事件错误");
            if (ev.equals("changemobile") && u != null) throw fail("该手机号已被占用");
            if (ev.equals("resetpwd") && u == null) throw fail("该手机号未注册");
            String[] c = {String.format("%04d", rnd.nextInt(10000)), String.valueOf(now())};
            codes.put(m + "|" + ev, c);
            lastCodes.put(m + "|" + ev, c);
            System.out.println("[sms] mobile=" + m + " event=" + ev + " code=" + c[0]);
            return ok(q, "发送成功");
        });
        r("/api/sms/check", q -> {
            String m = mobile(q);
            check(m, q.s("event"), q.s("captcha"));
            verified.put(m + "|" + q.s("event"), now());
            return ok(q, "验证成功");
        });
        r("/api/user/mobilelogin", q -> {
            String m = mobile(q);
            check(m, "mobilelogin", q.s("captcha"));
            JsonObject u = byField("users", "mobile", m);
            return login(q, u == null ? newUser(m) : u);
        });
        r("/api/user/login", q -> {
            String a = q.s("account");
            JsonObject u = T("users").stream().filter(x -> !a.isEmpty() && (a.equals(s(x, "mobile")) || a.equals(s(x, "username")))).findFirst().orElse(null);
            if (u == null || s(u, "password").isEmpty() || !s(u, "password").equals(q.s("password"))) throw fail("账号或密码不正确");
            return login(q, u);
        });
        r("/api/user/wxLogin", q -> {
            String openid = q.s("openid"), m = q.s("mobile");
            if (openid.isEmpty()) throw fail("微信授权失败");
            JsonObject u = byField("users", "openid", openid);
            if (u == null) {
                Long at = verified.get(m + "|bind");
                if (at == null || now() - at > 600) throw new Fail(404, "请先绑定手机号");
                verified.remove(m + "|bind");
                u = byField("users", "mobile", m);
                if (u == null) {
                    u = newUser(m);
                    if (q.has("nickname")) u.addProperty("nickname", q.s("nickname"));
                    if (q.has("avatar")) u.addProperty("avatar", q.s("avatar"));
                } else if (!s(u, "openid").isEmpty()) throw fail("该手机号已绑定其他微信");
                u.addProperty("openid", openid);
            }
            return login(q, u);
        });
        // Checking a carrier token needs the carrier's own service, which no stand-in has.
        r("/api/user/oneClickLogin", q -> { throw fail("本机号码认证失败，请使用验证码登录"); });
        r("/api/user/userInfo", q -> o("userinfo", userView(me(q), q.token)));
        r("/api/user/sharePosters", q -> {
            String name = "poster_" + s(me(q), "invite_code") + ".png";
            srv.save(name, BackendServer.png(name.hashCode()));
            return o("url", "/files/" + name, "fullurl", srv.url(name));
        });
        r("/api/user/profile", q -> {
            JsonObject u = me(q);
            if (q.has("avatar")) u.addProperty("avatar", q.s("avatar"));
            if (q.has("nickname")) u.addProperty("nickname", q.s("nickname"));
            return ok(q, "修改成功");
        });
        r("/api/user/changemobile", q -> {
            JsonObject u = me(q);
            String m = mobile(q);
            check(m, "changemobile", q.s("captcha"));
            JsonObject other = byField("users", "mobile", m);
            if (other != null && other != u) throw fail("该手机号已被占用");
            u.addProperty("mobile", m);
            u.addProperty("username", m);
            return ok(q, "修改成功");
        });
        r("/api/user/resetpwd", q -> {
            String m = mobile(q), pw = q.s("newpassword");
            if (pw.length() < 6 || pw.length() > 30) throw fail("密码长度为6-30位");
            check(m, "resetpwd", q.s("captcha"));
            JsonObject u = byField("users", "mobile", m);
            if (u == null) throw fail("该手机号未注册");
            u.addProperty("password", pw);
            return ok(q, "密码设置成功");
        });
        r("/api/user/wxBinding", q -> {
            JsonObject u = me(q);
            if (!q.has("openid")) throw fail("微信授权失败");
            JsonObject other = byField("users", "openid", q.s("openid"));
            if (other != null && other != u) throw fail("该微信已绑定其他账号");
            u.addProperty("openid", q.s("openid"));
            return ok(q, "绑定成功");
        });
        r("/api/user/inviteList", q -> {
            String uid = s(me(q), "id");
            return lists(q, sorted(where("users", x -> s(x, "invite_id").equals(uid)), "createtime"), x -> o("id", x.get("id"),
                    "user_avatar", s(x, "avatar"), "user_name", s(x, "nickname"), "createtime_text", fmt(l(x, "createtime"))));
        });
        r("/api/user/flowaterList", q -> {
            String uid = s(me(q), "id");
            return lists(q, sorted(where("flows", x -> s(x, "uid").equals(uid) && f(q, "type", x, "type") && f(q, "user_id", x, "from_uid")
                    && f(q, "whether_vip", x, "whether_vip")), "id"), x -> pick(x, "id", "title", "remark", "create_time", "type", "price"));
        });
        r("/api/user/brieflyUserInfo", q -> o("details", pick(inviter(q), "id", "avatar", "nickname")));
        r("/api/user/inviteBinding", q -> {
            JsonObject u = me(q), inv = inviter(q);
            if (inv == u) throw fail("不能绑定自己的邀请码");
            if (l(u, "invite_id") != 0) throw fail("您已绑定过邀请人");
            u.add("invite_id", inv.get("id"));
            return ok(q, "绑定成功");
        });
        // ---- content
        r("/api/account/index_dynamic", q -> arr(sorted(T("dynamics"), "time").stream().limit(10)
                .map(d -> o("before_hour", ago(l(d, "time")), "title", s(d, "title")))));
        r("/api/account/banner_list", q -> arr(T("banners").stream().filter(b -> f(q, "type", b, "type")).limit(q.i("num", 100))
                .map(b -> pick(b, "id", "icon", "linktype", "url", "title"))));
        r("/api/news/news_list", q -> {
            boolean col = q.s("collect").equals("1");
            if (col) me(q);
            return flat(q, where("news", x -> (q.has("type") ? f(q, "type", x, "type") : !s(x, "type").equals("4"))
                    && kw(q, "keywords", x, "title", "brief") && f(q, "type1", x, "type1") && f(q, "type2", x, "type2")
                    && (!col || fav(q, "news", x))), this::newsItem);
        });
        r("/api/news/new_detail", q -> {
            JsonObject x = need("news", q.s("id"), "资讯不存在");
            JsonObject v = types(author(put(newsItem(inc(x, "views")), x, "content", "help_quantity", "lawyer_id"), s(x, "lawyer_id")), x);
            v.addProperty("is_collect", fav(q, "news", x) ? 1 : 0);
            return v;
        });
        r("/api/news/law_list", q -> flat(q, where("laws", x -> kw(q, "keywords", x, "title", "content")
                && f(q, "type1", x, "type1", "level1") && f(q, "type2", x, "type2", "level2")), this::lawItem));
        r("/api/news/law_detail", q -> put(lawItem(inc(need("laws", q.s("id"), "法规不存在"), "views")),
                byId("laws", q.s("id")), "views", "content", "help_quantity"));
        r("/api/index/hosList", q -> lists(q, where("hot", x -> kw(q, "title", x, "title")), x -> pick(x, "id", "title")));
        r("/api/index/classificationList", q -> {
            JsonArray tree = tree(q.has("type") ? q.s("type") : "1");
            return o("recursion", tree, "lists", q.has("pid") ? arr(where("categories", c -> s(c, "pid").equals(q.s("pid"))).stream().map(this::catNode)) : tree);
        });
        r("/api/index/contractTypeList", q -> o("recursion", tree("1")));
        r("/api/index/quickConsultationList", q -> lists(q, T("quick"), x -> pick(x, "id", "icon", "title", "one_type")));
        r("/api/common/area", q -> regions);
        r("/api/account/add_collect", q -> {
            JsonObject u = me(q);
            String type = q.s("type"), kind = type.equals("1") ? "lawyer" : "news";
            if (!type.matches("[1-4]")) throw fail("收藏类型错误");
            String key = s(u, "id") + "|" + kind + "|" + s(need(kind.equals("news") ? "news" : "lawyers", q.s("return_id"), "收藏的内容不存在"), "id");
            boolean on = favs.add(key);
            if (!on) favs.remove(key);
            q.msg = on ? "收藏成功" : "已取消收藏";
            return o("is_collect", on ? 1 : 0);
        });
        r("/api/account/get_feedback_type", q -> arr(T("feedback_types").stream().map(x -> pick(x, "id", "title"))));
        r("/api/account/add_feedback", q -> {
            JsonObject u = me(q);
            need("feedback_types", q.s("type"), "请选择问题类型");
            if (!q.has("content")) throw fail("请输入反馈内容");
            T("feedback").add(o("id", nextId("feedback"), "uid", u.get("id"), "type", q.s("type"), "content", q.s("content"), "createtime", now()));
            return ok(q, "提交成功，感谢您的反馈");
        });
        r("/api/account/add_comment", q -> {
            JsonObject u = me(q);
            int sp = q.i("speed", 0), sv = q.i("service", 0), mj = q.i("major", 0);
            if (Math.min(sp, Math.min(sv, mj)) < 1 || Math.max(sp, Math.max(sv, mj)) > 5) throw fail("请完成评分");
            int lawyer = 0;
            if (q.s("type").equals("2")) {
                JsonObject od = T("orders").stream().filter(x -> s(x, "id").equals(q.s("return_id")) && s(x, "uid").equals(s(u, "id"))
                        && s(x, "kind").equals("service")).findFirst().orElseThrow(() -> fail("订单不存在"));
                if (l(refresh(od), "status") != 2 && l(od, "status") != 3) throw fail("订单未支付，不能评价");
                if (l(od, "is_comment") == 1) throw fail("该订单已评价");
                od.addProperty("is_comment", 1);
            } else lawyer = (int) l(need("lawyers", q.s("lawyer_id"), "律师不存在"), "id");
            String score = BigDecimal.valueOf(sp + sv + mj).divide(BigDecimal.valueOf(3), 1, RoundingMode.HALF_UP).toPlainString();
            T("comments").add(o("id", nextId("comments"), "type", q.i("type", 1), "lawyer_id", lawyer, "return_id", q.s("return_id"), "uid", u.get("id"),
                    "username", s(u, "nickname"), "headimg", s(u, "avatar"), "content", q.s("content"), "score", score, "create_time", fmt(now())));
            return ok(q, "评价成功");
        });
        // ---- lawyers
        r("/api/lawyer/lists", q -> {
            boolean col = q.s("collect").equals("1");
            if (col) me(q);
            List<JsonObject> l = where("lawyers", x -> kw(q, "keywords", x, "nickname", "realname", "field_info") && f(q, "province_id", x, "province_id")
                    && f(q, "city_id", x, "city_id") && f(q, "area_id", x, "area_id") && f(q, "type1", x, "type1") && f(q, "type2", x, "type2")
                    && (!col || fav(q, "lawyer", x)));
            for (String k : new String[]{"help_num", "score", "license_year", "order_num"}) if (q.s(k).equals("1")) l.sort(byNum(k));
            return flat(q, l, x -> lawyerCard(q, x));
        });
        r("/api/lawyer/lawyer_detail", q -> {
            JsonObject x = need("lawyers", q.s("id"), "律师不存在"), firm = byId("firms", s(x, "unit_id"));
            JsonObject v = put(lawyerCard(q, x), x, "realname", "sex", "school", "address", "license_no", "license_img", "unit_id", "service_time", "content");
            v.addProperty("unit_title", s(firm, "title"));
            v.addProperty("is_collect", fav(q, "lawyer", x) ? 1 : 0);
            v.add("comment_list", arr(comments(s(x, "id")).limit(3).map(c -> pick(c, "id", "headimg", "username", "create_time", "score", "content"))));
            return v;
        });
        r("/api/lawyer/lawyer_comment", q -> arr(comments(q.s("lawyer_id")).map(c -> {
            JsonObject lw = byId("lawyers", s(c, "lawyer_id")), v = pick(c, "id", "lawyer_id", "content", "create_time", "username", "headimg", "score");
            v.addProperty("chat_id", chatId(q, lw));
            v.add("lawyer_info", pick(lw, "id", "headimg", "nickname", "score"));
            return v;
        })));
        r("/api/lawyer/lawfirm_detail", q -> pick(need("firms", q.s("unit_id"), "律所不存在"), "id", "law_icon", "title", "address", "field_info", "content"));
        r("/api/lawyer/settleInLawFirm", q -> apply(q, "firm", "title", "contact_name", "contact_number", "licence"));
        r("/api/lawyer/settleIn", q -> apply(q, "lawyer", "nickname", "mobile", "realname", "license_no"));
        // ---- reward questions and phone consultation
        r("/api/reward/reward_list", q -> {
            String mine = q.has("uid") ? s(me(q), "id") : null;
            List<JsonObject> l = where("questions", x -> (mine == null ? l(x, "status") == 2 : s(x, "uid").equals(mine))
                    && kw(q, "keywords", x, "content") && f(q, "type1", x, "type1") && f(q, "type2", x, "type2"));
            return flat(q, mine == null ? l : sorted(l, "id"), this::questionItem);
        });
        r("/api/reward/reward_detail", q -> {
            JsonObject x = need("questions", q.s("id"), "问题不存在"), lw = byId("lawyers", s(x, "lawyer_id"));
            if (l(x, "status") != 2 && (q.user == null || !s(x, "uid").equals(s(q.user, "id")))) throw fail("问题不存在");
            JsonObject v = author(questionItem(inc(x, "views")), s(x, "lawyer_id"));
            v.addProperty("chat_id", chatId(q, lw));
            return v;
        });
        r("/api/reward/get_reward_price", q -> arr(where("reward_prices", x -> f(q, "category", x, "category")).stream().map(x -> pick(x, "id", "price"))));
        r("/api/reward/add_reward", q -> {
            JsonObject u = me(q), p = price(q.s("price_id"), "1");
            String t1 = q.has("type1") ? q.s("type1") : "0", t2 = q.has("type2") ? q.s("type2") : "0";
            if (!q.has("content")) throw fail("请输入您要咨询的问题");
            if (!t1.equals("0") && byId("categories", t1) == null || !t2.equals("0") && byId("categories", t2) == null) throw fail("问题分类不存在");
            JsonObject x = o("id", nextId("questions"), "uid", u.get("id"), "type1", t1, "type2", t2, "content", q.s("content"), "reply_content", "",
                    "lawyer_id", 0, "views", 0, "price", s(p, "price"), "status", 1, "order_number", sn(), "create_time", fmt(now()));
            T("questions").add(x);
            q.msg = "提交成功";
            return o("ids", x.get("id"));
        });
        r("/api/reward/pay_info", q -> {
            String uid = s(me(q), "id");
            JsonObject x = byId("questions", q.s("id"));
            if (x == null || !s(x, "uid").equals(uid)) throw fail("订单不存在");
            JsonObject v = put(questionItem(x), x, "order_number");
            v.add("total_price", x.get("price"));
            v.add("pay_price", x.get("price"));
            return v;
        });
        r("/api/pay/reward_pay", q -> {
            String uid = s(me(q), "id");
            JsonObject x = T("questions").stream().filter(y -> s(y, "order_number").equals(q.s("order_number")) && s(y, "uid").equals(uid))
                    .findFirst().orElseThrow(() -> fail("订单不存在"));
            return pay(q, x, s(x, "order_number"), "悬赏咨询", q.s("pay_type"));
        });
        r("/api/user/mobilePlace", q -> {
            JsonObject u = me(q), p = price(q.s("reward_price_id"), "2");
            if (!q.has("contact_name")) throw fail("请输入您的姓名！");
            if (!q.s("contact_number").matches("1\\d{10}")) throw fail("请输入正确的手机号码");
            JsonObject od = order(u, "mobile", p, "电话咨询", q.s("appeal_content"), m(p, "price"), null);
            od.addProperty("contact_name", q.s("contact_name"));
            od.addProperty("contact_number", q.s("contact_number"));
            return o("order_sn", od.get("order_sn"));
        });
        r("/api/user/mobilePay", q -> payOrder(q, "mobile"));
        r("/api/user/mobileOrderDetails", q -> {
            String uid = s(me(q), "id");
            JsonObject od = sorted(where("orders", x -> s(x, "uid").equals(uid) && s(x, "kind").equals("mobile") && l(refresh(x), "status") != 4), "id")
                    .stream().findFirst().orElse(null);
            return o("details", od == null ? null : o("order_sn", od.get("order_sn"), "status", od.get("status"), "contact_name", s(od, "contact_name"),
                    "contact_number", s(od, "contact_number"), "service_mobile", l(od, "status") == 3 ? s(cfg, "service_mobile") : ""));
        });
        // ---- goods
        r("/api/goods/serviceList", q -> lists(q, where("services", x -> f(q, "recommend", x, "recommend") && f(q, "time_limit", x, "time_limit")
                && kw(q, "title", x, "title", "content") && kw(q, "keywords", x, "title", "content") && f(q, "one_type", x, "one_type")
                && f(q, "two_type", x, "two_type") && f(q, "type1", x, "one_type") && f(q, "type2", x, "two_type")), x -> {
            JsonObject v = pick(x, "id", "title", "list_chart", "selling_price", "vip_price", "views", "time_limit", "time_limit_text", "limit_time_text", "content");
            v.addProperty("banner_chart_first", s(x, "banner_chart").split(",")[0]);
            return v;
        }));
        r("/api/goods/serviceDetails", q -> {
            JsonObject x = need("services", q.s("service_id"), "服务不存在"), v = pick(x, "id", "title", "selling_price", "market_price", "vip_price",
                    "views", "time_limit", "time_limit_text", "limit_time_text", "other_duration_text", "content", "introduce", "banner_chart");
            v.addProperty("sold", l(x, "sold") + paid("service", x).count());
            return o("details", v);
        });
        r("/api/goods/courseList", q -> lists(q, where("courses", x -> kw(q, "title", x, "title") && kw(q, "keywords", x, "title")
                && f(q, "one_type", x, "one_type") && f(q, "two_type", x, "two_type")), x -> pick(x, "id", "title", "list_chart", "selling_price", "vip_price", "views", "introduce")));
        r("/api/goods/courseDetails", q -> {
            JsonObject x = need("courses", q.s("course_id"), "课程不存在"), lw = byId("lawyers", s(x, "lecturer_id"));
            boolean buy = mine(q, "course", x) != null;
            JsonObject v = pick(x, "id", "title", "list_chart", "selling_price", "market_price", "vip_price", "introduce", "views");
            v.addProperty("one_level_type_text", cat(s(x, "one_type")));
            v.addProperty("two_level_type_text", cat(s(x, "two_type")));
            v.addProperty("is_buy", buy);
            v.add("lecturer_info", lw == null ? null : put(o("chat_id", chatId(q, lw)), lw, "id", "headimg", "nickname", "field_info"));
            v.add("chapter_list", arr(objs(x, "chapters").map(c -> {
                JsonObject pr = q.user == null ? null : progress.get(s(q.user, "id") + "|" + s(c, "id")), cv = pick(c, "id", "title", "type", "path", "views");
                cv.addProperty("status", buy ? (pr != null && l(pr, "over") == 1 ? 4 : 3) : l(c, "free") == 1 ? 1 : 2);
                return cv;
            })));
            return o("details", v);
        });
        r("/api/goods/recordCourseChapter", q -> {
            JsonObject u = me(q), x = need("courses", q.s("course_id"), "课程不存在");
            JsonObject c = objs(x, "chapters").filter(ch -> s(ch, "id").equals(q.s("chapter_id"))).findFirst().orElseThrow(() -> fail("章节不存在"));
            if (l(c, "free") != 1 && mine(q, "course", x) == null) throw fail("请先订阅课程");
            JsonObject pr = progress.get(s(u, "id") + "|" + s(c, "id"));
            if (pr == null) {
                inc(c, "views");
                progress.put(s(u, "id") + "|" + s(c, "id"), pr = o("over", 0, "playtime", 0));
            }
            if (q.has("playtime")) pr.addProperty("playtime", q.i("playtime", 0));
            if (q.s("over").equals("1")) pr.addProperty("over", 1);
            return ok(q, "记录成功");
        });
        r("/api/goods/contractList", q -> lists(q, where("contracts", x -> kw(q, "title", x, "title") && f(q, "one_type", x, "one_type")
                && f(q, "two_type", x, "two_type")), x -> contractItem(x, "id", "title", "list_chart", "selling_price", "vip_price")));
        r("/api/goods/contractDetails", q -> {
            JsonObject x = need("contracts", q.s("contract_id"), "合同不存在"), od = mine(q, "contract", x);
            JsonObject v = contractItem(x, "id", "title", "list_chart", "updatetime", "contract_file_size", "contract_file_suffix", "selling_price",
                    "vip_price", "guiding_law_firms", "content");
            v.addProperty("is_buy", od != null);
            v.addProperty("order_sn", s(od, "order_sn"));
            return o("details", v);
        });
        // ---- orders, coupons, VIP
        r("/api/order/place", q -> {
            JsonObject u = me(q);
            String kind = q.i("type", 0) > 0 && q.i("type", 0) < 4 ? KINDS[q.i("type", 0)] : "";
            if (kind.isEmpty()) throw fail("订单类型错误");
            JsonObject g = need(kind + "s", q.s("goods_id"), "商品不存在"), uc = null;
            if (!kind.equals("service") && mine(q, kind, g) != null) throw fail("您已购买过该商品");
            if (q.has("coupon_id")) {
                uc = byId("ucoupons", q.s("coupon_id"));
                if (uc == null || !s(uc, "uid").equals(s(u, "id")) || !state(uc).equals("never") || !fits(tpl(uc), kind)) throw fail("优惠券不可用");
            }
            return o("order_sn", order(u, kind, g, s(g, "title"), s(g, "content"), m(g, "selling_price"), uc).get("order_sn"));
        });
        r("/api/order/pay", q -> payOrder(q, "service,contract,course"));
        r("/api/order/freePayment", q -> {
            JsonObject od = myOrder(q, "service,contract,course"), uc = byId("ucoupons", s(od, "coupon_id"));
            if (!s(od, "kind").equals(q.s("type"))) throw fail("订单类型不匹配");
            if (l(od, "status") != 1) throw fail("订单已支付或已关闭");
            if (m(od, "price").signum() > 0) throw fail("该订单需要支付");
            if (uc != null && !state(uc).equals("never")) throw fail("优惠券已失效，请重新下单");
            markPaid(od);
            return ok(q, "支付成功");
        });
        r("/api/order/orderList", q -> {
            String uid = s(me(q), "id"), kind = q.i("type", 1) > 0 && q.i("type", 1) < 4 ? KINDS[q.i("type", 1)] : "";
            List<String> st = Arrays.asList(q.s("status").split(","));
            return lists(q, sorted(where("orders", x -> s(x, "uid").equals(uid) && s(x, "kind").equals(kind)
                    && (!q.has("status") || st.contains(s(refresh(x), "status")))), "id"), this::orderView);
        });
        r("/api/order/orderDetails", q -> o("details", orderView(myOrder(q, null))));
        r("/api/order/orderPlaceWork", q -> {
            JsonObject od = myOrder(q, "service");
            if (l(od, "status") != 2) throw fail("订单当前状态不能提交工单");
            JsonArray a;
            try { a = JsonParser.parseString(q.s("work_order_json")).getAsJsonArray(); } catch (RuntimeException e) { throw fail("工单内容格式错误"); }
            od.addProperty("work_order_json", a.toString());
            od.addProperty("whether_upload_json", 1);
            od.addProperty("updatetime", now());
            return ok(q, "提交成功");
        });
        r("/api/order/sendEmailAnnex", q -> {
            JsonObject od = myOrder(q, "contract"), g = byId("contracts", s(od, "other_id"));
            String mail = q.s("email");
            if (l(od, "status") != 2) throw fail("订单未支付");
            if (!mail.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) throw fail("请输入正确的邮箱地址");
            T("mails").add(o("to", mail, "order_sn", od.get("order_sn"), "annex", s(g, "annex"), "time", now()));
            System.out.println("[mail] to=" + mail + " subject=" + s(od, "other_name") + " annex=" + s(g, "annex"));
            return ok(q, "发送成功，请注意查收");
        });
        r("/api/order/invoiceApply", q -> {
            JsonObject od = myOrder(q, null);
            boolean ent = q.s("head_type").equals("1");
            if (l(od, "status") != 2 && l(od, "status") != 3) throw fail("订单未支付，不能申请发票");
            if (byField("invoices", "order_sn", s(od, "order_sn")) != null) throw fail("该订单已申请过发票");
            if (ent ? !q.has("enterprise_name") || !q.has("taxpayer_number") : !q.has("personal_name")) throw fail("请填写发票抬头");
            if (!q.has("addressee") || !q.has("contact_number") || !q.has("detailed_address")) throw fail("请填写收件信息");
            JsonObject inv = o("order_sn", od.get("order_sn"), "status", 1, "createtime", now(), "species", q.i("type", 1), "head_type", ent ? 1 : 2,
                    "invoice_money", q.has("invoice_money") ? q.s("invoice_money") : s(od, "price"));
            for (String k : new String[]{"enterprise_name", "taxpayer_number", "personal_name", "addressee", "contact_number", "receiving_region",
                    "detailed_address", "invoice_content"}) inv.addProperty(k, q.s(k));
            T("invoices").add(inv);
            return ok(q, "提交成功");
        });
        r("/api/order/invoiceDetails", q -> {
            JsonObject inv = byField("invoices", "order_sn", s(myOrder(q, null), "order_sn"));
            if (inv == null) throw fail("该订单未申请发票");
            JsonObject v = pick(inv, "status", "species", "head_type", "enterprise_name", "taxpayer_number", "personal_name", "addressee",
                    "contact_number", "receiving_region", "detailed_address", "invoice_content", "invoice_money");
            v.addProperty("createtime_text", fmt(l(inv, "createtime")));
            v.addProperty("handle_time_text", l(inv, "handle_time") > 0 ? fmt(l(inv, "handle_time")) : "");
            return o("details", v);
        });
        r("/api/user/couponList", q -> {
            String uid = s(me(q), "id"), want = q.has("status") ? q.s("status") : "all";
            List<String> types = q.has("type") ? Arrays.asList(q.s("type").split(",")) : null;
            Map<String, Integer> n = new HashMap<>();
            JsonArray out = new JsonArray();
            for (JsonObject uc : sorted(where("ucoupons", x -> s(x, "uid").equals(uid) && kw(q, "title", tpl(x), "title")), "id")) {
                String st = state(uc), k = types == null || types.contains(s(tpl(uc), "type")) ? st : st.equals("never") ? "unusable" : null;
                if (k == null) continue;
                n.merge(k, 1, Integer::sum);
                if (want.equals(k) || want.equals("all")) out.add(couponView(uc, st));
            }
            return o("neverTotal", n.getOrDefault("never", 0), "usedTotal", n.getOrDefault("used", 0), "overdueTotal", n.getOrDefault("overdue", 0),
                    "unusableTotal", n.getOrDefault("unusable", 0), "lists", out);
        });
        r("/api/user/vipList", q -> o("lists", arr(T("vips").stream().map(x -> pick(x, "id", "title", "price", "market_price", "validity")))));
        r("/api/user/vipDetails", q -> {
            JsonObject x = need("vips", q.s("vip_id"), "会员套餐不存在");
            return o("details", put(o("price_text", s(x, "price"), "selling_price", s(x, "price")), x, "id", "title", "price", "market_price", "validity"));
        });
        r("/api/user/vipPlace", q -> {
            JsonObject u = me(q), x = need("vips", q.s("vip_id"), "会员套餐不存在");
            return o("order_sn", order(u, "vip", x, s(x, "title"), s(x, "validity") + "个月", m(x, "price"), null).get("order_sn"));
        });
        r("/api/user/vipPay", q -> payOrder(q, "vip"));
        // ---- consultation chat
        r("/admin/chat/renew", q -> {
            JsonObject u = me(q);
            boolean svc = q.s("type").equals("2");
            String[] ct = svc ? new String[]{"0", "", "在线客服"} : consultType(q.s("consult_type"));
            if (svc) {
                JsonObject old = where("consults", x -> s(x, "uid").equals(s(u, "id")) && l(x, "type") == 2).stream().findFirst().orElse(null);
                if (old != null) return o("id", old.get("id"));
            } else if (!q.has("consult_type") || ct == null) throw fail("请选择问题分类");
            else if (!q.has("consult_content")) throw fail("请输入您要咨询的法律问题");
            int id = nextId("consults");
            JsonObject lw = svc ? null : fieldLawyers(ct[0]).get(0);
            T("consults").add(o("id", id, "uid", u.get("id"), "type", svc ? 2 : 1, "brand", ct[0], "consult_type_text", ct[2],
                    "consult_content", q.s("consult_content"), "lawyer_id", lw == null ? 0 : lw.get("id"),
                    "group_id", String.valueOf((svc ? 200000000L : 100000000L) + id), "createtime", now()));
            if (!svc) event(mask(u) + " 咨询了" + ct[2] + "问题");
            q.msg = "提交成功";
            return o("id", id);
        });
        r("/admin/chat/lists", q -> {
            String uid = s(me(q), "id");
            List<JsonObject> l = sorted(where("consults", x -> s(x, "uid").equals(uid) && f(q, "type", x, "type")
                    && (!q.has("id") || s(x, "id").equals(q.s("id"))) && (!q.s("connect_time").equals("1") || joined(x))), "id");
            if (q.has("id") && l.isEmpty()) throw fail("咨询不存在");
            List<JsonObject> lws = fieldLawyers(l.size() == 1 ? s(l.get(0), "brand") : "0");
            JsonObject d = lists(q, l, this::consultView);
            d.addProperty("lawyerTotal", lws.size());
            d.add("avatar_lists", arr(lws.stream().map(x -> new JsonPrimitive(s(x, "headimg")))));
            return d;
        });
    }

    // ---- users and sessions
    private JsonObject me(Req q) {
        if (q.user == null) throw new Fail(q.token.isEmpty() ? 401 : 205, q.token.isEmpty() ? "请先登录" : "登录已过期，请重新登录");
        return q.user;
    }

    private JsonObject newUser(String mobile) {
        JsonObject u = o("id", nextId("users"), "mobile", mobile, "username", mobile, "password", "", "nickname", "用户" + mobile.substring(7),
                "avatar", "", "openid", "", "invite_id", 0);
        T("users").add(initUser(u, 0));
        T("coupons").stream().filter(c -> s(c, "new_user").equals("true")).forEach(c -> T("ucoupons").add(o("id", nextId("ucoupons"),
                "uid", u.get("id"), "tpl", c.get("id"), "status", "never", "expire", now() + l(c, "days") * 86400)));
        return u;
    }

    private JsonObject initUser(JsonObject u, long vipDays) {
        String code;
        do code = hex(3).toUpperCase(); while (byField("users", "invite_code", code) != null);
        if (s(u, "invite_code").isEmpty()) u.addProperty("invite_code", code);
        u.addProperty("createtime", now());
        u.addProperty("vip_expire", vipDays == 0 ? 0 : now() + vipDays * 86400);
        u.addProperty("easemob_name", "rc" + s(u, "id"));
        u.addProperty("easemob_pwd", hex(6));
        // the IM replacement (stubs/com/hyphenate) learns the account the app will log in with
        com.hyphenate.chat.EMClient.registerAccount(s(u, "easemob_name"), s(u, "easemob_pwd"));
        return u;
    }

    private JsonElement login(Req q, JsonObject u) {
        String tk = hex(16);
        tokens.put(tk, (int) l(u, "id"));
        q.msg = "登录成功";
        return o("userinfo", userView(u, tk));
    }

    private JsonObject userView(JsonObject u, String token) {
        long vip = l(u, "vip_expire");
        JsonObject v = pick(u, "id", "username", "nickname", "avatar", "mobile", "openid", "invite_code", "easemob_name", "easemob_pwd");
        v.addProperty("token", token);
        v.addProperty("whether_password", s(u, "password").isEmpty() ? 0 : 1);
        v.addProperty("vipStatus", vip > now() ? 2 : vip > 0 ? 1 : 0);
        v.addProperty("viptime_text", vip > 0 ? fmt(vip).substring(0, 10) : "");
        v.add("userVip", u.has("userVip") ? u.get("userVip").deepCopy() : o("consult", 0, "service", 0, "contract", 0, "course", 0));
        return v;
    }

    private JsonObject inviter(Req q) {
        JsonObject u = byField("users", "invite_code", q.s("invite_code").toUpperCase());
        if (u == null) throw fail("邀请码不存在");
        return u;
    }

    private String mobile(Req q) {
        if (!q.s("mobile").matches("1\\d{10}")) throw fail("手机号码有误");
        return q.s("mobile");
    }

    private void check(String mobile, String event, String captcha) {
        String[] c = codes.get(mobile + "|" + event);
        if (c == null || !c[0].equals(captcha) || now() - Long.parseLong(c[1]) > l(cfg, "sms_minutes") * 60) throw fail("验证码不正确或已过期");
        codes.remove(mobile + "|" + event);
    }

    private JsonElement apply(Req q, String kind, String... required) {
        JsonObject u = me(q);
        for (String k : required) if (!q.has(k)) throw fail("请完善入驻资料");
        if (!where("applies", x -> s(x, "uid").equals(s(u, "id")) && s(x, "kind").equals(kind)).isEmpty()) throw fail("您已提交入驻申请，请等待审核");
        JsonObject a = new JsonObject();
        q.p.forEach(a::addProperty);
        T("applies").add(put(a, o("id", nextId("applies"), "kind", kind, "uid", u.get("id"), "status", 0, "createtime", now()),
                "id", "kind", "uid", "status", "createtime"));
        return ok(q, "提交成功，请等待审核");
    }

    // ---- views of stored items
    private JsonObject newsItem(JsonObject x) {
        JsonObject v = pick(x, "id", "title", "type", "content_type", "thumbnail", "views", "brief");
        v.addProperty("content_type_title", CT[(int) Math.min(3, Math.max(0, l(x, "content_type")))]);
        v.addProperty("showTypeTitle", NT[(int) Math.min(4, Math.max(0, l(x, "type")))]);
        return v;
    }

    private JsonObject lawItem(JsonObject x) { return types(pick(x, "id", "title", "issue_time"), x); }

    private JsonObject questionItem(JsonObject x) {
        return types(pick(x, "id", "content", "reply_content", "lawyer_id", "views", "status", "price", "create_time"), x);
    }

    private JsonObject types(JsonObject v, JsonObject x) {
        v.addProperty("type1_title", cat(s(x, "type1")));
        v.addProperty("type2_title", cat(s(x, "type2")));
        return v;
    }

    private JsonObject author(JsonObject v, String lawyerId) { return put(v, byId("lawyers", lawyerId), "headimg", "nickname", "field_info"); }

    private JsonObject lawyerCard(Req q, JsonObject x) {
        return put(o("chat_id", chatId(q, x)), x, "id", "headimg", "nickname", "job", "score", "license_year", "help_num", "order_num", "field_info", "mobile");
    }

    private JsonObject contractItem(JsonObject x, String... keys) {
        return put(o("amount_downloads", l(x, "amount_downloads") + paid("contract", x).count()), x, keys);
    }

    private Stream<JsonObject> comments(String lawyerId) {
        return sorted(where("comments", c -> l(c, "lawyer_id") > 0 && (lawyerId.isEmpty() || s(c, "lawyer_id").equals(lawyerId))), "id").stream();
    }

    private JsonObject catNode(JsonObject c) {
        return o("id", c.get("id"), "title", s(c, "title"), "pid", c.get("pid"),
                "children", arr(where("categories", x -> s(x, "pid").equals(s(c, "id"))).stream().map(this::catNode)));
    }

    private JsonArray tree(String type) {
        return arr(where("categories", c -> s(c, "type").equals(type) && l(c, "pid") == 0).stream().map(this::catNode));
    }

    private String cat(String id) { return id.equals("0") ? "不限领域" : s(byId("categories", id), "title"); }

    private static void titles(JsonArray a) {
        for (JsonElement e : a) {
            e.getAsJsonObject().add("title", e.getAsJsonObject().get("name"));
            if (e.getAsJsonObject().has("children")) titles(e.getAsJsonObject().getAsJsonArray("children"));
        }
    }

    // ---- consultation
    private String[] consultType(String ct) {
        if (ct.equals("0") || ct.equals("00")) return new String[]{"0", "", "不限领域"};
        for (JsonObject b : where("categories", c -> s(c, "type").equals("1") && l(c, "pid") == 0)) {
            String id = s(b, "id"), rest = ct.startsWith(id) ? ct.substring(id.length()) : null;
            JsonObject ch = rest == null || rest.isEmpty() ? null : byId("categories", rest);
            if (ct.equals(id) || ct.equals(id + "0")) return new String[]{id, "", s(b, "title")};
            if (ch != null && s(ch, "pid").equals(id)) return new String[]{id, rest, s(b, "title") + "-" + s(ch, "title")};
        }
        return null;
    }

    private List<JsonObject> fieldLawyers(String brand) {
        List<JsonObject> l = where("lawyers", x -> brand.equals("0") || s(x, "type1").equals(brand));
        if (l.isEmpty()) l = new ArrayList<>(T("lawyers"));
        l.sort(byNum("score"));
        return l;
    }

    private JsonObject consultView(JsonObject c) {
        JsonObject lw = byId("lawyers", s(c, "lawyer_id"));
        long left = l(c, "type") == 1 ? Math.max(0, l(c, "createtime") + l(cfg, "chat_minutes") * 60 - now()) : 0;
        return o("id", c.get("id"), "group_id", joined(c) ? s(c, "group_id") : null, "time_limit", left, "consult_content", s(c, "consult_content"),
                "consult_type_text", s(c, "consult_type_text"), "lawyer_id", c.get("lawyer_id"), "lawyer_nickname", lw == null ? "在线客服" : s(lw, "nickname"),
                "lawyer_headimg", s(lw, "headimg"), "connect_time", fmt(l(c, "createtime")));
    }

    /** Customer service answers at once; a lawyer joins a consultation (its group opens) join_seconds after it is created. */
    private boolean joined(JsonObject c) { return l(c, "type") == 2 || now() >= l(c, "createtime") + l(cfg, "join_seconds"); }

    private long chatId(Req q, JsonObject lawyer) {
        if (q.user == null || lawyer == null) return 0;
        return sorted(where("consults", c -> s(c, "uid").equals(s(q.user, "id")) && l(c, "type") == 1 && s(c, "lawyer_id").equals(s(lawyer, "id"))), "id")
                .stream().mapToLong(c -> l(c, "id")).findFirst().orElse(0);
    }

    private void event(String title) { T("dynamics").add(o("title", title, "time", now())); }

    private static String mask(JsonObject u) {
        String m = s(u, "mobile");
        return m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : s(u, "nickname");
    }

    // ---- orders, coupons, payment
    private JsonObject order(JsonObject u, String kind, JsonObject g, String name, String content, BigDecimal sell, JsonObject uc) {
        BigDecimal off = uc == null ? BigDecimal.ZERO : m(tpl(uc), "money");
        JsonObject od = o("id", nextId("orders"), "order_sn", sn(), "kind", kind, "uid", u.get("id"), "other_id", g.get("id"), "other_name", name,
                "other_content", content, "selling_price", money(sell), "subtract_coupon", money(off), "price", money(sell.subtract(off).max(BigDecimal.ZERO)),
                "coupon_id", uc == null ? 0 : uc.get("id"), "status", 1, "createtime", now(), "paytime", 0, "updatetime", now(), "pay_method", 0,
                "whether_upload_json", 0, "is_comment", 0, "work_order_json", g.has("work") ? g.get("work").toString() : "[]");
        T("orders").add(od);
        return od;
    }

    /** Closes unpaid orders whose pay window has passed and completes time-limited services whose duration is over. */
    private JsonObject refresh(JsonObject od) {
        JsonObject g = goods(od);
        if (l(od, "status") == 1 && now() > l(od, "createtime") + l(cfg, "pay_minutes") * 60) {
            od.addProperty("status", 4);
            od.addProperty("updatetime", l(od, "createtime") + l(cfg, "pay_minutes") * 60);
        } else if (l(od, "status") == 2 && s(od, "kind").equals("service") && l(g, "time_limit") == 1
                && now() > l(od, "paytime") + l(g, "duration_hours") * 3600) od.addProperty("status", 3);
        else if (l(od, "status") == 2 && s(od, "kind").equals("mobile") && now() >= l(od, "paytime") + l(cfg, "join_seconds")) od.addProperty("status", 3);
        return od;
    }

    private void markPaid(JsonObject od) {
        JsonObject uc = byId("ucoupons", s(od, "coupon_id"));
        od.addProperty("status", 2);
        od.addProperty("paytime", now());
        od.addProperty("updatetime", now());
        if (uc != null) uc.addProperty("status", "used");
    }

    private JsonObject goods(JsonObject od) {
        String k = s(od, "kind");
        return Arrays.asList(KINDS).contains(k) ? byId(k + "s", s(od, "other_id")) : null;
    }

    private JsonObject orderView(JsonObject od) {
        JsonObject g = goods(refresh(od));
        long st = l(od, "status");
        boolean contract = s(od, "kind").equals("contract");
        JsonObject v = pick(od, "id", "order_sn", "other_id", "other_name", "other_content", "selling_price", "subtract_coupon", "price", "status",
                "pay_method", "whether_upload_json", "is_comment", "work_order_json");
        v.addProperty("createtime_text", fmt(l(od, "createtime")));
        v.addProperty("paytime_text", l(od, "paytime") > 0 ? fmt(l(od, "paytime")) : "");
        v.addProperty("updatetime_text", fmt(l(od, "updatetime")));
        v.addProperty("wait_paytime", st == 1 ? Math.max(0, l(od, "createtime") + l(cfg, "pay_minutes") * 60 - now()) : 0);
        v.addProperty("other_type", s(g, "time_limit_text"));
        v.addProperty("other_whether_annex", contract ? "有" : g == null || s(g, "whether_annex").isEmpty() ? "无" : s(g, "whether_annex"));
        v.addProperty("other_duration_text", s(g, "other_duration_text"));
        v.addProperty("other_duration_timestamp", st == 2 && l(g, "time_limit") == 1 ? Math.max(0, l(od, "paytime") + l(g, "duration_hours") * 3600 - now()) : 0);
        v.addProperty("annex", contract && st == 2 ? s(g, "annex") : "");
        return v;
    }

    private JsonObject myOrder(Req q, String kinds) {
        String uid = s(me(q), "id");
        return refresh(T("orders").stream().filter(x -> s(x, "order_sn").equals(q.s("order_sn")) && s(x, "uid").equals(uid)
                && (kinds == null || Arrays.asList(kinds.split(",")).contains(s(x, "kind")))).findFirst().orElseThrow(() -> fail("订单不存在")));
    }

    private Stream<JsonObject> paid(String kind, JsonObject g) {
        return T("orders").stream().filter(x -> s(x, "kind").equals(kind) && s(x, "other_id").equals(s(g, "id")) && (l(x, "status") == 2 || l(x, "status") == 3));
    }

    private JsonObject mine(Req q, String kind, JsonObject g) {
        return q.user == null ? null : paid(kind, g).filter(x -> s(x, "uid").equals(s(q.user, "id"))).findFirst().orElse(null);
    }

    private JsonObject price(String id, String category) {
        JsonObject p = byId("reward_prices", id);
        if (p == null || !s(p, "category").equals(category)) throw fail("请选择金额");
        return p;
    }

    private JsonObject tpl(JsonObject uc) { return byId("coupons", s(uc, "tpl")); }

    private static String state(JsonObject uc) { return s(uc, "status").equals("used") ? "used" : l(uc, "expire") < now() ? "overdue" : "never"; }

    private static boolean fits(JsonObject tpl, String kind) {
        String type = s(tpl, "type");
        return type.equals("1") || type.equals(kind.equals("contract") ? "2" : kind.equals("service") ? "3" : kind.equals("course") ? "4" : "-");
    }

    private JsonObject couponView(JsonObject uc, String st) {
        JsonObject tp = tpl(uc);
        return put(o("id", uc.get("id"), "validtime_text", fmt(l(uc, "expire")).substring(0, 10), "price_text", "￥" + s(tp, "money"),
                "coupon_status_text", st.equals("never") ? "未使用" : st.equals("used") ? "已使用" : "已过期"), tp, "title", "remark", "money", "type");
    }

    private JsonElement payOrder(Req q, String kinds) {
        JsonObject od = myOrder(q, kinds);
        return pay(q, od, s(od, "order_sn"), s(od, "other_name"), q.s("pay_method"));
    }

    /** Billing: answers the parameters the app hands to WeChat Pay (2) or Alipay (1); the order stays unpaid. */
    private JsonElement pay(Req q, JsonObject x, String sn, String subject, String method) {
        if (l(x, "status") != 1) throw fail("订单已支付或已关闭");
        if (m(x, "price").signum() <= 0) throw fail("该订单无需支付");
        if (!method.matches("[12]")) throw fail("请选择支付方式");
        x.addProperty("pay_method", Integer.parseInt(method));
        q.msg = "请完成支付";
        TreeMap<String, String> p = new TreeMap<>();
        if (method.equals("2")) {
            p.put("appid", s(cfg, "wx_appid"));
            p.put("partnerid", s(cfg, "wx_mch_id"));
            // A real prepay id comes from WeChat Pay's unified-order call, but this one is built
            // locally, so WeChat Pay would not recognise it.
            p.put("prepayid", "wx" + sn + hex(6));
            p.put("package", "Sign=WXPay");
            p.put("noncestr", hex(16));
            p.put("timestamp", String.valueOf(now()));
            String sign = hash(join(p, false) + "&key=" + s(cfg, "wx_key")).toUpperCase();
            return o("appid", p.get("appid"), "mch_id", p.get("partnerid"), "prepay_id", p.get("prepayid"), "nonce_str", p.get("noncestr"),
                    "timestamp", p.get("timestamp"), "package", "Sign=WXPay", "sign", sign);
        }
        p.put("app_id", s(cfg, "ali_appid"));
        p.put("method", "alipay.trade.app.pay");
        p.put("charset", "utf-8");
        p.put("sign_type", "RSA2");
        p.put("timestamp", fmt(now()));
        p.put("version", "1.0");
        p.put("biz_content", o("out_trade_no", sn, "total_amount", money(m(x, "price")), "subject", subject, "product_code", "QUICK_MSECURITY_PAY").toString());
        try {
            // The key pair is generated in-process on first use, whereas Alipay verifies against
            // the public key the merchant registered with it, so these signatures would not pass
            // there.
            if (aliKey == null) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                aliKey = g.generateKeyPair();
            }
            Signature sg = Signature.getInstance("SHA256withRSA");
            sg.initSign(aliKey.getPrivate());
            sg.update(join(p, false).getBytes(UTF_8));
            p.put("sign", Base64.getEncoder().encodeToString(sg.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new JsonPrimitive(join(p, true));
    }

    private static String join(Map<String, String> p, boolean encode) {
        return p.entrySet().stream().map(e -> e.getKey() + "=" + (encode ? URLEncoder.encode(e.getValue(), UTF_8) : e.getValue())).collect(Collectors.joining("&"));
    }

    private static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tables, filters, paging
    private List<JsonObject> T(String name) { return t.computeIfAbsent(name, k -> new ArrayList<>()); }

    private List<JsonObject> where(String table, Predicate<JsonObject> p) { return T(table).stream().filter(p).collect(Collectors.toList()); }

    private JsonObject byField(String table, String field, String value) {
        return T(table).stream().filter(x -> s(x, field).equals(value)).findFirst().orElse(null);
    }

    private JsonObject byId(String table, String id) { return byField(table, "id", id); }

    private JsonObject need(String table, String id, String msg) {
        JsonObject x = byId(table, id);
        if (x == null) throw fail(msg);
        return x;
    }

    private int nextId(String table) { return (int) T(table).stream().mapToLong(x -> l(x, "id")).max().orElse(0) + 1; }

    private boolean fav(Req q, String kind, JsonObject x) { return q.user != null && favs.contains(s(q.user, "id") + "|" + kind + "|" + s(x, "id")); }

    /** Parameter filter: an empty or "0" value (不限) matches everything, else one of the fields must equal it. */
    private static boolean f(Req q, String param, JsonObject x, String... fields) {
        String v = q.s(param);
        return v.isEmpty() || v.equals("0") || Arrays.stream(fields).anyMatch(k -> s(x, k).equals(v));
    }

    private static boolean kw(Req q, String param, JsonObject x, String... fields) {
        String v = q.s(param);
        return v.isEmpty() || Arrays.stream(fields).anyMatch(k -> s(x, k).contains(v));
    }

    /** Paging style (b): page + num/limit, data is the page itself; no size sent means the whole list. */
    private static JsonArray flat(Req q, List<JsonObject> all, Function<JsonObject, JsonObject> view) {
        int size = q.i("limit", q.i("num", 0)), page = Math.max(1, q.i("page", 1));
        return arr((size > 0 ? all.stream().skip((long) (page - 1) * size).limit(size) : all.stream()).map(view));
    }

    /** Paging style (a): data.total + data.lists. */
    private static JsonObject lists(Req q, List<JsonObject> all, Function<JsonObject, JsonObject> view) {
        return o("total", all.size(), "lists", flat(q, all, view));
    }

    private static List<JsonObject> sorted(List<JsonObject> l, String key) {
        l.sort(Comparator.comparingLong((JsonObject x) -> l(x, key)).reversed());
        return l;
    }

    private static Comparator<JsonObject> byNum(String key) { return Comparator.comparing((JsonObject x) -> m(x, key)).reversed(); }

    // ---- JSON and value helpers
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) j.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else j.addProperty(k, v.toString());
        }
        return j;
    }

    private static JsonObject put(JsonObject v, JsonObject src, String... keys) {
        for (String k : keys) {
            JsonElement e = src == null ? null : src.get(k);
            v.add(k, e != null ? e.deepCopy() : NUM.contains(k) ? new JsonPrimitive(0) : new JsonPrimitive(""));
        }
        return v;
    }

    private static JsonObject pick(JsonObject src, String... keys) { return put(new JsonObject(), src, keys); }

    private static JsonArray arr(Stream<? extends JsonElement> st) {
        JsonArray a = new JsonArray();
        st.forEach(a::add);
        return a;
    }

    private static Stream<JsonObject> objs(JsonObject x, String key) {
        return StreamSupport.stream(x.getAsJsonArray(key).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long l(JsonObject o, String k) {
        try { return new BigDecimal(s(o, k)).longValue(); } catch (NumberFormatException e) { return 0; }
    }

    private static BigDecimal m(JsonObject o, String k) {
        try { return new BigDecimal(s(o, k)); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    private static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static JsonObject inc(JsonObject x, String k) {
        x.addProperty(k, l(x, k) + 1);
        return x;
    }

    private static Fail fail(String msg) { return new Fail(0, msg); }

    private static JsonElement ok(Req q, String msg) {
        q.msg = msg;
        return null;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String fmt(long sec) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(sec).atZone(ZONE)); }

    private String sn() { return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZONE)) + String.format("%04d", ++seq % 10000); }

    private static String ago(long time) {
        long d = Math.max(0, now() - time);
        return d < 3600 ? Math.max(1, d / 60) + "分钟前" : d < 86400 ? d / 3600 + "小时前" : d / 86400 + "天前";
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

}
