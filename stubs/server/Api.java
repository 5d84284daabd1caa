// Stand-in for the app's own server API (which can't be had): users, codes, devices, quotas, orders and the rest, held in memory.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static server.AppServer.m;

/**
 * The api/* methods, order_show_app and pay_center_*. A reply is {code, message, value}; code > 0
 * is an error. Bodies are read by the field names the app sends ("mobile", "password", "userId"
 * as a string, ...). Nothing here checks request signatures.
 *
 * Users: a device that reports without a logged-in user gets a guest user (login false) keyed by
 * its imei, so quotas can be counted for it; register/login give a real one (login true).
 * Devices: a logged-in user may hold deviceLimit devices (tokens = the device id "imei"); a login
 * carrying an "imei" from one device too many answers 400401 with value {id}. A login without an
 * "imei" registers its device at the next checkLoginClient, or answers type 0 there (forced
 * logout) when the user has no room or logged that device out in the device manager.
 * Quotas: -100 means unlimited. Usage reported by api/recognize/recognize counts down to 0.
 * Payments: no payment provider exists here, so every order stays "created" (unpaid); the
 * pay_center replies carry unsigned payment data that no payment app accepts.
 */
final class Api {

    static final int ERR = 1, NO_USER = 400100, BAD_PASSWORD = 400101, BAD_CODE = 400102, TAKEN = 400103,
            LOGIN_FIRST = 400104, DEVICE_LIMIT = 400401, NO_QUOTA = 403403, RETRY = 1001;
    static final int UNLIMITED = -100;

    static final class Quota {
        int normal = 20, batch = 5, translate = 10, share = 3, translateAll = 0, used = 0;
    }

    static final class User {
        long id;
        boolean login;
        String imei, mobile, email, passwordHash, nickname, gender = "secret", avatar, wechatOpenId, wechatName;
        long birthday, created = now(), wechatBound;
        final Quota quota = new Quota();
        final Map<String, long[]> devices = new LinkedHashMap<>(); // token -> {id, created, updated}
        final Set<String> loggedOut = new HashSet<>();
    }

    static final class Order {
        long id, userId, targetId, created = now();
        String sn, title, targetType, status = "created", payment, unit;
        double amount;
        int duration, isGift;
    }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<JsonObject, Map<String, Object>>> methods = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, List<String[]>> codes = new HashMap<>(); // to -> {type, code, expiry}
    private final Map<String, Long> ocrTokens = new HashMap<>(); // token -> expiry (s)
    private final Set<String> stsTokens = new HashSet<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> pairs = new HashMap<>(); // device token -> pairing
    private final List<Map<String, Object>> ads = new ArrayList<>();
    private final Map<Object, Integer> adViews = new HashMap<>();
    private Map<String, Object> announcement;
    private final Map<String, Object> version = m("version", "1.0.0", "currentVersion", "1.0.0", "newVersion", "1.0.0",
            "forceUpdate", false, "forcePromptInLaunch", false);
    private final List<Map<String, Object>> levels = List.of(
            m("id", 1, "seq", 1, "name", "普通会员", "monthPrice", 6, "yearPrice", 30, "description", "不限次数普通识别",
                    "recognizeNormal", UNLIMITED, "recognizeBatch", 50, "recognizeTranslate", 100, "recognizeTranslateAll", 1,
                    "enabled", 1, "canUpgrade", 1),
            m("id", 2, "seq", 2, "name", "高级会员", "monthPrice", 12, "yearPrice", 60, "description", "全部功能不限次数",
                    "recognizeNormal", UNLIMITED, "recognizeBatch", UNLIMITED, "recognizeTranslate", UNLIMITED,
                    "recognizeTranslateAll", 1, "enabled", 1, "canUpgrade", 0));
    private long nextId = 10001;
    int deviceLimit = 2;

