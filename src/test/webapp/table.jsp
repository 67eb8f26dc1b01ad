<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="example">
<jsheet:form name="f">
<jsheet:table name="fmt" range="A2:B4"/>
<jsheet:table name="plain" formattedcells="false" editablecells="B2"/>
<jsheet:table name="lock" sheet="Locked" range="A1:B1" editablecells="A1:B1"/>
</jsheet:form>
</jsheet:connect>
