/*
 * Builds the HTML page shown after an order-creation request, using a result map supplied by the
 * caller. The single static entry point writes the whole document to the response writer and picks
 * one of four bodies: the order detail table for retCode "0001", the map's retMsg for "0002", a
 * fixed unknown-error text for any other code, and a fixed system-error text when the map is null.
 * Map values pass through escapeHtml before they are placed in markup, and the payment URL also
 * passes through escapeJs before it goes inside an onClick handler. If rendering throws, the catch
 * block writes a separate page that shows the exception message.
 */
package com.elrazo.merchant.servlet;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

//此类专用于建立订单结果的展示
public class CrtOdrResult {
    /**
     * Returns true whenever getWriter succeeds, because every failure after that point is caught
     * and rendered as a page. The map is raw and each value is read with toString, so a missing
     * key throws NullPointerException inside the try and produces the error page instead of the
     * order page.
     */
    public static boolean OutJsp(Map map, HttpServletResponse response,String basePath) throws Exception{

        // The writer is obtained outside the try, so a failure here goes to the caller unrendered.
        // The same writer is used by the catch block to write the error page.
        PrintWriter out = response.getWriter();

        try{
            if(map!=null){

                out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
                out.println("<HTML>");
                out.println("  <HEAD><TITLE>建立订单结果</TITLE><link rel=\"stylesheet\" type=\"text/css\" href=\""+basePath+"style/config.css\"></HEAD>");
                out.println("  <BODY>");
                // If retCode is absent, toString throws here and the catch block renders the
                // exception instead of any of the branches below.
                String retCode = map.get("retCode").toString();
                System.out.println(retCode);
                if (retCode.equals("0001")) {
                    // Each displayed field is HTML-escaped before it is concatenated into a cell,
                    // so a product name such as A<B is written as A&lt;B and cannot open a tag.
                    String actDat = escapeHtml(map.get("actDat").toString());
                    String hostJournalNo = escapeHtml(map.get("hostJournalNo").toString());
                    String merNo = escapeHtml(map.get("merNo").toString());
                    String prdOrdNo = escapeHtml(map.get("prdOrdNo").toString());
                    String prdName = escapeHtml(map.get("prdName").toString());
                    String prdShortName = escapeHtml(map.get("prdShortName").toString());
                    String prdUnitPrice = escapeHtml(map.get("prdUnitPrice").toString());
                    String buyCount = escapeHtml(map.get("buyCount").toString());
                    String ordAmt = escapeHtml(map.get("ordAmt").toString());
                    String sellRptAmt = escapeHtml(map.get("sellRptAmt").toString());
                    String payMode = escapeHtml(map.get("payMode").toString());
                    String salePayAcct = "111";
                    String custPayAcct = "222";
                    String ordStatus = escapeHtml(map.get("ordStatus").toString());
                    // payUrl stays unescaped here because it is used in two contexts that need
                    // different escaping: escapeHtml for the visible cell and escapeJs for the
                    // button's onClick script.
                    String payUrl = map.get("payUrl").toString();

                    // The layout is an outer table, a form, and an inner bordered table in which
                    // each row pairs a label cell (class tb27) with a value cell (class tb29);
                    // both classes come from the config.css stylesheet linked in the head.
                    out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
                    out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
                    out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
                    out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    // Each field uses the same pattern. println opens the row and the label cell,
                    // print writes the label text, and print closes the label cell and writes the
                    // value cell. Labels marked 以分为单位 show amounts in cents as received, without
                    // conversion.
                    out.print("支付系统日期:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+actDat+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("星河平台流水:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+hostJournalNo+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("商户号:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+merNo+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("订单号:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+prdOrdNo+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("商品名称:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+prdName+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("商品简称:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+prdShortName+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("商品单价(以分为单位):");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+prdUnitPrice+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("购买数量:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+buyCount+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("订单金额(以分为单位):");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+ordAmt+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("卖家收款金额(以分为单位):");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+sellRptAmt+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("支付类型:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+payMode+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("卖方收款账号:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+salePayAcct+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("买方支付账号:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+custPayAcct+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("订单状态:");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+ordStatus+"</td></tr>");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("支付URL:");
                    // In this cell the URL is shown as text, so HTML escaping is enough.
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+escapeHtml(payUrl)+"</td></tr>");
                    out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
                    out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;收银台付款&nbsp;\" onClick=\"javascript:window.location='"+escapeJs(payUrl)+"'\">");
                    // The return button goes back to the index page under basePath.
                    out.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
                }else if (retCode.equals("0002")) {

                    // For this code, only the escaped retMsg is shown, in the value cell, and the
                    // label cell is left empty.
                    String retMsg = escapeHtml(map.get("retMsg").toString());

                    out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
                    out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
                    out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
                    out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
                    out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+retMsg+"</td></tr>");
                    out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
                    out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
                }else {

                    String retMsg = escapeHtml(map.get("retMsg").toString());

                    out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
                    out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
                    out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
                    out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
                    out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
                    out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                    // Any other retCode shows this fixed message and not the map's text.
                    out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">未知错误，请联系星河电脑中心相关人员</td></tr>");
                    out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
                    out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
                }
            }else {
                // This branch runs only when the map is null. It writes the same table layout with
                // a fixed system-error text.
                out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
                out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
                out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
                out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
                out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
                out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
                out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+"系统错误"+"</td></tr>");
                out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
                out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"/page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");

            }
            out.println("  </BODY>");
            out.println("</HTML>");
            // Flushing and then closing commits the page to the client, so nothing written after
            // this point would reach it.
            out.flush();
            out.close();
        }catch (Exception err){
            // The stack trace goes to standard error, and the user receives a page that carries
            // only the message text.
            err.printStackTrace();
            out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
            out.println("<HTML>");
            out.println("  <HEAD><TITLE>建立订单结果</TITLE><link rel=\"stylesheet\" type=\"text/css\" href=\""+basePath+"style/config.css\"></HEAD>");
            out.println("  <BODY>");
            out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"");
            out.println("align=\"center\"><tr><td style=\"word-break: break-all\" ><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
            out.println("<tr><td style=\"word-break: break-all\"  width=\"100%\" colspan=\"3\"><form method=\"post\" action=\"\" >");
            out.println("<table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\"");
            out.println("bgColor=\"#E9F4F9\" class=\"tb26\" align=\"center\">");
            out.println("<td style=\"word-break: break-all\"  width=\"85px\" height=\"25\" bgcolor=\"#DDEEF8\" class=\"tb27\" align=\"left\" valign=\"bottom\">");
            // String.valueOf turns a null message, which is common for NullPointerException from a
            // missing map key, into the text "null". This matters because escapeHtml would itself
            // throw on a null argument.
            out.print("</td><td style=\"word-break: break-all\"  width=\"812px\" class=\"tb29\" valign=\"bottom\">"+escapeHtml(String.valueOf(err.getMessage()))+"</td></tr>");
            out.print("<tr height=\"35\"><td width=\"100%\" colspan=\"3\" align=\"center\" class=\"tb28\">");
            out.print("<input type=\"reset\" name=\"reset\" class=\"btn_2\"value=\"&nbsp;返  回&nbsp;\" onClick=\"javascript:window.location='"+basePath+"page/index.jsp'\"></td></tr></table></form></td></tr></table></td></tr></table>");
        }
        // The result is true on every path that returns normally, so callers cannot use it to tell
        // success from a rendered error.
        return true;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other char
     * unchanged. For example, a&"b becomes a&amp;&quot;b. The builder starts at the input length
     * and grows as entities lengthen the output. A null argument throws NullPointerException when
     * length is read.
     */
    static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Escaping is per UTF-16 char. Surrogate pairs and all non-special characters,
            // including Chinese text, pass through unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
