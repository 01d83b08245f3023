/*
 * Builds signed merchant request strings and sends them over HTTP, using settings read once from
 * payConfig.properties on the classpath when the class loads. encrypt wraps the checked fields
 * from CheckInput with version, merchant id and sign type, then appends a signature made either
 * from md5Key or through CAUtil. send and senda post that string to a per-transaction URL and
 * return the reply parsed into a Map or as raw text, while reqPay only builds a URL that carries
 * it. All state is static and shared by every caller.
 */
package com.elrazo.http.connector.send;

import com.elrazo.http.connector.parity.CAUtil;
import com.elrazo.http.connector.parity.MerchantMD5;
import com.elrazo.http.connector.xml.XMLConvertor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

public class SendMessage
{
	private static String url;

	private static String merchantId;
	private static String versionId;
	private static String charset;
	private static String signType;
	private static String md5Key;
	/**
	 * Kept after loading because each request looks up "<txnCod>URL" here at call time, not only
	 * the fields copied out below.
	 */
	private static Properties properties = new Properties();
	static {
		// Any exception in this block is only printed, so the class still loads with whichever
		// fields were set before the failure.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			InputStream config = classLoader.getResourceAsStream("payConfig.properties");
			properties.load(config);
			config.close();
			 url=properties.getProperty("connSvr");
			 merchantId=properties.getProperty("merchantId");
			 versionId=properties.getProperty("versionId");
			 charset=properties.getProperty("charset");
			 signType=properties.getProperty("signType");
			 md5Key=properties.getProperty("md5Key");
			 // The private key is loaded only when keyFile is non-empty; CFCA or ZJCA signing in
			 // encrypt depends on this load.
			 if(!properties.getProperty("keyFile").equals("")){
				 CAUtil.loadPrivPFX(properties.getProperty("keyFile"),properties.getProperty("password"));
			 }
		}
		catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		catch (IOException e) {

			e.printStackTrace();
		}  catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	public static Map send(Map m) throws Exception {
		String sendMsg = encrypt(m);		
		String txnUrl = url + properties.getProperty( (String)m.get("txnCod") + "URL" );
		return sendHttp(txnUrl, sendMsg, (String)m.get("txnCod"), signType);
	}
	/**
	 * Same request path as send, but the caller gets the reply's first line as unparsed text.
	 */
	public static String senda(Map m) throws Exception {
		String sendMsg = encrypt(m);		
		String txnUrl = url + properties.getProperty( (String)m.get("txnCod") + "URL" );
		return sendHttpa(txnUrl, sendMsg, (String)m.get("txnCod"), signType);
	}

	/**
	 * Makes no network call: the signed string is URL-encoded as UTF-8 and joined to the endpoint
	 * after '?'.
	 */
	public static String reqPay(Map m) throws Exception {
		String sendMsg = encrypt(m);
		String txnUrl = url + properties.getProperty( (String)m.get("txnCod") + "URL" );
		System.out.println(txnUrl+"---------"+sendMsg);
		return txnUrl+"?"+ URLEncoder.encode(sendMsg, "utf-8");
	}
	
	private static String sendHttpa(String url, String message, String txnCod, String signType) throws Exception {
		Map rtnMap = null;
		HttpURLConnection conn = null;
		try {
			URL urlObj = new URL(url);
			System.out.println("\u51c6\u5907\u8fde\u63a5URL==>[" + url + "]");
			conn = (HttpURLConnection)urlObj.openConnection();
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}

		// Only the connect phase is limited to 10 seconds; no read timeout is set.
		conn.setConnectTimeout(10000);

		// The configured charset only goes into this header; the body below is always encoded as
		// UTF-8.
		conn.setRequestProperty("Encoding", charset);

		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		conn.setRequestMethod("POST");

		conn.setDoInput(true);

		conn.setDoOutput(true);

		conn.setUseCaches(false);

		OutputStream os = null;
		String receiveMsg = "";
		try {
			os = conn.getOutputStream();

			byte[] data = message.getBytes("utf-8");

			os.write(data);

			os.flush();
			System.out.println("\u5411\u8bf7\u6c42URL\u53d1\u9001\u6570\u636e[" + new String(data, "utf-8") + "]\u5b8c\u6210");
			// Asking for the status sends the request and waits; any code other than 200 becomes
			// an IOException carrying the code and message.
			int retCod = conn.getResponseCode();

			if (retCod != HttpURLConnection.HTTP_OK)
			{
				String errmsg = conn.getResponseMessage();
				throw new IOException("HTTP\u8fd4\u56de\u5931\u8d25:" + retCod + errmsg);
			}

			System.out.println("\u63a5\u6536\u670d\u52a1\u5668\u7aef\u6210\u529f[200]\u54cd\u5e94");
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

			// Only the first line of the body is read, so a reply spread over several lines is cut
			// short.
			receiveMsg = br.readLine();
			System.out.println("\u8fd4\u56de\uff1a" + receiveMsg);
			rtnMap = XMLConvertor.xml2Map(receiveMsg);
		}
		catch (MalformedURLException e) {
			
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			
			e.printStackTrace();
			throw e;
		}
		catch (Exception e) {
			
			e.printStackTrace();
			throw e;
		}
		finally {
			if (os != null)
				os.close();

		}
		return receiveMsg;
	}
	
