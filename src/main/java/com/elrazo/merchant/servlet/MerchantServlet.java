package com.elrazo.merchant.servlet;

import com.elrazo.http.connector.send.SendMessage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MerchantServlet extends HttpServlet {

    /**
     * The doGet method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        doPost(request, response);
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        String defenc = Charset.defaultCharset().displayName();

        Enumeration<String> enumeration = request.getParameterNames();

        Map<String, String> param = new HashMap<String, String>();

        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement();
            String value = request.getParameter(name);
            param.put(name, value);
        }
        try {

            if (request.getParameter("txnCod").equals("MerchantmerchantPay")) {
                String payUrl = SendMessage.reqPay(param);
                System.out.println("payUrl:" + defenc + "--" + payUrl);
                response.sendRedirect(payUrl);
            } else if (request.getParameter("txnCod").equals("MerchantmerchantTransQuery")) {
                String str = SendMessage.senda(param);
                System.out.println("Query backing..");
                response.getOutputStream().write(str.getBytes("GBK"));
            } else if (request.getParameter("txnCod").equals("MerchantmerchantSettleAll")) {
                String str = SendMessage.senda(param);
                response.getOutputStream().write(str.getBytes("GBK"));
                System.out.println("QueryAll backing..");
            } else if (request.getParameter("txnCod").equals("MerchantmerchantSettleDetail")) {
                String str = SendMessage.senda(param);
                response.getOutputStream().write(str.getBytes("GBK"));
                System.out.println("Detail backing..");
            } else if (request.getParameter("txnCod").equals("MerchantmerchantRefund")) {
                String str = SendMessage.senda(param);
                response.getOutputStream().write(str.getBytes("GBK"));
                System.out.println("Refund backing..");
            } else if (request.getParameter("txnCod").equals("MerchantmerchantConfirmPay")) {
                String str = SendMessage.senda(param);
                response.getOutputStream().write(str.getBytes("GBK"));
                System.out.println("ConfirmPay backing..");
            } else {
                throw new Exception("交易码txnCod不存在，请传入正确的交易码！");
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            response.sendError(ex instanceof IOException ? HttpServletResponse.SC_BAD_GATEWAY : HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }


    }

}
