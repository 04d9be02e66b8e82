/*
 * Stand-in for the app's real server (which can't be had), following ../shared/PROTOCOL.md.
 * Every page of both PROTOCOL.md tables is served from in-memory state loaded from
 * stubs/data/seed.txt; GET /download/<apk> serves the update package named by QueryVersion.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    // ---- data model ----------------------------------------------------------------------
    static class User {
        String tel, pwd, payPwd, name, perCode, dep, bankCard, customerId, agentId, cardId,
                accStatus, bankTransState, unLostState, photo;
        String random;          // latest GetRandomNum
        Wallet payWallet;       // wallet of the latest GetDealerInfo
        final List<Account> accounts = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<String[]> bills = new ArrayList<>();   // DealTime, DealName, fen, InOut, Category
        final List<String[]> opts = new ArrayList<>();    // OptTime, OptName, fen or ""
        final List<String[]> events = new ArrayList<>();  // EventTime, EventType, EventObject
        final List<String[]> doors = new ArrayList<>();   // DoorName, EndTime
    }

    static class Account {
        String accNum, name, status, type;
        User owner;
        final List<Wallet> wallets = new ArrayList<>();
    }

    static class Wallet {
        Account acc;
        String num, name, isOpen;
        long fen;
    }

    static class Order {
        String num;
        boolean paid;
        long fen;
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg, null, false, false); }
    }

    // ---- state ---------------------------------------------------------------------------
    private final Object lock = new Object();
    private final File dataDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String[]> dealers = new HashMap<>();     // DealerNum -> {name, term}
    private final Map<String, Order> orders = new HashMap<>();         // user orders by OrderNum
    private final Map<String, Long> dealerPaid = new HashMap<>();      // "DealerNum|OrderNum" -> fen
    private String version = "", apkFile = "";
    private final SecureRandom rnd = new SecureRandom();
    private long orderSeq;
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(File dataDir) { this.dataDir = dataDir; }

    // ---- public API ----------------------------------------------------------------------
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.load(new File(dataDir, "seed.txt"));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::exchange);
        s.pool = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer s = start(port, dir);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---- seed ----------------------------------------------------------------------------
    private void load(File seed) throws IOException {
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.tel = f[1]; u.pwd = f[2]; u.payPwd = f[3]; u.name = f[4]; u.perCode = f[5];
                    u.dep = f[6]; u.bankCard = f[7]; u.customerId = f[8]; u.agentId = f[9];
                    u.cardId = f[10]; u.accStatus = f[11]; u.bankTransState = f[12];
                    u.unLostState = f[13]; u.photo = f[14];
                    users.put(u.tel, u);
                    break;
                }
                case "account": {
                    Account a = new Account();
                    a.owner = seedUser(f[1]);
                    a.accNum = f[2]; a.name = f[3]; a.status = f[4]; a.type = f[5];
                    a.owner.accounts.add(a);
                    accounts.put(a.accNum, a);
                    break;
                }
                case "wallet": {
                    Wallet w = new Wallet();
                    w.acc = accounts.get(f[1]);
                    if (w.acc == null) throw new IllegalArgumentException("seed: no account " + f[1]);
                    w.num = f[2]; w.name = f[3]; w.fen = Long.parseLong(f[4]); w.isOpen = f[5];
                    w.acc.wallets.add(w);
                    break;
                }
                case "dealer": dealers.put(f[1], new String[]{f[2], f[3]}); break;
                case "door": seedUser(f[1]).doors.add(new String[]{f[2], f[3]}); break;
                case "version": version = f[1]; apkFile = f[2]; break;
                case "bill": seedUser(f[1]).bills.add(new String[]{f[2], f[3], f[4], f[5], f[6]}); break;
                default: throw new IllegalArgumentException("seed: unknown line " + line);
            }
        }
    }

    private User seedUser(String tel) {
        User u = users.get(tel);
        if (u == null) throw new IllegalArgumentException("seed: no user " + tel);
        return u;
    }

    // ---- HTTP ----------------------------------------------------------------------------
    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/download/")) {
                File f = new File(dataDir, apkFile);
                if (!apkFile.isEmpty() && path.equals("/download/" + apkFile) && f.isFile()) {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            JSONObject reply;
            synchronized (lock) {
                try {
                    reply = handle(path.startsWith("/") ? path.substring(1) : path, p);
                } catch (Fail e) {
                    reply = j("ResultCode", "1", "ResultMsg", e.getMessage());
                } catch (RuntimeException e) {
                    reply = j("ResultCode", "2", "ResultMsg", "服务器内部错误");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
    }

    // ---- pages ---------------------------------------------------------------------------
    private JSONObject handle(String page, Map<String, String> p) {
        String tel = p.getOrDefault("TelPhone", "");
        switch (page) {
            case "LogIn.aspx": {
                User u = users.get(tel);
                if (u == null || !u.pwd.equals(p.get("Password"))) throw new Fail("用户名或密码错误");
                return ok("AccName", u.name, "PerCode", u.perCode, "CustomerID", u.customerId,
                        "AgentID", u.agentId, "CardID", u.cardId);
            }
            case "QueryVersion.aspx": {
                File f = new File(dataDir, apkFile);
                if (apkFile.isEmpty() || !f.isFile()) throw new Fail("没有可用的版本");
                return ok("Version", version, "FileSize", String.valueOf(f.length()),
                        "FileID", getBaseUrl() + "/download/" + apkFile);
            }
            case "QueryAccInfo.aspx": {
                User u = user(tel);
                JSONArray rows = new JSONArray();
                for (Account a : u.accounts)
                    rows.put(j("AccNum", a.accNum, "AccName", a.name, "AccStatus", a.status, "AccType", a.type));
                return ok("AccName", u.name, "PerCode", u.perCode, "DepName", u.dep,
                        "BankCard", u.bankCard, "Rows", rows);
            }
            case "QueryAccPhoto.aspx": {
                User u = user(tel);
                try {
                    byte[] img = Files.readAllBytes(new File(dataDir, u.photo).toPath());
                    return ok("Photo", Base64.getEncoder().encodeToString(img));
                } catch (IOException e) {
                    throw new Fail("照片不存在");
                }
            }
            case "QueryAccAuth.aspx": {
                User u = user(tel);
                return ok("AccStatus", u.accStatus, "BankTransState", u.bankTransState,
                        "UnLostState", u.unLostState);
            }
            case "QueryAccWallet.aspx":
                return ok("Rows", walletRows(user(tel), null, false));
            case "QueryOutWallet.aspx":
                return ok("Rows", walletRows(user(tel), null, true));
            case "QueryInWallet.aspx": {
                User u = user(tel);
                Account a = accounts.get(p.getOrDefault("AccNum", ""));
                Wallet except = a == null || a.owner != u ? null : findWallet(a, p.get("WalletNum"));
                JSONArray rows = walletRows(u, except, true);
                if (rows.length() == 0) throw new Fail("没有可转入的钱包");
                return ok("Rows", rows);
            }
            case "GetRandomNum.aspx": {
                User u = user(tel);
                u.random = String.valueOf(10000000 + rnd.nextInt(90000000));
                return ok("RandomNum", u.random);
            }
            case "GetOrderNum.aspx": {
                User u = user(tel);
                Order o = new Order();
                o.num = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderSeq);
                u.orders.add(o);
                orders.put(o.num, o);
                return ok("OrderNum", o.num);
            }
            case "GetOrderInfo.aspx": {
                String num = p.getOrDefault("OrderNum", "");
                Order o = orders.get(num);
                if (o != null) return ok("Recflag", o.paid ? "1" : "0", "MonDealCur", yuan(o.paid ? o.fen : 0));
                for (Map.Entry<String, Long> e : dealerPaid.entrySet())
                    if (e.getKey().endsWith("|" + num)) return ok("Recflag", "1", "MonDealCur", yuan(e.getValue()));
                throw new Fail("订单不存在");
            }
            case "GetDealerInfo.aspx": {
                User u = user(tel);
                String[] d = dealer(p.get("DealerNum"));
                Wallet w = payWallet(u, p.get("WalletNum"));
                u.payWallet = w;
                return ok("DealerName", d[0], "WalletName", w.name, "MonDBCur", yuan(w.fen));
            }
            case "ScanPay.aspx": {
                User u = user(tel);
                String[] d = dealer(p.get("DealerNum"));
                if (u.random == null || !u.random.equals(p.get("RandomNum"))) throw new Fail("随机数无效");
                auth(u, p);
                long fen = money(p);
                if (u.payWallet == null) throw new Fail("钱包不存在");
                pay(u, u.payWallet, fen, d[0]);
                return ok("DealerName", d[0], "Money", yuan(fen), "MonDBCur", yuan(u.payWallet.fen));
            }
            case "ScanPayMon.aspx": {
                User u = user(tel);
                String dealerNum = p.getOrDefault("DealerNum", ""), orderNum = p.getOrDefault("OrderNum", "");
                String[] d = dealer(dealerNum);
                if (orderNum.isEmpty()) throw new Fail("订单不存在");
                if (dealerPaid.containsKey(dealerNum + "|" + orderNum)) throw new Fail("订单已支付");
                Wallet w = payWallet(u, p.get("WalletNum"));
                auth(u, p);
                long fen = money(p);
                pay(u, w, fen, d[0]);
                dealerPaid.put(dealerNum + "|" + orderNum, fen);
                return ok("DealerName", d[0], "OrderNum", orderNum, "Money", yuan(fen), "MonDBCur", yuan(w.fen));
            }
            case "AccTransfer.aspx": {
                User u = user(tel);
                User to = users.get(p.getOrDefault("ToTelPhone", ""));
                if (to == null) throw new Fail("收款账户不存在");
                if (to == u) throw new Fail("不能向自己转账");
                auth(u, p);
                long fen = money(p);
                Wallet from = firstWallet(u), into = firstWallet(to);
                checkOut(from, fen);
                from.fen -= fen;
                into.fen += fen;
                String now = now();
                u.bills.add(new String[]{now, to.name, String.valueOf(fen), "0", "转账"});
                to.bills.add(new String[]{now, u.name, String.valueOf(fen), "1", "转账"});
                u.opts.add(new String[]{now, "转账", String.valueOf(fen)});
                if (to.random != null && to.random.equals(p.get("RandomNum"))) {
                    for (int i = to.orders.size() - 1; i >= 0; i--) {
                        Order o = to.orders.get(i);
                        if (!o.paid) { o.paid = true; o.fen = fen; break; }
                    }
                }
                return ok("Money", yuan(fen), "MonDBCur", yuan(from.fen));
            }
            case "WalletTransfer.aspx": {
                Account oa = account(p.get("OutAccNum"));
                User u = oa.owner;
                Account ia = account(p.get("InAccNum"));
                if (ia.owner != u) throw new Fail("钱包不存在");
                Wallet from = findWallet(oa, p.get("OutWalletNum")), into = findWallet(ia, p.get("InWalletNum"));
                if (from == null || into == null) throw new Fail("钱包不存在");
                if (from == into) throw new Fail("转出和转入钱包不能相同");
                if (!usable(into)) throw new Fail("转入钱包不可用");
                auth(u, p);
                long fen = money(p);
                if (!usable(from)) throw new Fail("转出钱包不可用");
                checkOut(from, fen);
                from.fen -= fen;
                into.fen += fen;
                u.opts.add(new String[]{now(), "钱包转账", String.valueOf(fen)});
                return ok("Money", yuan(fen), "OutMonDBCurr", yuan(from.fen), "InMonDBCurr", yuan(into.fen));
            }
            case "ReportLost.aspx": {
                Account a = account(p.get("AccNum"));
                auth(a.owner, p);
                String cur = p.getOrDefault("AccStatus", "");
                if (!cur.equals(a.status) || !(cur.equals("1") || cur.equals("2"))) throw new Fail("账户状态不符");
                a.status = cur.equals("1") ? "2" : "1";
                a.owner.opts.add(new String[]{now(), cur.equals("1") ? "挂失" : "解挂", ""});
                return ok("AccNum", a.accNum, "AccStatus", a.status);
            }
            case "QrCodeEventRecord.aspx": {
                User u = user(tel);
                String type = p.getOrDefault("EventType", "");
                if (type.isEmpty()) throw new Fail("事件类型无效");
                u.events.add(new String[]{now(), type, p.getOrDefault("EventObject", "")});
                return ok();
            }
            case "QueryBill.aspx": {
                JSONArray rows = new JSONArray();
                List<String[]> bills = user(tel).bills;
                for (int i = bills.size() - 1; i >= 0; i--) {
                    String[] b = bills.get(i);
                    rows.put(j("DealTime", b[0], "DealName", b[1], "Money", yuan(Long.parseLong(b[2])),
                            "InOut", b[3], "Category", b[4]));
                }
                return ok("Rows", rows);
            }
            case "QueryDoorAuth.aspx": {
                JSONArray rows = new JSONArray();
                for (String[] d : user(tel).doors) rows.put(j("DoorName", d[0], "EndTime", d[1]));
                return ok("Rows", rows);
            }
            case "GetDoorPwd.aspx": {
                user(tel);
                String end = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
                return ok("DoorPwd", String.format("%06d", rnd.nextInt(1000000)), "EndTime", end);
            }
            case "QueryEvent.aspx": {
                JSONArray rows = new JSONArray();
                List<String[]> ev = user(tel).events;
                for (int i = ev.size() - 1; i >= 0; i--)
                    rows.put(j("EventTime", ev.get(i)[0], "EventType", ev.get(i)[1], "EventObject", ev.get(i)[2]));
                return ok("Rows", rows);
            }
            case "QueryOptRecord.aspx": {
                JSONArray rows = new JSONArray();
                List<String[]> op = user(tel).opts;
                for (int i = op.size() - 1; i >= 0; i--) {
                    String[] o = op.get(i);
                    rows.put(j("OptTime", o[0], "OptName", o[1], "Money", o[2].isEmpty() ? "" : yuan(Long.parseLong(o[2]))));
                }
                return ok("Rows", rows);
            }
            case "Recharge.aspx": {
                User u = user(tel);
                if (u.bankCard == null || u.bankCard.isEmpty()) throw new Fail("未绑定银行卡");
                auth(u, p);
                long fen = money(p);
                Wallet w = firstWallet(u);
                w.fen += fen;
                String now = now();
                u.bills.add(new String[]{now, "银行卡充值", String.valueOf(fen), "1", "充值"});
                u.opts.add(new String[]{now, "充值", String.valueOf(fen)});
                return ok("Money", yuan(fen), "MonDBCur", yuan(w.fen));
            }
            case "ModifyPwd.aspx": {
                User u = user(tel);
                String type = p.getOrDefault("PwdType", ""), old = p.getOrDefault("OldPwd", ""),
                        nw = p.getOrDefault("NewPwd", "");
                if (!type.equals("0") && !type.equals("1")) throw new Fail("密码类型无效");
                if (!old.equals(type.equals("0") ? u.pwd : u.payPwd)) throw new Fail("原密码错误");
                if (nw.isEmpty()) throw new Fail("新密码不能为空");
                if (type.equals("0")) u.pwd = nw; else u.payPwd = nw;
                u.opts.add(new String[]{now(), "修改密码", ""});
                return ok();
            }
            default:
                throw new Fail("未知接口");
        }
    }

    // ---- helpers -------------------------------------------------------------------------
    private User user(String tel) {
        User u = tel == null ? null : users.get(tel);
        if (u == null) throw new Fail("账户不存在");
        return u;
    }

    private Account account(String accNum) {
        Account a = accNum == null ? null : accounts.get(accNum);
        if (a == null) throw new Fail("账户不存在");
        return a;
    }

    private String[] dealer(String num) {
        String[] d = num == null ? null : dealers.get(num);
        if (d == null) throw new Fail("商户不存在");
        return d;
    }

    private static Wallet findWallet(Account a, String num) {
        for (Wallet w : a.wallets) if (w.num.equals(num)) return w;
        return null;
    }

    /** First wallet with that number in one of the user's valid (status 1) accounts. */
    private static Wallet payWallet(User u, String num) {
        for (Account a : u.accounts) {
            if (!"1".equals(a.status)) continue;
            Wallet w = findWallet(a, num);
            if (w != null) return w;
        }
        throw new Fail("钱包不存在");
    }

    private static Wallet firstWallet(User u) {
        if (u.accounts.isEmpty() || u.accounts.get(0).wallets.isEmpty()) throw new Fail("钱包不存在");
        return u.accounts.get(0).wallets.get(0);
    }

    private static boolean usable(Wallet w) { return "1".equals(w.acc.status) && !"1".equals(w.isOpen); }

    private static void checkOut(Wallet w, long fen) {
        if (!"1".equals(w.acc.status)) throw new Fail("账户已挂失");
        if (w.fen < fen) throw new Fail("余额不足");
    }

    private void pay(User u, Wallet w, long fen, String dealerName) {
        checkOut(w, fen);
        w.fen -= fen;
        String now = now();
        u.bills.add(new String[]{now, dealerName, String.valueOf(fen), "0", "消费"});
        u.opts.add(new String[]{now, "扫码付款", String.valueOf(fen)});
    }

    private static void auth(User u, Map<String, String> p) {
        if (!u.payPwd.equals(p.get("AuthCode"))) throw new Fail("交易密码错误");
    }

    private static long money(Map<String, String> p) {
        try {
            long fen = new BigDecimal(p.getOrDefault("Money", "").trim()).movePointRight(2).longValueExact();
            if (fen > 0) return fen;
        } catch (ArithmeticException | NumberFormatException e) {
            // falls through
        }
        throw new Fail("金额无效");
    }

    /** Rows of accounts with their wallets; outIn = only valid accounts / open wallets, minus except. */
    private static JSONArray walletRows(User u, Wallet except, boolean outIn) {
        JSONArray rows = new JSONArray();
        for (Account a : u.accounts) {
            if (outIn && !"1".equals(a.status)) continue;
            JSONArray ws = new JSONArray();
            for (Wallet w : a.wallets) {
                if (w == except || (outIn && "1".equals(w.isOpen))) continue;
                ws.put(j("WalletNum", w.num, "WalletName", w.name, "MonDBCurr", yuan(w.fen), "IsOpen", w.isOpen));
            }
            if (outIn && ws.length() == 0) continue;
            rows.put(j("AccNum", a.accNum, "AccName", a.name, "Wallets", ws));
        }
        return rows;
    }

    private static String yuan(long fen) { return BigDecimal.valueOf(fen, 2).toPlainString(); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static JSONObject ok(Object... kv) {
        JSONObject o = j(kv);
        put(o, "ResultCode", "0");
        put(o, "ResultMsg", "成功");
        return o;
    }

    private static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? "" : v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
