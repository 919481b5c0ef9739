// Stand-in for the business (chat) server's account self-service and the carrier's one-click
// gateway: verification codes sent by "SMS" (kept in the state's "smsOutbox"), password reset, bans
// ("accountBans") and their appeals ("accountAppeals"), the one-click login that exchanges a carrier
// token, device login records ("accountLoginRecords"), the user's reports ("accountReports") and
// feedback ("accountFeedback"). Codes, appeal receipts and carrier tokens live in the state too.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class AccountArea implements Router.Area {
    /** The login answer for a banned account. */
    static final int ACCOUNT_BANNED = 20012;
    private static final long CODE_LIFETIME = 5 * 60_000L;
    private static final long RESEND_INTERVAL = 60_000L;
    private static final int MAX_ATTEMPTS = 5;
    private static final long RECEIPT_LIFETIME = 24 * 3_600_000L;
    private static final long CARRIER_TOKEN_LIFETIME = 2 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(Router router) {
        router.post("/chat/account/code/send", this::sendCode);
        router.post("/chat/account/code/verify", call -> {
            JSONObject body = call.json();
            synchronized (call.state) {
                checkCode(call.state, account(call.state, body.getString("account")),
                        body.getIntValue("usedFor"), body.getString("verifyCode"));
            }
            return new JSONObject();
        });
        router.post("/chat/account/password/reset", this::resetPassword);
        router.post("/carrier/token", this::carrierToken);
        router.post("/chat/account/login/one_click", this::oneClickLogin);
        router.post("/chat/account/appeal/open", this::openAppeal);
        router.post("/chat/account/appeal/submit", this::submitAppeal);
        router.post("/chat/user/login_records", this::loginRecords);
        router.post("/chat/user/report/list", this::reports);
        router.post("/chat/user/feedback/submit", this::feedback);
        router.post("/chat/customer_service/review/account_appeals/list",
                call -> reviewQueue(call, "account_appeals.review", "accountAppeals", true));
        router.post("/chat/customer_service/review/user_feedback/list",
                call -> reviewQueue(call, "user_feedback.review", "accountFeedback", false));
    }

    /**
     * A reviewer's queue, newest first: the pending appeals or the feedback, each with the user's
     * nickname; users without the scope are refused (1002).
     */
    private Object reviewQueue(Call call, String scope, String key, boolean pendingOnly) {
        State.Session session = call.chatSession();
        List<JSONObject> items = new ArrayList<>();
        synchronized (call.state) {
            JSONObject reviewer = null;
            for (Object item : MessageAuditArea.list(call.state, "reviewers")) {
                if (session.userID.equals(((JSONObject) item).getString("userID"))) reviewer = (JSONObject) item;
            }
            JSONArray scopes = reviewer == null ? null : reviewer.getJSONArray("scopes");
            if (scopes == null || !scopes.contains(scope)) throw new ApiError(1002, "NoPermission");
            for (JSONObject entry : call.state.objects(key)) {
                if (pendingOnly && !"pending".equals(entry.getString("status"))) continue;
                JSONObject item = entry.clone();
                JSONObject user = call.state.user(entry.getString("userID"));
                if (user != null) item.put("nickname", user.getString("nickname"));
                items.add(item);
            }
        }
        items.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
        return page(call.json(), items, "list");
    }

    /** The MD5 hex of the user's password: a reset one, else the seed's plain one. */
    static String passwordMD5(JSONObject user) {
        String reset = user.getString("passwordMD5");
        return reset != null ? reset : State.md5(String.valueOf(user.getString("password")));
    }

    /** Refuses the login of a banned user with {@link #ACCOUNT_BANNED}. */
    static void refuseBanned(State state, JSONObject user) {
        if (ban(state, user.getString("userID")) != null) throw new ApiError(ACCOUNT_BANNED, "AccountBanned");
    }

    /** Adds the login to the user's device records. */
    static void recordLogin(State state, State.Session session, JSONObject body) {
        JSONObject record = new JSONObject();
        record.put("userID", session.userID);
        record.put("deviceID", body.getString("deviceID"));
        record.put("platform", session.platform);
        record.put("loginTime", System.currentTimeMillis());
        record.put("session", State.md5(session.chatToken));
        synchronized (state) {
            state.array("accountLoginRecords").add(record);
        }
    }

    private static JSONObject ban(State state, String userID) {
        for (JSONObject ban : state.objects("accountBans")) {
            if (Objects.equals(userID, ban.getString("userID"))) return ban;
        }
        return null;
    }

    /** The user named by account, phone number or user ID. */
    private static JSONObject account(State state, String name) {
        JSONObject user = state.userByAccount(name);
        if (user == null && name != null) user = state.user(name);
        if (user == null) throw new ApiError(20002, "AccountNotFound");
        return user;
    }

    private Object sendCode(Call call) {
        JSONObject body = call.json();
        int usedFor = body.getIntValue("usedFor");
        long now = System.currentTimeMillis();
        synchronized (call.state) {
            JSONObject user = account(call.state, body.getString("account"));
            JSONObject last = code(call.state, user.getString("userID"), usedFor);
            if (last != null && now - last.getLongValue("sentAt") < RESEND_INTERVAL) {
                throw new ApiError(20005, "VerifyCodeSendFrequently");
            }
            if (last != null) call.state.array("accountCodes").remove(last);
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            JSONObject entry = new JSONObject();
            entry.put("userID", user.getString("userID"));
            entry.put("usedFor", usedFor);
            entry.put("code", code);
            entry.put("sentAt", now);
            entry.put("attempts", 0);
            call.state.array("accountCodes").add(entry);
            JSONObject sms = new JSONObject();
            sms.put("phoneNumber", user.getString("phoneNumber"));
            sms.put("code", code);
            sms.put("text", "Your verification code is " + code + ". It is valid for 5 minutes.");
            sms.put("sentAt", now);
            call.state.array("smsOutbox").add(sms);
            System.out.println("stand-in SMS to " + user.getString("phoneNumber") + ": " + sms.getString("text"));
        }
        return new JSONObject();
    }

    private static JSONObject code(State state, String userID, int usedFor) {
        for (JSONObject entry : state.objects("accountCodes")) {
            if (userID.equals(entry.getString("userID")) && entry.getIntValue("usedFor") == usedFor) return entry;
        }
        return null;
    }

    /** Checks a code under the state's lock; a wrong one counts against its attempts. */
    private static JSONObject checkCode(State state, JSONObject user, int usedFor, String given) {
        JSONObject entry = code(state, user.getString("userID"), usedFor);
        if (entry == null || System.currentTimeMillis() - entry.getLongValue("sentAt") > CODE_LIFETIME) {
            throw new ApiError(20007, "VerifyCodeExpired");
        }
        if (entry.getIntValue("attempts") >= MAX_ATTEMPTS) throw new ApiError(20008, "VerifyCodeMaxCount");
        if (!entry.getString("code").equals(given)) {
            entry.put("attempts", entry.getIntValue("attempts") + 1);
            throw new ApiError(20006, "VerifyCodeNotMatch");
        }
        return entry;
    }

    private Object resetPassword(Call call) {
        JSONObject body = call.json();
        String password = body.getString("password");
        if (password == null || !password.matches("[0-9a-fA-F]{32}")) throw new ApiError(1001, "ArgsError");
        synchronized (call.state) {
            JSONObject user = account(call.state, body.getString("account"));
            JSONObject entry = checkCode(call.state, user, 2, body.getString("verifyCode"));
            call.state.array("accountCodes").remove(entry);
            user.put("passwordMD5", password.toLowerCase());
        }
        return new JSONObject();
    }

    /** The carrier's gateway: a one-use token for the SIM's number, as its network vouches. */
    private Object carrierToken(Call call) {
        String phone = call.json().getString("phoneNumber");
        if (phone == null || phone.isEmpty()) throw new ApiError(1001, "ArgsError");
        JSONObject token = new JSONObject();
        token.put("token", UUID.randomUUID().toString().replace("-", ""));
        token.put("phoneNumber", phone);
        token.put("expiresAt", System.currentTimeMillis() + CARRIER_TOKEN_LIFETIME);
        synchronized (call.state) {
            call.state.array("carrierTokens").add(token);
        }
        JSONObject data = new JSONObject();
        data.put("token", token.getString("token"));
        return data;
    }

    private Object oneClickLogin(Call call) {
        JSONObject body = call.json();
        JSONObject user;
        synchronized (call.state) {
            JSONObject token = null;
            for (JSONObject item : call.state.objects("carrierTokens")) {
                if (item.getString("token").equals(body.getString("token"))) token = item;
            }
            if (token == null || token.getLongValue("expiresAt") < System.currentTimeMillis()) {
                throw new ApiError(20010, "CarrierTokenInvalid");
            }
            call.state.array("carrierTokens").remove(token);
            user = call.state.userByAccount(token.getString("phoneNumber"));
            if (user == null) throw new ApiError(20002, "AccountNotFound");
            refuseBanned(call.state, user);
        }
        State.Session session = call.state.login(user.getString("userID"), body.getIntValue("platform"));
        recordLogin(call.state, session, body);
        JSONObject data = new JSONObject();
        data.put("userID", session.userID);
        data.put("imToken", session.imToken);
        data.put("chatToken", session.chatToken);
        return data;
    }

    /**
     * Opens an appeal session for a banned account ({selector:{userID|identifier}}), or resumes the
     * one of the receipt given unless renew is set. Answers the account, the receipt, the ban notice
     * and the latest appeal.
     */
    private Object openAppeal(Call call) {
        JSONObject body = call.json();
        JSONObject selector = body.getJSONObject("selector");
        String name = selector == null ? null
                : selector.containsKey("userID") ? selector.getString("userID") : selector.getString("identifier");
        long now = System.currentTimeMillis();
        synchronized (call.state) {
            JSONObject user = account(call.state, name);
            String userID = user.getString("userID");
            JSONObject ban = ban(call.state, userID);
            if (ban == null) throw new ApiError(20013, "This account is not suspended");
            JSONObject receipt = null;
            String given = body.getString("receipt");
            if (given != null && !body.getBooleanValue("renew")) {
                receipt = receipt(call.state, given);
                if (!userID.equals(receipt.getString("userID"))) throw new ApiError(1002, "The appeal belongs to another account");
            }
            if (receipt == null) {
                receipt = new JSONObject();
                receipt.put("receipt", UUID.randomUUID().toString().replace("-", ""));
                receipt.put("userID", userID);
                receipt.put("expiresAt", now + RECEIPT_LIFETIME);
                call.state.array("appealReceipts").add(receipt);
            }
            JSONObject data = new JSONObject();
            data.put("userID", userID);
            data.put("receipt", receipt.getString("receipt"));
            data.put("notice", notice(ban));
            data.put("appeal", latestAppeal(call.state, userID));
            return data;
        }
    }

    private static JSONObject receipt(State state, String given) {
        for (JSONObject receipt : state.objects("appealReceipts")) {
            if (receipt.getString("receipt").equals(given)) {
                if (receipt.getLongValue("expiresAt") < System.currentTimeMillis()) break;
                return receipt;
            }
        }
        throw new ApiError(1501, "The appeal session has expired. Open it again.");
    }

    private static JSONObject notice(JSONObject ban) {
        String reason = ban.getString("reason");
        String result = ban.getString("result");
        JSONObject notice = new JSONObject();
        notice.put("title", "Account suspended");
        notice.put("description", "Your account was suspended for " + reason + ".");
        notice.put("reason", reason);
        notice.put("decisionDescription", "Decision: " + result + ".");
        notice.put("result", result);
        notice.put("accountLabel", "Account");
        notice.put("reasonLabel", "Reason");
        notice.put("resultLabel", "Decision");
        notice.put("appealDescription", "If you think this is a mistake, file an appeal and we will review it.");
        notice.put("dismissText", "Close");
        notice.put("appealText", "Appeal");
        return notice;
    }

    private static JSONObject latestAppeal(State state, String userID) {
        JSONObject latest = null;
        for (JSONObject appeal : state.objects("accountAppeals")) {
            if (userID.equals(appeal.getString("userID"))) latest = appeal;
        }
        return latest;
    }

    private Object submitAppeal(Call call) {
        JSONObject body = call.json();
        String content = body.getString("content");
        if (content == null || content.trim().isEmpty()) throw new ApiError(1001, "Describe why the decision should change");
        synchronized (call.state) {
            JSONObject receipt = receipt(call.state, body.getString("receipt"));
            JSONObject latest = latestAppeal(call.state, receipt.getString("userID"));
            if (latest != null && "pending".equals(latest.getString("status"))) {
                throw new ApiError(20014, "An appeal is already under review");
            }
            JSONObject appeal = new JSONObject();
            appeal.put("appealID", UUID.randomUUID().toString());
            appeal.put("userID", receipt.getString("userID"));
            appeal.put("content", content.trim());
            appeal.put("status", "pending");
            appeal.put("createTime", System.currentTimeMillis());
            call.state.array("accountAppeals").add(appeal);
            return appeal;
        }
    }

    /** The caller's device logins, newest first; the one of this session is marked current. */
    private Object loginRecords(Call call) {
        State.Session session = call.chatSession();
        String current = State.md5(session.chatToken);
        List<JSONObject> mine = new ArrayList<>();
        synchronized (call.state) {
            for (JSONObject record : call.state.objects("accountLoginRecords")) {
                if (!session.userID.equals(record.getString("userID"))) continue;
                JSONObject item = new JSONObject();
                item.put("deviceID", record.getString("deviceID"));
                item.put("platform", record.getIntValue("platform"));
                item.put("deviceName", record.getString("deviceName"));
                item.put("loginTime", record.getLongValue("loginTime"));
                item.put("current", current.equals(record.getString("session")));
                mine.add(item);
            }
        }
        mine.sort((a, b) -> Long.compare(b.getLongValue("loginTime"), a.getLongValue("loginTime")));
        return page(call.json(), mine, "records");
    }

    /** The reports the caller filed, newest first. */
    private Object reports(Call call) {
        State.Session session = call.chatSession();
        List<JSONObject> mine = new ArrayList<>();
        synchronized (call.state) {
            for (JSONObject report : call.state.objects("accountReports")) {
                if (!session.userID.equals(report.getString("reporterUserID"))) continue;
                JSONObject item = report.clone();
                JSONObject reported = call.state.user(report.getString("reportedUserID"));
                if (reported != null) item.put("reportedNickname", reported.getString("nickname"));
                mine.add(item);
            }
        }
        mine.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
        return page(call.json(), mine, "reports");
    }

    /** One page (pageNumber from 1, showNumber; top level or under "pagination") as {total, key}. */
    private static JSONObject page(JSONObject body, List<JSONObject> all, String key) {
        JSONObject pagination = body.getJSONObject("pagination");
        JSONObject source = pagination != null ? pagination : body;
        int number = Math.max(1, source.getIntValue("pageNumber", 1));
        int size = Math.max(1, source.getIntValue("showNumber", 20));
        int from = Math.min(all.size(), (number - 1) * size);
        JSONObject data = new JSONObject();
        data.put("total", all.size());
        data.put(key, new JSONArray(all.subList(from, Math.min(all.size(), from + size))));
        return data;
    }

    private Object feedback(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        String content = body.getString("content");
        if (content == null || content.trim().isEmpty()) throw new ApiError(1001, "ArgsError");
        JSONObject feedback = new JSONObject();
        feedback.put("feedbackID", UUID.randomUUID().toString());
        feedback.put("userID", session.userID);
        feedback.put("content", content.trim());
        feedback.put("evidence", body.getJSONObject("evidence"));
        feedback.put("createTime", System.currentTimeMillis());
        synchronized (call.state) {
            call.state.array("accountFeedback").add(feedback);
        }
        JSONObject data = new JSONObject();
        data.put("feedbackID", feedback.getString("feedbackID"));
        return data;
    }
}
