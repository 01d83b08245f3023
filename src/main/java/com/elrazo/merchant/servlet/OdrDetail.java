/*
 * Renders an order-detail HTML page straight into the servlet response from a result map, choosing
 * the body by the map's retCode. With "0001" it writes a block of fourteen labelled rows for each
 * entry of the odrArrList list. With "0002" it shows retMsg, any other code shows retMsg after a
 * fixed unknown-error text, and a null map gives a fixed system-error text. Every map value that
 * ends up in the markup first goes through CrtOdrResult.escapeHtml. Exceptions raised while
 * rendering are caught and turned into an error block carrying their message, so only a failure to
 * get the writer reaches the caller.
 */
package com.elrazo.merchant.servlet;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class OdrDetail {
	
	/**
	 * basePath is joined directly to "style/config.css" and "page/index.jsp", so it has to end
	 * with a slash for those links to resolve. The method returns true whenever it returns
	 * normally.
	 */
	public static boolean OutJsp(Map resultMap,HttpServletResponse response,String basePath) throws Exception {		
		
		// The writer is obtained outside the try, so a failure here goes to the caller instead of
		// producing the error page.
		PrintWriter out=response.getWriter();
		
		try{
			if(resultMap!=null)
			{
				// The doctype, head and body opening are written only for a non-null map; the null
				// branch below starts directly with the table markup.
				out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
				out.println("<HTML>");
				out.println("  <HEAD><TITLE>订单详情</TITLE><link rel=\"stylesheet\" type=\"text/css\" href=\""+basePath+"style/config.css\"></HEAD>");
				out.println("  <BODY>");
				
				// A missing retCode makes toString throw NullPointerException, which the catch
				// below renders as an error block after this head.
				String retCode = resultMap.get("retCode").toString();
				
				// Writes the code to standard output.
				System.out.println(retCode);
				
				if(retCode.equals("0001"))
				{
				
				   // Opens the nested layout tables and the form that the closing string after the
				   // loop ends; the opening and closing strings must stay paired.
				   out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
				   out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
				   out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
				   out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
				   out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
					
					// A null list makes size() throw and falls into the catch. An empty list
					// yields only the outer tables and the return button.
					List odrArrList = (List)resultMap.get("odrArrList");
					
					for(int i=0;i<odrArrList.size();i++)
					{  
						//订单响应
						
						Map odrArrMap=(Map) odrArrList.get(i); 	
						
						// Each field is fetched by key and turned into a string, so any absent key
						// throws. The page then falls into the catch block, and the rows already
						// written for earlier orders stay on the page.
						String seqId = CrtOdrResult.escapeHtml(odrArrMap.get("seqId").toString());
						String orderId = CrtOdrResult.escapeHtml(odrArrMap.get("orderId").toString());      
						String amount = CrtOdrResult.escapeHtml(odrArrMap.get("amount").toString());      
						String orderDate = CrtOdrResult.escapeHtml(odrArrMap.get("orderDate").toString());    
						String completeDate = CrtOdrResult.escapeHtml(odrArrMap.get("completeDate").toString());
						String status = CrtOdrResult.escapeHtml(odrArrMap.get("status").toString());
						String statusDes = CrtOdrResult.escapeHtml(odrArrMap.get("statusDes").toString());
						String settleDate = CrtOdrResult.escapeHtml(odrArrMap.get("settleDate").toString());   
						String hkrtOrderId = CrtOdrResult.escapeHtml(odrArrMap.get("hkrtOrderId").toString());  
						String sellRptAmt = CrtOdrResult.escapeHtml(odrArrMap.get("sellRptAmt").toString());  
						String sellRptAcNo = CrtOdrResult.escapeHtml(odrArrMap.get("sellRptAcNo").toString());
						String buyMobNo = CrtOdrResult.escapeHtml(odrArrMap.get("buyMobNo").toString());
						String payMode = CrtOdrResult.escapeHtml(odrArrMap.get("payMode").toString());
						String notifyUrl = CrtOdrResult.escapeHtml(odrArrMap.get("notifyUrl").toString());
						
						
						// Each field becomes one row: a fixed Chinese label cell 85px wide
						// followed by its value cell. With fourteen fields, a list of two orders
						// yields 28 rows.
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("订单");          
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+seqId+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("商品订单号:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+orderId+"</td></tr>");
						
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("订单金额:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+amount+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("订单日期:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+orderDate+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("此交易完成时间:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+completeDate+"</td></tr>");
				        out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
				        out.print("交易订单状态标识:");
				        out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+status+"</td></tr>");
				        out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("交易订单状态描述:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+statusDes+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("对账日期:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+settleDate+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("示例支付平台订单号:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+hkrtOrderId+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
				        out.print("卖家收款金额:");
				        out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+sellRptAmt+"</td></tr>");
					    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
					    out.print("卖方收款账号:");
					    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+sellRptAcNo+"</td></tr>");
					    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("买方手机号:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+buyMobNo+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
						out.print("付款类型:");
						out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+payMode+"</td></tr>");
						out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
					    out.print("异步通知URL:");
					    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+notifyUrl+"</td></tr>");
				        
						
					}
			
				   // Adds the button row and the closing tags for the form and the three tables
				   // opened before the loop. The reset button's onClick sends the browser to
				   // basePath followed by "page/index.jsp".
				   out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
				   out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
				
				
				}
				else if(retCode.equals("0002"))
				   { 
					// retMsg is required in this branch too; if it is absent, toString throws and
					// the catch handles it.
					String retMsg = CrtOdrResult.escapeHtml(resultMap.get("retMsg").toString());
					out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
			        out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			        out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
			        out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
			        out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
				  
					// In this layout only an empty label cell comes before the message cell.
					out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
					
					out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+retMsg+"</td></tr>");
					out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
					out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
				   }
				   else
				   {
					   
					   // Any retCode other than "0001" and "0002" lands here, including an empty
					   // string.
					   String retMsg = CrtOdrResult.escapeHtml(resultMap.get("retMsg").toString());
					   out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
				       out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			           out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
			           out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
			           out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
				 
				       out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
				  
			           // A fixed unknown-error text is shown before the escaped retMsg in the same
			           // cell.
			           out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">未知错误，请联系示例电脑中心相关人员。  "+retMsg+"</td></tr>");
				  
				       out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
				 
				 	   out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
				   }
			    	
					// Shared ending for the three retCode branches; the writer is flushed and
					// closed here, which ends the response body.
					out.println("  </BODY>");
				   out.println("</HTML>");
				   
				 
				   out.flush();
				   out.close();
			
				
			}else
			{
				// Reached only when resultMap is null. This branch writes the table and closing
				// tags but no opening doctype, head or body.
				out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
				out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
				   out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
				   out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
				   out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
					  
				   out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
				   out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">系统错误</td></tr>");
				   out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
				   out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
				
				 out.println("  </BODY>");
				   out.println("</HTML>");
				   
				 
				   out.flush();
				   out.close();

				
			}
			
		}catch(Exception err)
		  {
			// The stack trace goes to standard error. Output written before the failure remains,
			// and the error page is appended after it with its own doctype and head.
			err.printStackTrace();
			
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			out.println("<HTML>");
			out.println("  <HEAD><TITLE>订单详情</TITLE><link rel=\"stylesheet\" type=\"text/css\" href=\""+basePath+"style/config.css\"></HEAD>");
			out.println("  <BODY>");
		
			out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
			out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
			out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
			out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
			  
			out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
		
		  	 // String.valueOf turns a null exception message into the text "null", so escapeHtml
		  	 // never receives null from this call.
		  	 out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+CrtOdrResult.escapeHtml(String.valueOf(err.getMessage()))+"</td></tr>");
		  
		  	out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
		  
		  	// No flush or close follows in this branch.
		  	out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
		  }
		
		
		// Every path that returns normally returns true.
		return true;
	}

}
