/*
 * PayGateway: a plain stand-in for the payment gateway, which is outside code; not the gateway itself.
 * Run it from the project root as `java stubs/PayGateway.java`. It reads
 * src/main/resources/payConfig.properties (port and paths from connSvr and the <txnCod>URL keys, md5Key,
 * keyFile and password), listens on localhost, checks each message's signature and keeps orders in memory.
 * Order status: 0 unpaid, 1 paid, 2 confirmed, 3 refunded.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PayGateway {
    private static final String[] STATUS_DES = { "unpaid", "paid", "confirmed", "refunded" };
    private static final Properties config = new Properties();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static PrivateKey privateKey;
    private static Certificate certificate;
    private static String payPath;
    private static int payCount;

    static class Order {
        int seqId;
        String orderId, versionId, merchantId, notifyUrl, signType, orderDate;
        String completeDate = "", settleDate = "", hkrtOrderId = "";
        long amount;
        int status;
    }

    interface Transaction {
        String answer(Map<String, String> fields) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("src/main/resources/payConfig.properties")) {
            config.load(in);
        }
        String keyFile = config.getProperty("keyFile", "");
        if (!keyFile.isEmpty()) {
            char[] password = config.getProperty("password", "").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                store.load(in, password);
            }
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) store.getKey(alias, password);
                    certificate = store.getCertificate(alias);
                }
            }
        }
        URL base = new URL(config.getProperty("connSvr"));
        String prefix = base.getPath();
        payPath = prefix + config.getProperty("MerchantmerchantPayURL");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", base.getPort()), 0);
        server.createContext(payPath, PayGateway::cashier);
        server.createContext(prefix + config.getProperty("MerchantmerchantTransQueryURL"), ex -> handle(ex, PayGateway::query));
        server.createContext(prefix + config.getProperty("MerchantmerchantSettleAllURL"), ex -> handle(ex, PayGateway::settleAll));
        server.createContext(prefix + config.getProperty("MerchantmerchantSettleDetailURL"), ex -> handle(ex, PayGateway::settleDetail));
        server.createContext(prefix + config.getProperty("MerchantmerchantRefundURL"), ex -> handle(ex, PayGateway::refund));
        server.createContext(prefix + config.getProperty("MerchantmerchantConfirmPayURL"), ex -> handle(ex, PayGateway::confirmPay));
        server.start();
        System.out.println("PayGateway stand-in listening on " + base);
    }

    /** A signed message "a=1&b=2&signType=..&signature=.." as its fields, or null when the signature is bad. */
    private static Map<String, String> checked(String message) throws Exception {
        int at = message.indexOf("&signature=");
        if (at < 0) {
            return null;
        }
        String text = message.substring(0, at);
        String signature = message.substring(at + "&signature=".length());
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String signType = fields.getOrDefault("signType", "");
        if (signType.equals("MD5")) {
            return sign(text, signType).equals(signature) ? fields : null;
        }
        if ((signType.equals("CFCA") || signType.equals("ZJCA")) && certificate != null) {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(certificate);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature)) ? fields : null;
        }
        return null;
    }

    private static String sign(String text, String signType) throws Exception {
        if (signType.equals("MD5")) {
            return md5(text + config.getProperty("md5Key"));
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(privateKey);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A transaction POSTed by SendMessage: the reply is one line of XML. */
    private static void handle(HttpExchange ex, Transaction transaction) {
        String reply;
        try {
            String message = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("received: " + message);
            Map<String, String> fields = checked(message);
            reply = fields == null ? reply("0002", "bad signature", "", List.of()) : transaction.answer(fields);
        } catch (Exception e) {
            reply = reply("0002", e.toString(), "", List.of());
        }
        System.out.println("reply: " + reply);
        send(ex, "text/xml; charset=UTF-8", reply + "\n");
    }

    private static String query(Map<String, String> fields) {
        Order order = orders.get(fields.get("orderId"));
        return order == null ? reply("0002", "unknown order", "", List.of()) : reply("0001", "ok", "", List.of(order));
    }

    private static List<Order> settled(String settleDate) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.status >= 1 && order.settleDate.equals(settleDate)) {
                list.add(order);
            }
        }
        return list;
    }

    private static String settleAll(Map<String, String> fields) {
        String settleDate = fields.get("settleDate");
        List<Order> list = settled(settleDate);
        long total = 0;
        for (Order order : list) {
            total += order.amount;
        }
        return reply("0001", "ok", " settleDate=\"" + esc(settleDate) + "\" totalCount=\"" + list.size()
                + "\" totalAmt=\"" + total + "\"", List.of());
    }

    private static String settleDetail(Map<String, String> fields) {
        return reply("0001", "ok", "", settled(fields.get("settleDate")));
    }

    private static String confirmPay(Map<String, String> fields) {
        Order order = orders.get(fields.get("orderId"));
        if (order == null || order.status != 1) {
            return refused(order);
        }
        order.status = 2;
        return reply("0001", "confirmed", "", List.of(order));
    }

    private static String refund(Map<String, String> fields) {
        Order order = orders.get(fields.get("orderId"));
        if (order == null || (order.status != 1 && order.status != 2)) {
            return refused(order);
        }
        if (Long.parseLong(fields.get("refundAmt")) > order.amount) {
            return reply("0002", "amount too large: refundAmt exceeds " + order.amount, "", List.of());
        }
        order.status = 3;
        return reply("0001", "refunded", "", List.of(order));
    }

    private static String refused(Order order) {
        return reply("0002", order == null ? "unknown order" : "wrong state: " + STATUS_DES[order.status], "", List.of());
    }

    private static String reply(String retCode, String retMsg, String rootAttributes, List<Order> list) {
        StringBuilder xml = new StringBuilder("<root retCode=\"" + retCode + "\" retMsg=\"" + esc(retMsg) + "\"" + rootAttributes + ">");
        for (Order o : list) {
            xml.append("<odrArr seqId=\"").append(o.seqId).append("\" orderId=\"").append(esc(o.orderId))
                    .append("\" amount=\"").append(o.amount).append("\" orderDate=\"").append(o.orderDate)
                    .append("\" completeDate=\"").append(o.completeDate).append("\" status=\"").append(o.status)
                    .append("\" statusDes=\"").append(STATUS_DES[o.status]).append("\" settleDate=\"").append(o.settleDate)
                    .append("\" hkrtOrderId=\"").append(o.hkrtOrderId).append("\" sellRptAmt=\"").append(o.amount)
                    .append("\" sellRptAcNo=\"\" buyMobNo=\"\" payMode=\"\" notifyUrl=\"").append(esc(o.notifyUrl)).append("\"/>");
        }
        return xml.append("</root>").toString();
    }

    /** The cashier: a GET records the order unpaid and shows the Pay button; the button's POST pays it. */
    private static void cashier(HttpExchange ex) {
        String page;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                page = pay(URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.UTF_8));
            } else {
                String query = ex.getRequestURI().getRawQuery();
                Map<String, String> fields = checked(URLDecoder.decode(query == null ? "" : query, StandardCharsets.UTF_8));
                if (fields == null) {
                    page = "<p>Refused: bad signature</p>";
                } else {
                    Order order = orders.get(fields.get("orderId"));
                    if (order == null) {
                        order = new Order();
                        order.seqId = orders.size() + 1;
                        order.orderId = fields.get("orderId");
                        order.amount = Long.parseLong(fields.get("orderAmt"));
                        order.versionId = fields.get("versionId");
                        order.merchantId = fields.get("merchantId");
                        order.notifyUrl = fields.get("notifyUrl");
                        order.signType = fields.get("signType");
                        order.orderDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        orders.put(order.orderId, order);
                    }
                    page = "<p>Order " + esc(order.orderId) + ", amount " + order.amount + " fen, " + STATUS_DES[order.status]
                            + "</p><form method=\"post\" action=\"" + payPath + "\"><input type=\"hidden\" name=\"orderId\" value=\""
                            + esc(order.orderId) + "\"><input type=\"submit\" value=\"Pay\"></form>";
                }
            }
        } catch (Exception e) {
            page = "<p>Refused: " + esc(e.toString()) + "</p>";
        }
        send(ex, "text/html; charset=UTF-8", "<html><head><title>Cashier</title></head><body>" + page + "</body></html>");
    }

    /** Marks the order paid and sends the payment result notification to its notifyUrl. */
    private static String pay(String orderId) throws Exception {
        Order order = orders.get(orderId);
        if (order == null || order.status != 0) {
            return "<p>Refused: " + (order == null ? "unknown order" : "wrong state: " + STATUS_DES[order.status]) + "</p>";
        }
        Date now = new Date();
        order.status = 1;
        order.settleDate = new SimpleDateFormat("yyyyMMdd").format(now);
        order.completeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        order.hkrtOrderId = String.format("HK%s%04d", order.settleDate, ++payCount);
        String[][] notice = { { "versionId", order.versionId }, { "merchantId", order.merchantId }, { "orderId", order.orderId },
                { "settleDate", order.settleDate }, { "completeDate", order.completeDate }, { "status", "1" },
                { "notifyTyp", "0" }, { "payOrdNo", order.hkrtOrderId }, { "orderAmt", String.valueOf(order.amount) },
                { "notifyUrl", order.notifyUrl }, { "signType", order.signType } };
        StringBuilder text = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (String[] field : notice) {
            text.append(text.length() == 0 ? "" : "&").append(field[0]).append('=').append(field[1]);
            query.append(query.length() == 0 ? "" : "&").append(field[0]).append('=').append(URLEncoder.encode(field[1], StandardCharsets.UTF_8));
        }
        query.append("&signature=").append(URLEncoder.encode(sign(text.toString(), order.signType), StandardCharsets.UTF_8));
        String result;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(order.notifyUrl + "?" + query).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.getOutputStream().close();
            result = "merchant's reply: " + new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            result = "notification failed: " + e;
        }
        System.out.println("order " + order.orderId + " paid; " + result);
        return "<p>Order " + esc(order.orderId) + " paid, payOrdNo " + order.hkrtOrderId + "</p><p>" + esc(result) + "</p>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, String contentType, String body) {
        try (OutputStream os = ex.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(200, bytes.length);
            os.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
