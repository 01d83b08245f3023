<%@ page language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">
<HTML>
  <HEAD><TITLE>商户交易</TITLE><link rel="stylesheet" type="text/css" href="../style/config.css"></HEAD>
  <BODY>
    <h3>支付 MerchantmerchantPay</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantPay">
      orderId <input type="text" name="orderId">
      orderAmt (分) <input type="text" name="orderAmt">
      notifyUrl <input type="text" name="notifyUrl" size="50" value="http://localhost:8080/servlet/PayResultServlet">
      <input type="submit" class="btn_2" value="提交">
    </form>
    <h3>订单查询 MerchantmerchantTransQuery</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantTransQuery">
      orderId <input type="text" name="orderId">
      <input type="submit" class="btn_2" value="提交">
    </form>
    <h3>对账汇总 MerchantmerchantSettleAll</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantSettleAll">
      settleDate (yyyyMMdd) <input type="text" name="settleDate">
      <input type="submit" class="btn_2" value="提交">
    </form>
    <h3>对账明细 MerchantmerchantSettleDetail</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantSettleDetail">
      settleDate (yyyyMMdd) <input type="text" name="settleDate">
      <input type="submit" class="btn_2" value="提交">
    </form>
    <h3>退款 MerchantmerchantRefund</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantRefund">
      orderId <input type="text" name="orderId">
      refundAmt (分) <input type="text" name="refundAmt">
      <input type="submit" class="btn_2" value="提交">
    </form>
    <h3>确认支付 MerchantmerchantConfirmPay</h3>
    <form method="post" action="../servlet/MerchantServlet">
      <input type="hidden" name="txnCod" value="MerchantmerchantConfirmPay">
      orderId <input type="text" name="orderId">
      <input type="submit" class="btn_2" value="提交">
    </form>
  </BODY>
</HTML>
