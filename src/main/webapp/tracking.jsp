<%@ include file="/WEB-INF/start.jspf" %><%@ page import="java.sql.*, java.math.BigDecimal, co.obvanex.model.website.bean.*, co.obvanex.model.website.utils.OrderTrackingHelper, co.obvanex.model.utils.helpers.HTMLHelper" %>
<html><head><title>Order tracking</title></head><body>
<a href="index.jsp">Home</a>
<%
	// the progress of order id, shown to whoever knows its total (oamnt), as the order mails link it
	int id = 0;
	BigDecimal amount = null;
	try {
		id = Integer.parseInt(request.getParameter("id"));
		amount = new BigDecimal(request.getParameter("oamnt"));
	} catch (Exception e) {
	}
	Connection conn = website.getConnection();
	try {
		PreparedStatement order = conn.prepareStatement("select transaction_total, master_transaction_id from transaction_hdr where transaction_id = ?");
		order.setInt(1, id);
		ResultSet rs = order.executeQuery();
		if (amount == null || !rs.next() || rs.getBigDecimal(1) == null || rs.getBigDecimal(1).compareTo(amount) != 0) {
%><div class="message">No order was found with this reference and amount.</div><%
		} else {
			int masterId = rs.getInt(2);
%><h1>Order <%= id %></h1><table class="tracking"><%
			PreparedStatement statuses = conn.prepareStatement("select d.domain_description, ot.updated_on from order_tracking ot"
					+ " inner join domain_data d on d.domain_id = ot.order_tracking_type_domain_id where ot.transaction_id = ? order by ot.order_tracking_id");
			statuses.setInt(1, id);
			rs = statuses.executeQuery();
			while (rs.next()) { %><tr class="status"><td><%= rs.getString(1) %></td><td><%= rs.getTimestamp(2) %></td></tr><% }
			statuses.close();
%></table><%
			// the courier's progress of each line, imported by OrderTrackingHelper
			PreparedStatement courier = conn.prepareStatement(OrderTrackingHelper.SQL_LOAD_JSON_INTO_BEAN);
			OrderTrackingBean tracking = masterId > 0 ? OrderTrackingHelper.loadBeanFromDb(courier, masterId) : null;
			courier.close();
			if (tracking != null) {
				PreparedStatement lines = conn.prepareStatement("select master_transaction_line_id, description from transaction_line where transaction_id = ?");
				lines.setInt(1, id);
				rs = lines.executeQuery();
				while (rs.next()) {
					OrderTrackingLineBean line = tracking.getOrderLine(rs.getInt(1));
					if (line != null) { %><div class="courier"><%= HTMLHelper.prepareAddressLineIn(rs.getString(2)) %>: <%= HTMLHelper.prepareAddressLineIn(line.getShippingStatus()) %>
						<% if (line.getTrackingUrl() != null) { %><a href="<%= HTMLHelper.prepareAddressLineIn(line.getTrackingUrl()) %>">track</a><% } %></div><% }
				}
				lines.close();
			}
		}
		order.close();
	} finally {
		website.releaseConnection(conn);
	}
%>
</body></html>
