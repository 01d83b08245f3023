/*
 * Checks a request map against the fields its txnCod requires and turns those fields into a
 * query-string fragment. REQUIRED maps each known code to its field names, in order. CheckInput
 * throws on an unknown code or an empty field. Otherwise it returns only the listed fields and
 * drops every other entry of the map. Values are appended as they are, without URL encoding.
 */
package com.elrazo.http.connector.send;

import java.util.HashMap;
import java.util.Map;

public class CheckInput
{
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();
	static {
		REQUIRED.put("MerchantmerchantPay", new String[] { "orderId", "orderAmt", "notifyUrl" });
		REQUIRED.put("MerchantmerchantTransQuery", new String[] { "orderId" });
		REQUIRED.put("MerchantmerchantSettleAll", new String[] { "settleDate" });
		REQUIRED.put("MerchantmerchantSettleDetail", new String[] { "settleDate" });
		REQUIRED.put("MerchantmerchantRefund", new String[] { "orderId", "refundAmt" });
		REQUIRED.put("MerchantmerchantConfirmPay", new String[] { "orderId" });
	}

	/** returns a Map whose "xml" is "&name=value" for each required field of the txnCod, in order */
	public static Map CheckInput(Map m) throws Exception {
		// A map with no txnCod also ends up here, because HashMap.get(null) finds no entry.
		String[] names = REQUIRED.get(m.get("txnCod"));
		if (names == null) {
			throw new Exception("交易码txnCod不存在: " + m.get("txnCod"));
		}
		StringBuilder xml = new StringBuilder();
		for (String name : names) {
			Object value = m.get(name);
			// Only a null or zero-length value is refused; a value of a single space passes.
			if (value == null || value.toString().equals("")) {
				throw new Exception("必填字段" + name + "为空");
			}
			// For example, Refund with orderId T-1 and refundAmt 300 gives
			// "&orderId=T-1&refundAmt=300", in REQUIRED's order whatever order the map holds.
			xml.append('&').append(name).append('=').append(value);
		}
		Map result = new HashMap();
		result.put("xml", xml.toString());
		return result;
	}
}