    Api(String baseUrl) {
        this.baseUrl = baseUrl;
        String u = "api/v2.user/";
        methods.put(u + "appLaunchWithUser", this::appLaunch);
        methods.put(u + "checkLoginClient", this::checkLoginClient);
        methods.put(u + "logout", this::logout);
        methods.put(u + "loginByMobile", b -> loginByPassword(b, "mobile"));
        methods.put(u + "loginByEmail", b -> loginByPassword(b, "email"));
        methods.put(u + "registerByMobile", b -> register(b, "mobile"));
        methods.put(u + "registerByEmail", b -> register(b, "email"));
        methods.put(u + "setupPassword", b -> setupPassword(b, "mobile"));
        methods.put(u + "setupPasswordByEmail", b -> setupPassword(b, "email"));
        methods.put(u + "bindMobile", b -> bind(b, "mobile"));
        methods.put(u + "bindEmail", b -> bind(b, "email"));
        methods.put(u + "unBindMobile", b -> unbind(b, "mobile"));
        methods.put(u + "unBindEmail", b -> unbind(b, "email"));
        methods.put(u + "unBindWeixin", b -> unbind(b, "weixin"));
        methods.put(u + "loginByWeixin", this::loginByWeixin);
        methods.put(u + "bindWeixin", this::bindWeixin);
        methods.put(u + "setUserInfo", this::setUserInfo);
        methods.put(u + "setUserAvatar", this::setUserInfo);
        methods.put(u + "cleanAccount", this::cleanAccount);
        methods.put(u + "getLoginClients", this::getLoginClients);
        methods.put(u + "setLogoutClient", this::setLogoutClient);
        methods.put(u + "promotionEnable", b -> err(ERR, "推广功能未开启"));
        methods.put(u + "checkAppVersion", b -> checkAppVersion());
        methods.put(u + "sendVerifyEmailCode", b -> sendCode(b, "email", "email_type"));
        methods.put("api/sms/smsSend", b -> sendCode(b, "mobile", "sms_type"));
        methods.put("api/v2.token/baidu", this::ocrToken);
        Quota free = new Quota();
        methods.put("api/recognize/recognizeInfo", b -> ok(m("defaultRecognize", m("defaultNormal", free.normal,
                "defaultBatch", free.batch, "defaultTranslate", free.translate, "recognizeTranslateAll", free.translateAll),
                "levels", levels)));
        methods.put("api/recognize/recognize", this::recognize);
        methods.put("api/v2.recognize/translate", this::translate);
        methods.put("api/v2.recognize_count/orders", this::countOrders);
        methods.put("order_show_app", this::createOrder);
        methods.put("api/order/info", b -> {
            Order o = order(b);
            return o == null ? err(ERR, "订单不存在") : ok(orderJson(o));
        });
        methods.put("pay_center_ali_app", b -> pay(b, false));
        methods.put("pay_center_wxpay_app", b -> pay(b, true));
        methods.put("api/v2.order/createGoogleOrder", b -> err(ERR, "没有可核实的购买凭据，订单未支付"));
        methods.put("api/v2.order/addCoinUser", b -> paidOrders(lng(b, "userId"), "coin").isEmpty()
                ? err(ERR, "没有已支付的打赏订单") : ok(userJson(users.get(lng(b, "userId")))));
        methods.put("api/order/coinOrderUsers", b -> coinOrderUsers());
        methods.put("api/coupon/getUserGivenCoupons", this::coupons);
        methods.put("api/oss/getSts", b -> sts());
        methods.put("api/wifi_transfer/code", this::wifiCode);
        methods.put("api/announcement/getAnnouncement", b -> ok(announcement));
        methods.put("api/v2.ad/load", b -> ok(ads));
        methods.put("api/advertising/viewAd", this::viewAd);
        methods.put("api/new_year_activity/scanFu", b -> err(ERR, "活动未开始"));
        methods.put("api/new_year_activity/verify", b -> err(ERR, "活动未开始"));
    }

    boolean knows(String method) {
        return methods.containsKey(method);
    }

