<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="example">
<jsheet:executescript>
B2 = 4
Locked!C1 = =Sheet1!B4*2
</jsheet:executescript>
<jsheet:executescript>nonsense</jsheet:executescript>
<jsheet:form name="f"><jsheet:text name="total" cell="B4"/><jsheet:text name="twice" sheet="Locked" cell="C1"/></jsheet:form>
</jsheet:connect>
