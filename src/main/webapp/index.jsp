<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<html>
<head><title>JSheet example: an order</title></head>
<body>
<h1>Order</h1>
<jsheet:connect host="localhost" user="demo" password="demo" openbookname="example">
<jsheet:form name="order">
<p>Customer: <jsheet:text name="customer" cell="B1"/></p>
<p>Quantity: <jsheet:text name="quantity" cell="B2"/></p>
<p>Order date: <jsheet:date name="orderdate" cell="B5"/></p>
<p>Colour: <jsheet:combobox name="colour" cell="B8" valuerange="D1:D3"/></p>
<jsheet:table name="sheet" range="A1:B9" border="1"/>
<p><jsheet:button name="update" action="submit" value="Update"/>
<jsheet:button name="save" action="save" value="Save"/></p>
</jsheet:form>
</jsheet:connect>
</body>
</html>