    /** The reply as JSON text, written while the state is locked. */
    synchronized String call(String method, JsonObject body) {
        return AppServer.GSON.toJson(methods.get(method).apply(body));
    }

    // ---------------------------------------------------------------- users and devices

    private Map<String, Object> appLaunch(JsonObject b) {
        User u = users.get(lng(b, "userId"));
        return ok(userJson(u != null && u.login ? u : guest(str(b, "imei"))));
    }

    private Map<String, Object> checkLoginClient(JsonObject b) {
        String imei = str(b, "imei");
        User u = users.get(lng(b, "userId"));
        if (u == null || !u.login || imei == null) return ok(m("token", imei, "type", 1));
        long[] d = u.devices.get(imei);
        if (d == null && !u.loggedOut.contains(imei) && u.devices.size() < deviceLimit) d = addDevice(u, imei);
        if (d == null) return ok(m("token", imei, "userId", u.id, "type", 0));
        d[2] = now();
        return ok(deviceJson(u, imei, d));
    }

    private Map<String, Object> logout(JsonObject b) {
        String imei = str(b, "imei");
        User u = users.get(lng(b, "userId"));
        if (u != null && u.login && imei != null) u.devices.remove(imei);
        return ok(userJson(guest(imei)));
    }

    private Map<String, Object> loginByPassword(JsonObject b, String kind) {
        User u = find(kind, str(b, kind));
        if (u == null) return err(NO_USER, kind.equals("mobile") ? "该手机号未注册" : "该邮箱未注册");
        if (u.passwordHash == null || !checkPassword(str(b, "password"), u.passwordHash)) {
            return err(BAD_PASSWORD, "账号或密码错误");
        }
        return login(u, str(b, "imei"));
    }

    /** Takes a seat for the device; one device too many gives 400401 with the user's id. */
    private Map<String, Object> login(User u, String imei) {
        if (imei != null) {
            if (!u.devices.containsKey(imei) && u.devices.size() >= deviceLimit) {
                return reply(DEVICE_LIMIT, "登录设备已达上限（" + deviceLimit + "台），请先退出其他设备", m("id", u.id));
            }
            u.loggedOut.remove(imei);
            long[] d = u.devices.get(imei);
            if (d == null) addDevice(u, imei);
            else d[2] = now();
        }
        return ok(userJson(u));
    }

    private Map<String, Object> register(JsonObject b, String kind) {
        String to = norm(str(b, kind));
        if (to == null) return err(ERR, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        if (find(kind, to) != null) return err(TAKEN, "该账号已注册");
        if (!useCode(to, kind.equals("mobile") ? "sms_registration" : "email_registration", str(b, "code"))) {
            return err(BAD_CODE, "验证码错误或已过期");
        }
        String password = str(b, "password");
        if (password == null || password.length() < 4 || password.length() > 20) return err(ERR, "密码长度须为4-20位");
        User u = newUser(true);
        if (kind.equals("mobile")) u.mobile = to;
        else u.email = to;
        u.passwordHash = hash(password);
        u.nickname = (kind.equals("mobile") ? "用户" + to.substring(to.length() - 4) : to.substring(0, to.indexOf('@')));
        return login(u, str(b, "imei"));
    }

    private Map<String, Object> setupPassword(JsonObject b, String kind) {
        String to = norm(str(b, kind));
        User u = find(kind, to);
        if (u == null) return err(NO_USER, "该账号未注册");
        if (!useCode(to, kind.equals("mobile") ? "sms_forget_password" : "email_forget_password", str(b, "code"))) {
            return err(BAD_CODE, "验证码错误或已过期");
        }
        String password = str(b, "password");
        if (password == null || password.length() < 4 || password.length() > 20) return err(ERR, "密码长度须为4-20位");
        u.passwordHash = hash(password);
        return reply(0, "密码已重置", null);
    }

    private Map<String, Object> bind(JsonObject b, String kind) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        String to = norm(str(b, kind));
        if (to == null) return err(ERR, "账号格式不正确");
        User other = find(kind, to);
        if (other != null && other != u) return err(TAKEN, "该账号已绑定其他用户");
        if (!useCode(to, kind.equals("mobile") ? "sms_bind" : "email_bind", str(b, "code"))) {
            return err(BAD_CODE, "验证码错误或已过期");
        }
        if (kind.equals("mobile")) u.mobile = to;
        else u.email = to;
        String password = str(b, "password");
        if (u.passwordHash == null && password != null && !password.isEmpty()) u.passwordHash = hash(password);
        return ok(userJson(u));
    }

