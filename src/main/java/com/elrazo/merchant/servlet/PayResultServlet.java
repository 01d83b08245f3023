/*
 * Receives payment-result notifications, checks their signature and answers with a signed XML
 * acknowledgement. A static block loads payConfig.properties when the class is loaded and, if
 * keyFile is non-empty, loads the private key through CAUtil. The md5Key property is read from
 * those same shared Properties on every request. doGet delegates to doPost, which rebuilds the
 * signed text from the request parameters and verifies it by MD5 or through CAUtil. It then writes
 * status 1 or 0 back in the reply.
 */
package com.elrazo.merchant.servlet;

import com.elrazo.http.connector.parity.CAUtil;
import com.elrazo.http.connector.parity.MerchantMD5;
import com.elrazo.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <p>Title: PayResultServlet.java </p> <p>Description:接收支付结果通知并返回应答</p> 
 */

@SuppressWarnings("serial")
public class PayResultServlet extends HttpServlet {
	/**
	 * Filled once by the static block and then only read by requests.
	 */
	private static Properties properties = new Properties();

	private static String charset = null;
	static {
		ClassLoader classloader = Thread.currentThread()
				.getContextClassLoader();
		// If the resource is missing, getResourceAsStream returns null and load throws. If the
		// keyFile property is absent, equals throws. Both failures are only printed, and the
		// servlet runs with whatever was loaded before the failure.
		try {

			InputStream in = classloader
					.getResourceAsStream("payConfig.properties");
			properties.load(in);
			in.close();

			charset = properties.getProperty("charset");
System.out.println("--->>"+ properties.getProperty("keyFile"));
			// An empty keyFile skips loading the private key used by CAUtil.
			if(!properties.getProperty("keyFile").equals(""))
			  CAUtil.loadPrivPFX(properties.getProperty("keyFile"),
				properties.getProperty("password"));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET and POST notifications are handled identically.
		this.doPost(req, resp);
	}

	/**
	 * 处理返回
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		try {
			// Absent parameters come back null and appear as the text "null" in the strings built
			// below.
			String versionId = request.getParameter("versionId");
			String merchantId = request.getParameter("merchantId");
			String orderId = request.getParameter("orderId");
			
			
			String settleDate= request.getParameter("settleDate");
			String completeDate=request.getParameter("completeDate");
			String status=request.getParameter("status");
			String notifyTyp= request.getParameter("notifyTyp");
			String payOrdNo=request.getParameter("payOrdNo"); 
			String orderAmt=request.getParameter("orderAmt"); 			
			String notifyUrl=request.getParameter("notifyUrl"); 
			
			
			String signType=request.getParameter("signType");
			String signature=request.getParameter("signature");
			// 参数读完后再读报文体, 否则表单提交的参数取不到
			InputStream is = request.getInputStream();
			byte[] bxml = IOUtils.readBytesFromStream(is);
			System.out.println("In:" + new String(bxml, "UTF-8"));
			
			
			// 验证通知的签名: 原文为通知各字段(至signType), 签名方式同SendMessage
			String text = "versionId=" + versionId + "&merchantId=" + merchantId + "&orderId=" + orderId + "&settleDate=" + settleDate + "&completeDate=" + completeDate + "&status=" + status + "&notifyTyp=" + notifyTyp + "&payOrdNo=" + payOrdNo + "&orderAmt=" + orderAmt + "&notifyUrl=" + notifyUrl + "&signType=" + signType;
			// The fields are joined in a fixed order ending with signType; for example, a missing
			// orderId gives "...&orderId=null&...". For MD5, md5Key is appended directly to the
			// text and the hash is compared exactly with signature. A null signType throws here,
			// and the request is answered with a 500.
			boolean verified = signType.equals("MD5") ? MerchantMD5.MD5(text + properties.getProperty("md5Key")).equals(signature) : CAUtil.verify(text.getBytes("UTF-8"), signature);
			// The incoming status parameter is reused to hold the verification result.
			status = verified ? "1" : "0";
			String cause = verified ? "" : "验签失败";
			System.out.println("merchantId:" + merchantId);

			// 由收到的通知组成的应答报文, 签名方式同SendMessage
			String sendMsg = "<root><merchantRes versionId=\"" + versionId + "\" merchantId=\"" + merchantId + "\" orderId=\"" + orderId + "\" status=\"" + status + "\" cause=\"" + cause + "\" signType=\"" + signType + "\"";
			// The signature covers the XML only up to the signType attribute. The signature
			// attribute and the closing tags are appended after it is computed.
			String signatureR = signType.equals("MD5") ? MerchantMD5.MD5(sendMsg + properties.getProperty("md5Key")) : new String(CAUtil.sign(sendMsg.getBytes("UTF-8")));
			
	        sendMsg+=" signature=\"" + signatureR +"\"";
			sendMsg += "/></root>";
			System.out.println(sendMsg);
			OutputStream os = response.getOutputStream();
			os.write(sendMsg.getBytes("UTF-8"));
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure is reported as HTTP 500 with the exception message.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
	}
}
