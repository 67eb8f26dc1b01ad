<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="example">
<jsheet:database name="exampledb">
<jsheet:executequery>CREATE TABLE IF NOT EXISTS orders(id INT PRIMARY KEY, item VARCHAR(20), qty INT)</jsheet:executequery>
<jsheet:executequery>MERGE INTO orders VALUES (1, 'Pen', 3), (2, 'Ink', 7)</jsheet:executequery>
<jsheet:fetchinto datasource="exampledb" cell="F1" mode="all">SELECT item, qty FROM orders ORDER BY id</jsheet:fetchinto>
<jsheet:fetchinto datasource="exampledb" cell="F5" mode="next" queryname="products"/>
<jsheet:executequery queryname="nosuch"/>
</jsheet:database>
<jsheet:executequery>DROP TABLE orders</jsheet:executequery>
<jsheet:table name="rows" range="F1:G5" formattedcells="false"/>
</jsheet:connect>
