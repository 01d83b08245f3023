/*
 * Tests the connector pieces directly. They check the exact request text and MD5 signature that
 * SendMessage.encrypt builds, and that encrypt refuses empty fields and unknown codes. They also
 * check XMLConvertor's attribute maps, and CAUtil's SHA1withRSA signing and verifying with a test
 * PKCS#12 file. md5Hex and config are public static so MerchantJobsTest can compute the same
 * signatures with the same md5Key.
 */
package com.elrazo.http.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrazo.http.connector.parity.CAUtil;
import com.elrazo.http.connector.send.SendMessage;
import com.elrazo.http.connector.xml.XMLConvertor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ConnectorTest {

    /**
     * BigInteger(1, ...) reads the digest as a positive number, and %032x pads it with leading
     * zeros. A digest that starts with 0x00 therefore still gives 32 characters, as MerchantMD5
     * does.
     */
    public static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static Properties config() throws Exception {
        Properties config = new Properties();
        // The file is read from the classpath; if it is absent the stream is null and load throws
        // NullPointerException.
        try (InputStream in = ConnectorTest.class.getClassLoader().getResourceAsStream("payConfig.properties")) {
            config.load(in);
        }
        return config;
    }

    @Test
    public void encryptSendsOnlyTheRequiredFieldsInOrderSignedWithMd5() throws Exception {
        Properties config = config();
        Map<String, String> form = new HashMap<String, String>();
        form.put("txnCod", "MerchantmerchantRefund");
        form.put("refundAmt", "300");
        form.put("orderId", "T-1");
        form.put("extra", "not sent");
        // versionId and merchantId from the config come first, then the Refund fields in
        // CheckInput's order, orderId before refundAmt, then signType. The "extra" entry is
        // absent. The signature is the MD5 of that text followed directly by md5Key, appended
        // last.
        String text = "versionId=" + config.getProperty("versionId") + "&merchantId=" + config.getProperty("merchantId")
                + "&orderId=T-1&refundAmt=300&signType=MD5";
        assertEquals(text + "&signature=" + md5Hex(text + config.getProperty("md5Key")), SendMessage.encrypt(form));
    }

    @Test
    public void checkInputNamesTheEmptyFieldAndRefusesAnUnknownTxnCod() {
        Map<String, String> form = new HashMap<String, String>();
        form.put("txnCod", "MerchantmerchantPay");
        form.put("orderId", "T-2");
        form.put("orderAmt", "");
        form.put("notifyUrl", "http://localhost/notify");
        // An empty orderAmt must be refused, and the message must name that field.
        assertRefused(form, "orderAmt");
        form.put("txnCod", "MerchantmerchantUnknown");
        // orderAmt is still empty here, so the message must name txnCod: the code check comes
        // before the field check.
        assertRefused(form, "txnCod");
    }

    private static void assertRefused(Map<String, String> form, String named) {
        try {
            SendMessage.encrypt(form);
            // fail throws AssertionError, which is not an Exception, so the catch below does not
            // swallow it.
            fail("no exception for " + named);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(named));
        }
    }

    @Test
    public void xml2MapGivesRootAttributesAndChildListsOfAttributeMaps() throws Exception {
        // The two odrArr children must stay in document order, so index 1 holds B's attributes.
        Map map = XMLConvertor.xml2Map("<root retCode=\"0001\" retMsg=\"ok\"><odrArr orderId=\"A\" amount=\"5\"/><odrArr orderId=\"B\" amount=\"7\"/></root>");
        assertEquals("0001", map.get("retCode"));
        List orders = (List) map.get("odrArrList");
        assertEquals(2, orders.size());
        assertEquals("B", ((Map) orders.get(1)).get("orderId"));
        assertEquals("7", ((Map) orders.get(1)).get("amount"));
    }

    @Test
    public void caSignatureVerifiesWithTheKeysCertificate() throws Exception {
        String keyFile = "src/test/resources/merchant-test.p12";
        CAUtil.loadPrivPFX(keyFile, "test123");
        byte[] text = "versionId=3&orderId=T-3&signType=CFCA".getBytes(StandardCharsets.UTF_8);
        // sign returns the Base64 text as bytes, so it is decoded to the raw signature before the
        // JDK verifier sees it.
        byte[] signature = Base64.getDecoder().decode(CAUtil.sign(text));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            store.load(in, "test123".toCharArray());
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        // The check passes only if the key entry that loadPrivPFX found is the one under the alias
        // "merchant".
        verifier.initVerify(store.getCertificate("merchant"));
        verifier.update(text);
        assertTrue(verifier.verify(signature));
        // Base64 output is ASCII, so new String of the bytes gives the same text whatever the
        // default charset.
        assertTrue(CAUtil.verify(text, new String(CAUtil.sign(text))));
        // A signature over the text with T-3 must fail for the same text with T-4.
        assertTrue(!CAUtil.verify("versionId=3&orderId=T-4&signType=CFCA".getBytes(StandardCharsets.UTF_8), new String(CAUtil.sign(text))));
    }
}
