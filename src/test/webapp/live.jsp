<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="example" mode="interactive" shared="true">
<jsheet:form name="f"><jsheet:text name="who" cell="B1"/></jsheet:form>
</jsheet:connect>
