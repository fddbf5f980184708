<%@ include file="/WEB-INF/start.jspf" %><%@ page import="java.math.BigDecimal, co.obvanex.model.website.payment.PaymentProvider" %>
<%
	// The payment provider's callback with the result of the payment for basket cartId
	// (item_number in the PayPal form). The demo provider, the paid path that needs no billing
	// service, posts the payment form of confirm.jsp / quickpay.jsp here. The results of the real
	// providers are not checked with their billing services here, so they count as unpaid.
	PaymentProvider provider = userSession.getCurrentPaymentProvider();
	String cartId = request.getParameter("cartId") != null ? request.getParameter("cartId") : request.getParameter("item_number");
	String transStatus = request.getParameter("transStatus");
	boolean paid = provider.isDemo() && (transStatus == null || transStatus.equals("Y"));
	userSession.actionNotification(provider.getPaymentProviderKey(), new BigDecimal(request.getParameter("amount")), Integer.valueOf(cartId), paid, paid,
			request.getParameter("transId"), request.getParameter("email"), null, request, request.getParameter("desc"), paid ? "" : "not paid", false);
	if (paid) {
		response.sendRedirect("host.jsp?pg=thankyou.html&ot=" + userSession.getThankYouPageAttribs().getAuthorisedAmount() + "&ref=P" + userSession.getThankYouPageAttribs().getPpTransId());
	} else {
		response.sendRedirect("host.jsp?txt=" + java.net.URLEncoder.encode("Your payment was not accepted.", "UTF-8"));
	}
%>