    /** An unbind must leave another way to log in; phone and email need a system_remind code. */
    private Map<String, Object> unbind(JsonObject b, String kind) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        int ways = (u.mobile != null ? 1 : 0) + (u.email != null ? 1 : 0) + (u.wechatOpenId != null ? 1 : 0);
        String current = kind.equals("mobile") ? u.mobile : kind.equals("email") ? u.email : u.wechatOpenId;
        if (current == null) return err(ERR, "未绑定");
        if (ways < 2) return err(ERR, "至少需要保留一种登录方式");
        if (!kind.equals("weixin") && !useCode(current, "system_remind", str(b, "code"))) {
            return err(BAD_CODE, "验证码错误或已过期");
        }
        if (kind.equals("mobile")) u.mobile = null;
        else if (kind.equals("email")) u.email = null;
        else u.wechatOpenId = u.wechatName = null;
        return ok(userJson(u));
    }

    /**
     * No WeChat server exists here, so the auth code the WeChat SDK hands over stands for the
     * WeChat account: the same code always means the same account.
     */
    private Map<String, Object> loginByWeixin(JsonObject b) {
        // Real WeChat login trades a single-use code through WeChat's server for an openid that
        // stays the same for the account. Here a fresh code hashes to a different openid, so each
        // new authorization creates a new user.
        String openId = wechatOpenId(str(b, "code"));
        if (openId == null) return err(ERR, "微信授权失败");
        User u = find("weixin", openId);
        if (u == null) {
            u = newUser(true);
            u.wechatOpenId = openId;
            u.wechatName = u.nickname = "微信用户" + openId.substring(openId.length() - 4);
            u.wechatBound = now();
        }
        return login(u, str(b, "imei"));
    }

    private Map<String, Object> bindWeixin(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        String openId = wechatOpenId(str(b, "code"));
        if (openId == null) return err(ERR, "微信授权失败");
        User other = find("weixin", openId);
        if (other != null && other != u) return err(TAKEN, "该微信已绑定其他账号");
        u.wechatOpenId = openId;
        u.wechatName = "微信用户" + openId.substring(openId.length() - 4);
        u.wechatBound = now();
        return ok(userJson(u));
    }

    /** setUserInfo and setUserAvatar: fields that are present and valid are stored. */
    private Map<String, Object> setUserInfo(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        String nickname = str(b, "nickname"), gender = str(b, "gender"), avatar = str(b, "avatar");
        if (nickname != null && !nickname.trim().isEmpty()) {
            if (nickname.length() > 20) return err(ERR, "昵称不能超过20个字");
            u.nickname = nickname.trim();
        }
        if (gender != null) {
            if (!List.of("male", "female", "secret").contains(gender)) return err(ERR, "性别无效");
            u.gender = gender;
        }
        if (b.has("birthday")) u.birthday = lng(b, "birthday");
        if (avatar != null) u.avatar = avatar;
        return ok(userJson(u));
    }

    private Map<String, Object> cleanAccount(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        users.remove(u.id);
        return reply(0, "账号已注销", userJson(guest(str(b, "imei"))));
    }

    private Map<String, Object> getLoginClients(JsonObject b) {
        User u = loggedIn(b);
        return u == null ? err(LOGIN_FIRST, "请先登录") : ok(devices(u));
    }

    private Map<String, Object> setLogoutClient(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        String token = str(b, "targetToken");
        if (token == null || u.devices.remove(token) == null) return err(ERR, "设备不存在");
        u.loggedOut.add(token);
        return ok(devices(u));
    }

    private Map<String, Object> checkAppVersion() {
        Map<String, Object> r = ok(version);
        r.put("memo", "ok");
        return r;
    }

    private Map<String, Object> sendCode(JsonObject b, String kind, String typeField) {
        String to = norm(str(b, kind));
        String type = str(b, typeField);
        if (to == null) return err(ERR, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        if (type == null) return err(ERR, "缺少验证码类型");
        User owner = find(kind, to);
        if (type.endsWith("_registration") || type.endsWith("_bind")) {
            if (owner != null) return err(TAKEN, "该账号已注册或已绑定");
        } else if (owner == null) {
            return err(NO_USER, "该账号未注册");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.computeIfAbsent(to, k -> new ArrayList<>()).add(new String[]{type, code, String.valueOf(now() + 600)});
        return reply(0, "验证码已发送", null);
    }

    /** The newest unexpired code issued to a phone number or email, or null. */
    synchronized String lastCode(String to) {
        List<String[]> list = codes.get(norm(to));
        if (list == null) return null;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (Long.parseLong(list.get(i)[2]) >= now()) return list.get(i)[1];
        }
        return null;
    }

    private boolean useCode(String to, String type, String code) {
        List<String[]> list = to == null ? null : codes.get(to);
        if (list == null || code == null) return false;
        for (Iterator<String[]> it = list.iterator(); it.hasNext(); ) {
            String[] c = it.next();
            if (c[0].equals(type) && c[1].equals(code.trim()) && Long.parseLong(c[2]) >= now()) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- recognition

    private Map<String, Object> ocrToken(JsonObject b) {
        if (str(b, "clientId") == null) return err(ERR, "缺少clientId");
        String token = hex(24);
        ocrTokens.put(token, now() + 2592000);
        return ok(m("access_token", token, "refresh_token", hex(24), "expires_in", 2592000));
    }

    /** 0 if the OCR access token is valid, 110 if unknown, 111 if expired (Baidu's codes). */
    synchronized int checkOcrToken(String token) {
        Long expiry = token == null ? null : ocrTokens.get(token);
        return expiry == null ? 110 : expiry < now() ? 111 : 0;
    }

    /** normal counts recognizeCount (default 1); batch and translate count one per call; share earns one normal. */
    private Map<String, Object> recognize(JsonObject b) {
        User u = users.get(lng(b, "userId"));
        if (u == null) return err(NO_USER, "用户不存在");
        Quota q = u.quota;
        String type = String.valueOf(str(b, "recognizeType"));
        int count = Math.max(1, (int) lng(b, "recognizeCount"));
        switch (type) {
            case "normal":
                q.normal = use(q.normal, count);
                q.used += count;
                break;
            case "batch":
                q.batch = use(q.batch, 1);
                q.used += count;
                break;
            case "translate":
                q.translate = use(q.translate, 1);
                break;
            case "share":
                if (q.share > 0) {
                    q.share--;
                    if (q.normal != UNLIMITED) q.normal++;
                }
                break;
            default:
                return err(ERR, "未知的识别类型");
        }
        return ok(quotaJson(u));
    }

    private Map<String, Object> translate(JsonObject b) {
        User u = users.get(lng(b, "userId"));
        if (u != null && u.quota.translate != UNLIMITED && u.quota.translate <= 0) {
            return err(NO_QUOTA, "今日翻译次数已用完，开通会员可获得更多次数");
        }
        String q = str(b, "q"), from = str(b, "from"), to = str(b, "to");
        if (q == null || from == null || to == null || to.equals("auto")) {
            return ok(m("error_code", 54000, "error_msg", "缺少必填参数"));
        }
        return ok(Translate.translate(q, from, to));
    }

    private Map<String, Object> viewAd(JsonObject b) {
        for (String id : String.valueOf(str(b, "adIds")).split(",")) {
            for (Map<String, Object> ad : ads) {
                if (String.valueOf(ad.get("id")).equals(id.trim())) adViews.merge(ad.get("id"), 1, Integer::sum);
            }
        }
        return ok(null);
    }

    synchronized void addAd(long id, String slot, String title, String thumb, String url, int appPosition) {
        ads.add(m("id", id, "adType", slot, "title", title, "thumb", thumb, "url", url, "appPosition", appPosition));
    }

    synchronized void clearAds() {
        ads.clear();
        adViews.clear();
    }

    synchronized int adViews(long id) {
        return adViews.getOrDefault(id, 0);
    }

    synchronized void setAnnouncement(String content, String url) {
        announcement = content == null ? null : m("id", nextId++, "content", content, "url", url);
    }

    synchronized void setQuota(long userId, int normal, int batch, int translate) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.quota.normal = normal;
        u.quota.batch = batch;
        u.quota.translate = translate;
    }

    // ---------------------------------------------------------------- orders, coupons

    private Map<String, Object> createOrder(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        Order o = new Order();
        o.userId = u.id;
        o.targetType = String.valueOf(str(b, "targetType"));
        o.targetId = lng(b, "targetId");
        if (o.targetType.equals("vip")) {
            Map<String, Object> level = null;
            for (Map<String, Object> l : levels) if (((Number) l.get("id")).longValue() == o.targetId) level = l;
            if (level == null) return err(ERR, "会员等级不存在");
            o.unit = "month".equals(str(b, "unit")) ? "month" : "year";
            o.duration = (int) Math.max(1, lng(b, "duration"));
            o.amount = ((Number) level.get(o.unit.equals("year") ? "yearPrice" : "monthPrice")).doubleValue() * o.duration;
            o.isGift = (int) lng(b, "isGive");
            o.title = level.get("name") + " " + o.duration + (o.unit.equals("year") ? "年" : "个月") + (o.isGift == 1 ? "（赠送）" : "");
        } else if (o.targetType.equals("coin")) {
            double amount;
            try {
                amount = Double.parseDouble(String.valueOf(str(b, "coinType")));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (!(amount >= 1 && amount <= 10000)) return err(ERR, "打赏金额须在1-10000元之间");
            o.amount = Math.round(amount * 100) / 100.0;
            o.title = "打赏开发者";
        } else {
            return err(ERR, "未知的商品类型");
        }
        o.id = nextId++;
        o.sn = String.format("%tY%<tm%<td%06d", new java.util.Date(), o.id);
        orders.put(o.id, o);
        return ok(orderJson(o));
    }

    private Order order(JsonObject b) {
        Order o = orders.get(lng(b, "orderId"));
        return o != null && o.userId == lng(b, "userId") ? o : null;
    }

    private Map<String, Object> pay(JsonObject b, boolean wechat) {
        Order o = order(b);
        if (o == null) return err(ERR, "订单不存在");
        if (!o.status.equals("created")) return err(ERR, "订单状态不可支付");
        o.payment = wechat ? "wxpay" : "alipay";
        if (!wechat) {
            // Alipay's app payment string also carries app_id, method, a biz_content JSON and a
            // sign. This stub sends only these three trade fields, which Alipay's SDK does not
            // accept.
            String order = "out_trade_no=" + o.sn + "&total_amount=" + o.amount + "&subject="
                    + URLEncoder.encode(o.title, StandardCharsets.UTF_8);
            return ok(m("order", orderJson(o), "alipayStr", order));
        }
        return ok(m("order", orderJson(o), "wxpay", m("appid", "YOUR_WECHAT_APP_ID", "partnerid", "", "prepayid", "prepay_" + o.sn,
                "packageValue", "Sign=WXPay", "noncestr", hex(8), "timestamp", now(), "sign", "")));
    }

    private List<Order> paidOrders(long userId, String targetType) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if ((userId == 0 || o.userId == userId) && o.targetType.equals(targetType) && o.status.equals("paid")) list.add(o);
        }
        return list;
    }

    private Map<String, Object> coinOrderUsers() {
        Set<Long> ids = new HashSet<>();
        List<Object> list = new ArrayList<>();
        for (Order o : paidOrders(0, "coin")) {
            User u = users.get(o.userId);
            if (u != null && ids.add(u.id)) list.add(m("id", u.id, "nickname", u.nickname, "smallAvatar", u.avatar));
        }
        return reply(0, String.valueOf(list.size()), list);
    }

    /** Purchased recognition counts: nothing can be bought here, so the list stays empty. */
    private Map<String, Object> countOrders(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        List<Object> list = new ArrayList<>();
        for (Order o : paidOrders(u.id, "count")) list.add(orderJson(o));
        return ok(m("userCount", m("userId", u.id, "allCount", u.quota.used, "buyCount", list.size()),
                "orders", page(list, (int) lng(b, "cursor"))));
    }

    private Map<String, Object> coupons(JsonObject b) {
        User u = loggedIn(b);
        if (u == null) return err(LOGIN_FIRST, "请先登录");
        // Coupons come from paid gift orders, and no order is paid here.
        return ok(page(new ArrayList<>(), (int) lng(b, "cursor")));
    }

    /** Test hook: a paid order of recognition counts, which nothing here can pay for. */
    synchronized void addCountOrder(long userId, String title, double amount) {
        Order o = new Order();
        o.id = nextId++;
        o.userId = userId;
        o.targetType = "count";
        o.title = title;
        o.amount = amount;
        o.status = "paid";
        o.sn = String.format("%tY%<tm%<td%06d", new java.util.Date(), o.id);
        orders.put(o.id, o);
    }

    /** Test hook: a user's orders, oldest first, as the API shows them. */
    synchronized List<Map<String, Object>> orders(long userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.userId == userId) list.add(orderJson(o));
        return list;
    }

    // ---------------------------------------------------------------- misc

    private Map<String, Object> sts() {
        String token = hex(32);
        stsTokens.add(token);
        return ok(m("credentials", m("accessKeyId", "STS." + hex(8), "accessKeySecret", hex(16), "securityToken", token,
                "expiration", Instant.now().plusSeconds(3600).toString()), "bucket", "baimiao", "endpoint", baseUrl + "oss"));
    }

    synchronized boolean knowsStsToken(String token) {
        return stsTokens.contains(token);
    }

    /** A six-digit code per device; the browser reaches the device's url through GET /t/<code>. */
    private Map<String, Object> wifiCode(JsonObject b) {
        String url = str(b, "url"), token = str(b, "token");
        if (url == null || token == null || !url.startsWith("http")) return err(RETRY, "未获取到设备地址，请重试");
        Map<String, Object> p = pairs.get(token);
        if (p == null) {
            String code;
            do code = String.format("%06d", random.nextInt(1_000_000)); while (pairUrl(code) != null);
            p = m("id", nextId++, "token", token, "code", code, "createdTime", now());
            pairs.put(token, p);
        }
        p.put("url", url);
        p.put("updateTime", now());
        return ok(p);
    }

    synchronized String pairUrl(String code) {
        for (Map<String, Object> p : pairs.values()) if (p.get("code").equals(code)) return (String) p.get("url");
        return null;
    }

    synchronized void setNewVersion(String newVersion, String description, boolean forceUpdate) {
        version.put("version", newVersion);
        version.put("newVersion", newVersion);
        version.put("description", description == null ? null : URLEncoder.encode(description, StandardCharsets.UTF_8));
        version.put("forceUpdate", forceUpdate);
        version.put("forcePromptInLaunch", forceUpdate);
    }

    // ---------------------------------------------------------------- helpers

    private User guest(String imei) {
        for (User u : users.values()) if (!u.login && Objects.equals(u.imei, imei)) return u;
        User u = newUser(false);
        u.imei = imei;
        return u;
    }

    private User newUser(boolean login) {
        User u = new User();
        u.id = nextId++;
        u.login = login;
        users.put(u.id, u);
        return u;
    }

    private User loggedIn(JsonObject b) {
        User u = users.get(lng(b, "userId"));
        return u != null && u.login ? u : null;
    }

    private User find(String kind, String value) {
        if (value == null) return null;
        for (User u : users.values()) {
            String v = kind.equals("mobile") ? u.mobile : kind.equals("email") ? u.email : u.wechatOpenId;
            if (value.equals(v)) return u;
        }
        return null;
    }

    private long[] addDevice(User u, String imei) {
        long[] d = {nextId++, now(), now()};
        u.devices.put(imei, d);
        return d;
    }

    private List<Object> devices(User u) {
        List<Object> list = new ArrayList<>();
        u.devices.forEach((token, d) -> list.add(deviceJson(u, token, d)));
        return list;
    }

    private static Map<String, Object> deviceJson(User u, String token, long[] d) {
        return m("id", d[0], "token", token, "client", "android", "brand", "", "model", "", "userId", u.id, "type", 1,
                "createdTime", d[1], "updatedTime", d[2]);
    }

    private static Map<String, Object> userJson(User u) {
        Map<String, Object> bind = u.wechatOpenId == null ? null : m("type", "weixin", "openId", u.wechatOpenId,
                "username", u.wechatName, "toId", u.id, "createdTime", u.wechatBound);
        return m("id", u.id, "login", u.login, "nickname", u.nickname, "gender", u.gender, "birthday", u.birthday,
                "largeAvatar", u.avatar, "smallAvatar", u.avatar, "mobile", u.mobile, "verifiedMobile", u.mobile,
                "email", u.email, "bindMobile", u.mobile != null, "bindEmail", u.email != null, "weChatBind", bind,
                "recognize", quotaJson(u), "createdTime", u.created);
    }

    private static Map<String, Object> quotaJson(User u) {
        Quota q = u.quota;
        return m("userId", u.id, "remainNormal", q.normal, "remainBatch", q.batch, "remainTranslate", q.translate,
                "remainShare", q.share, "recognizeTranslateAll", q.translateAll);
    }

    private static Map<String, Object> orderJson(Order o) {
        return m("id", o.id, "sn", o.sn, "status", o.status, "title", o.title, "targetType", o.targetType,
                "targetId", o.targetId, "amount", o.amount, "totalPrice", o.amount, "isGift", o.isGift, "userId", o.userId,
                "payment", o.payment, "createdTime", o.created);
    }

    private static List<Object> page(List<Object> list, int cursor) {
        int from = Math.max(0, cursor) * 10;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + 10)));
    }

    static Map<String, Object> ok(Object value) {
        return reply(0, "ok", value);
    }

    static Map<String, Object> err(int code, String message) {
        return reply(code, message, null);
    }

    static Map<String, Object> reply(int code, String message, Object value) {
        return m("code", code, "message", message, "value", value);
    }

    /** A phone number (11 digits starting with 1) or a lower-cased email, else null. */
    private static String norm(String to) {
        if (to == null) return null;
        to = to.trim();
        if (to.matches("1\\d{10}")) return to;
        return to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? to.toLowerCase(Locale.ROOT) : null;
    }

    private static String wechatOpenId(String code) {
        if (code == null) return null;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            return "wx_" + Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 20);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hash(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean checkPassword(String password, String stored) {
        if (password == null) return false;
        String[] p = stored.split(":");
        return MessageDigest.isEqual(Base64.getDecoder().decode(p[1]), pbkdf2(password, Base64.getDecoder().decode(p[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int use(int remain, int count) {
        return remain == UNLIMITED ? UNLIMITED : Math.max(0, remain - count);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A string field; JSON null, "" and "null" count as absent. Numbers come back as text. */
    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        String s = e.getAsString();
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    /** A number sent as a number or as a string ("userId":"42"); 0 when absent or not a number. */
    static long lng(JsonObject b, String key) {
        String s = str(b, key);
        try {
            return s == null ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
