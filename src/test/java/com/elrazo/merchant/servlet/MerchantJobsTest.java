/*
 * Runs the merchant's jobs end to end. Requests and responses are Mockito mocks handed to
 * MerchantServlet and PayResultServlet. The gateway runs as a separate JVM, started from
 * stubs/PayGateway.java and reached over HTTP on localhost:8090. The gateway keeps orders in
 * memory for the life of its process, so all tests share that memory. Each test therefore makes
 * its own orders through redirectToCashier, under distinct IDs. aGatewayThatDoesNotAnswer stops
 * and restarts the process, which empties it, so no test relies on orders that another test made.
 */
package com.elrazo.merchant.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elrazo.http.connector.ConnectorTest;
import com.elrazo.http.connector.send.SendMessage;
import com.elrazo.http.connector.xml.XMLConvertor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The merchant's jobs through MerchantServlet and the real SendMessage, against the gateway stand-in. */
public class MerchantJobsTest {
    /**
     * Every Pay request sends this as notifyUrl. When an order is paid the gateway posts its
     * notification here, and PayGateway.pay catches any failure of that post, so the order counts
     * as paid either way.
     */
    private static final String NOTIFY_URL = "http://localhost:1/notify";
    /**
     * Holds the gateway process; each startGateway call replaces it.
     */
    private static Process gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Launches the gateway source file with the test's own JDK. The working directory must be
        // the project root, because the gateway opens src/main/resources/payConfig.properties by a
        // relative path.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PayGateway.java")
                .redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        // Polls until a connection to port 8090 succeeds: 300 tries 100 ms apart, about 30
        // seconds. The gateway binds the port of connSvr, so that setting must name 8090.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 8090)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the gateway stand-in did not start: see target/gateway.log");
    }

    @AfterClass
    public static void stopGateway() {
        // destroy does not wait for the exit; the test that restarts the gateway calls waitFor
        // itself.
        gateway.destroy();
    }

    static Map<String, String> form(String... namesAndValues) {
        Map<String, String> form = new HashMap<String, String>();
        // Reads names and values in pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    static HttpServletRequest request(final Map<String, String> form) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // thenReturn hands back the same Enumeration object on every call, so only the first
        // caller of getParameterNames sees the names.
        when(request.getParameterNames()).thenReturn(Collections.enumeration(form.keySet()));
        // Each lookup reads form when it is called, so a name that is absent gives null.
        when(request.getParameter(anyString())).thenAnswer(call -> form.get(call.getArgument(0)));
        return request;
    }

    static HttpServletResponse response(final OutputStream out) throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Every byte the servlet writes goes straight into out. isReady is always true and the
        // listener is ignored, so only blocking writes work.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) throws java.io.IOException { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        });
        return response;
    }

    static HttpServletResponse posted(OutputStream out, String... namesAndValues) throws Exception {
        HttpServletResponse response = response(out);
        // Each post uses a new servlet, and init is never called on it.
        new MerchantServlet().doPost(request(form(namesAndValues)), response);
        return response;
    }

    /** Posts the form to MerchantServlet and returns what it wrote back (GBK, as it writes). */
    static String post(String... namesAndValues) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        posted(out, namesAndValues);
        return out.toString("GBK");
    }

    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException when the server answers with an error status;
        // PayGateway.send always answers 200.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The Pay job: the redirect's URL, opened as the user's browser would. */
    static String redirectToCashier(String orderId, String orderAmt) throws Exception {
        HttpServletResponse response = posted(new ByteArrayOutputStream(), "txnCod", "MerchantmerchantPay", "orderId", orderId,
                "orderAmt", orderAmt, "notifyUrl", NOTIFY_URL);
        ArgumentCaptor<String> payUrl = ArgumentCaptor.forClass(String.class);
        // The redirect URL the servlet built, with its signed query, is captured and fetched by
        // GET. The gateway's cashier records a new order as unpaid and leaves an existing one
        // unchanged.
        verify(response).sendRedirect(payUrl.capture());
        return http("GET", payUrl.getValue(), null);
    }

    @Test
    public void payRedirectsToTheCashierWhichRecordsTheOrderUnpaid() throws Exception {
        String cashier = redirectToCashier("J-PAY", "1250");
        // "Pay" comes from the cashier's submit button, and status 0 is the gateway's unpaid
        // state.
        assertTrue(cashier, cashier.contains("J-PAY") && cashier.contains("1250") && cashier.contains("Pay"));
        String query = post("txnCod", "MerchantmerchantTransQuery", "orderId", "J-PAY");
        assertTrue(query, query.contains("retCode=\"0001\"") && query.contains("status=\"0\""));
    }

    @Test
    public void settlementConfirmAndRefundOfPaidOrders() throws Exception {
        redirectToCashier("J-1", "1250");
        redirectToCashier("J-2", "800");
        for (String orderId : new String[] { "J-1", "J-2" }) {
            // This does what the cashier's Pay button does. The URL hard-codes /gateway/pay, which
            // must equal the connSvr path plus MerchantmerchantPayURL. The page says "<orderId>
            // paid" only when the order was still unpaid.
            String paid = http("POST", "http://localhost:8090/gateway/pay", "orderId=" + orderId);
            assertTrue(paid, paid.contains(orderId + " paid"));
        }
        // Paid orders settle under the gateway's current date, so the test asks for today. Only
        // this test pays orders, so the expected count is 2 and the total is 1250 + 800 = 2050.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String summary = post("txnCod", "MerchantmerchantSettleAll", "settleDate", today);
        assertTrue(summary, summary.contains("totalCount=\"2\"") && summary.contains("totalAmt=\"2050\""));
        String detail = post("txnCod", "MerchantmerchantSettleDetail", "settleDate", today);
        assertTrue(detail, detail.contains("orderId=\"J-1\"") && detail.contains("orderId=\"J-2\""));

        // Confirm moves paid (1) to confirmed (2). Refund takes status 1 or 2 to refunded (3) when
        // refundAmt is not more than the amount, so 1251 is refused and 1250 passes. A later
        // confirm on the refunded order gets 0002, since only status 1 can be confirmed.
        assertTrue(post("txnCod", "MerchantmerchantConfirmPay", "orderId", "J-1").contains("status=\"2\""));
        String tooMuch = post("txnCod", "MerchantmerchantRefund", "orderId", "J-1", "refundAmt", "1251");
        assertTrue(tooMuch, tooMuch.contains("retCode=\"0002\"") && tooMuch.contains("amount too large"));
        assertTrue(post("txnCod", "MerchantmerchantRefund", "orderId", "J-1", "refundAmt", "1250").contains("status=\"3\""));
        String query = post("txnCod", "MerchantmerchantTransQuery", "orderId", "J-1");
        assertTrue(query, query.contains("retCode=\"0001\"") && query.contains("status=\"3\""));
        assertTrue(post("txnCod", "MerchantmerchantConfirmPay", "orderId", "J-1").contains("retCode=\"0002\""));
    }

    @Test
    public void anEmptyRequiredFieldOrAnUnknownTxnCodSendsNothingAndAnswers400() throws Exception {
        // The servlet is expected to refuse before sending anything. It must not redirect, and
        // must answer 400 with a message that names the empty field, or names txnCod for an
        // unknown code.
        HttpServletResponse response = posted(new ByteArrayOutputStream(), "txnCod", "MerchantmerchantPay", "orderId", "",
                "orderAmt", "100", "notifyUrl", NOTIFY_URL);
        verify(response, never()).sendRedirect(anyString());
        verify(response).sendError(eq(400), contains("orderId"));
        verify(posted(new ByteArrayOutputStream(), "txnCod", "MerchantmerchantRefund", "orderId", "J-PAY", "refundAmt", ""))
                .sendError(eq(400), contains("refundAmt"));
        verify(posted(new ByteArrayOutputStream(), "txnCod", "MerchantmerchantUnknown", "orderId", "J-PAY"))
                .sendError(eq(400), contains("txnCod"));
    }

    @Test
    public void aGatewayThatDoesNotAnswerIsAnErrorNotAnEmptyReply() throws Exception {
        stopGateway();
        // waitFor makes sure the process has exited and released its port before the posts run, so
        // they cannot reach a gateway that is still running.
        gateway.waitFor();
        try {
            // The servlet is expected to turn the failed call into a 502, and SendMessage.send
            // must throw IOException rather than return a reply.
            verify(posted(new ByteArrayOutputStream(), "txnCod", "MerchantmerchantTransQuery", "orderId", "J-1"))
                    .sendError(eq(502), anyString());
            try {
                SendMessage.send(form("txnCod", "MerchantmerchantTransQuery", "orderId", "J-1"));
                fail("send gave a reply with no gateway");
            } catch (IOException expected) {
            }
        } finally {
            // Restarting in finally keeps a gateway up for later tests even when an assertion
            // fails; the new process starts with no orders.
            startGateway();
        }
    }

    @Test
    public void queriesSentAtOnceEachGetTheirOwnOrder() throws Exception {
        redirectToCashier("J-A", "100");
        redirectToCashier("J-B", "200");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> replies = new ArrayList<Future<String>>();
        for (int i = 0; i < 40; i++) {
            // Sends forty queries on two threads, alternating J-A and J-B, and prefixes each
            // result with the ID it asked for. The first three characters, J-A or J-B, must appear
            // as the orderId in that same reply, so a reply delivered to the wrong caller fails.
            final String orderId = i % 2 == 0 ? "J-A" : "J-B";
            replies.add(pool.submit(() -> orderId + " " + post("txnCod", "MerchantmerchantTransQuery", "orderId", orderId)));
        }
        // shutdown lets the queued tasks finish. get blocks for each one and rethrows a failure
        // inside a task as ExecutionException.
        pool.shutdown();
        for (Future<String> reply : replies) {
            String text = reply.get();
            assertTrue(text, text.contains("orderId=\"" + text.substring(0, 3) + "\""));
        }
    }

    static String page(Map map, boolean detail) throws Exception {
        StringWriter html = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The pages write to getWriter, and the HTML they write collects in html.
        when(response.getWriter()).thenReturn(new PrintWriter(html));
        if (detail) {
            // detail picks the order detail page over the order creation page; both get "/" as
            // their last argument.
            OdrDetail.OutJsp(map, response, "/");
        } else {
            CrtOdrResult.OutJsp(map, response, "/");
        }
        return html.toString();
    }

    @Test
    public void sendGivesAMapThatTheOrderDetailPageRenders() throws Exception {
        // The ID contains < and >. The gateway escapes them in its XML and the parser restores
        // them, so the map holds J-<SEND>, and the page must escape it again as J-&lt;SEND&gt;.
        redirectToCashier("J-<SEND>", "990");
        Map reply = SendMessage.send(form("txnCod", "MerchantmerchantTransQuery", "orderId", "J-<SEND>"));
        assertEquals("J-<SEND>", ((Map) ((List) reply.get("odrArrList")).get(0)).get("orderId"));
        String html = page(reply, true);
        assertTrue(html, html.contains(">J-&lt;SEND&gt;</td>") && html.contains(">990</td>") && html.contains(NOTIFY_URL));
    }

    @Test
    public void orderCreationPageShowsThePayUrlOrTheReason() throws Exception {
        // The parser turns &amp; in payUrl into &, and the page must escape it back. A reply with
        // retCode 0002 must show retMsg in a cell instead.
        String html = page(XMLConvertor.xml2Map("<root retCode=\"0001\" actDat=\"20261217\" hostJournalNo=\"H1\""
                + " merNo=\"M1\" prdOrdNo=\"P-1\" prdName=\"tea\" prdShortName=\"t\" prdUnitPrice=\"50\" buyCount=\"2\""
                + " ordAmt=\"100\" sellRptAmt=\"100\" payMode=\"1\" ordStatus=\"0\" payUrl=\"http://localhost/cashier?a=1&amp;b=2\"/>"), false);
        assertTrue(html, html.contains(">P-1</td>") && html.contains("http://localhost/cashier?a=1&amp;b=2</td>"));
        html = page(XMLConvertor.xml2Map("<root retCode=\"0002\" retMsg=\"unknown order\"/>"), false);
        assertTrue(html, html.contains(">unknown order</td>"));
    }

    /** The gateway's notification, posted as a form: as in a container, its fields are gone once the body is read. */
    static String notify(String message) throws Exception {
        final Map<String, String> fields = new HashMap<String, String>();
        // Splits on & and then at the first = of each pair, without URL decoding; none of the
        // values used here contains either character.
        for (String pair : message.split("&")) {
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        final boolean[] bodyRead = { false };
        final ByteArrayInputStream body = new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Once getInputStream has been called, every getParameter gives null.
        when(request.getParameter(anyString())).thenAnswer(call -> bodyRead[0] ? null : fields.get(call.getArgument(0)));
        when(request.getInputStream()).thenAnswer(call -> {
            bodyRead[0] = true;
            return new ServletInputStream() {
                public int read() { return body.read(); }
                public boolean isFinished() { return body.available() == 0; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener listener) { }
            };
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PayResultServlet().doPost(request, response(out));
        return out.toString("UTF-8");
    }

    @Test
    public void notificationIsAnsweredWithASignedReplyForThatOrder() throws Exception {
        String md5Key = ConnectorTest.config().getProperty("md5Key");
        // The notice has the same fields, in the same order, as PayGateway.pay sends, signed as
        // the MD5 of the text followed by md5Key.
        String notice = "versionId=3&merchantId=MerId000001&orderId=N-1&settleDate=20261217&completeDate=20261217120000"
                + "&status=1&notifyTyp=0&payOrdNo=HK1&orderAmt=1250&notifyUrl=" + NOTIFY_URL + "&signType=MD5";
        String text = "<root><merchantRes versionId=\"3\" merchantId=\"MerId000001\" orderId=\"N-1\" status=\"%s\" cause=\"%s\" signType=\"MD5\"";
        String accepted = String.format(text, "1", "");
        // A correct signature must give merchantRes with status 1 and an empty cause. The reply is
        // signed the same way, over all the text before its signature attribute.
        assertEquals(accepted + " signature=\"" + ConnectorTest.md5Hex(accepted + md5Key) + "\"/></root>",
                notify(notice + "&signature=" + ConnectorTest.md5Hex(notice + md5Key)));
        String refused = String.format(text, "0", "验签失败");
        // A signature made without md5Key must be refused with status 0 and the cause text shown.
        // That refusal must still come as a signed reply.
        assertEquals(refused + " signature=\"" + ConnectorTest.md5Hex(refused + md5Key) + "\"/></root>",
                notify(notice + "&signature=" + ConnectorTest.md5Hex(notice)));
    }
}