	/**
	 * Returns the single-line reply converted by XMLConvertor.xml2Map; each exception is printed
	 * and rethrown unchanged, and the output stream is closed in finally.
	 */
	private static Map sendHttp(String url, String message, String txnCod, String signType) throws Exception {
		Map rtnMap = null;
		HttpURLConnection conn = null;
		try {
			URL urlObj = new URL(url);
			System.out.println("\u51c6\u5907\u8fde\u63a5URL==>[" + url + "]");
			conn = (HttpURLConnection)urlObj.openConnection();
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}

		conn.setConnectTimeout(10000);

		conn.setRequestProperty("Encoding", charset);

		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		conn.setRequestMethod("POST");

		conn.setDoInput(true);

		conn.setDoOutput(true);

		conn.setUseCaches(false);

		OutputStream os = null;
		try {
			os = conn.getOutputStream();

			byte[] data = message.getBytes("utf-8");

			os.write(data);

			os.flush();
			System.out.println("\u5411\u8bf7\u6c42URL\u53d1\u9001\u6570\u636e[" + new String(data, "utf-8") + "]\u5b8c\u6210");
			int retCod = conn.getResponseCode();

			if (retCod != HttpURLConnection.HTTP_OK)
			{
				String errmsg = conn.getResponseMessage();
				throw new IOException("HTTP\u8fd4\u56de\u5931\u8d25:" + retCod + errmsg);
			}

			System.out.println("\u63a5\u6536\u670d\u52a1\u5668\u7aef\u6210\u529f[200]\u54cd\u5e94");
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

			String receiveMsg = br.readLine();
			System.out.println("\u8fd4\u56de\uff1a" + receiveMsg);
			rtnMap = XMLConvertor.xml2Map(receiveMsg);
		}
		catch (MalformedURLException e) {
			
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			
			e.printStackTrace();
			throw e;
		}
		catch (Exception e) {
			
			e.printStackTrace();
			throw e;
		}
		finally {
			if (os != null)
				os.close();

		}
		return rtnMap;
	}
	
	public static String encrypt(Map m) throws Exception {
		String signature;
		Map chkMap=CheckInput.CheckInput(m);
		String xml=(String)chkMap.get("xml");
		// The fields from CheckInput are inserted with no separator, so any '&' before their first
		// field has to be in that string already.
		xml = "versionId=" + versionId + "&merchantId=" + merchantId +xml+ "&signType=" + signType;
		System.out.println("signType:" + signType);

		// The MD5 input is the full parameter string with md5Key appended directly; the key itself
		// is never added to the sent text.
		if (signType.equals("MD5")) {
			System.out.println("MD5\u539f\u6570\u636e:" + xml);
			signature = MerchantMD5.MD5(xml + md5Key);
		}
		else if ((signType.equals("CFCA")) || (signType.equals("ZJCA")))
		{
			try {
				// Any signing failure is replaced by a new Exception with a fixed message, so the
				// original cause is not passed on.
				signature = new String(CAUtil.sign(xml.getBytes("UTF-8")));
			}
			catch (Exception e) {
				throw new Exception("\u7b7e\u540d\u5931\u8d25");
			}
		}
		else
		{
			// Any other signType value is rejected, including "md5" in a different case.
			throw new Exception("\u7b7e\u540d\u65b9\u5f0f\u6709\u8bef");
		}
		// The signature goes last and is not URL-encoded here, e.g.
		// "versionId=1&merchantId=M&a=b&signType=MD5&signature=...".
		xml = xml + "&signature=" + signature;
		return xml;
	}
}
