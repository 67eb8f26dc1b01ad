<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="$open" newbookname="$new" templatename="$template" shared="$shared">
<% com.drabevan.jwc.jsheet.JSClient c = (com.drabevan.jwc.jsheet.JSClient) session.getAttribute("jsclient"); %>
book=<%= c == null ? null : c.getBookName() %> client=<%= System.identityHashCode(c) %>
<jsheet:form name="f"><jsheet:text name="t" cell="$cell" sheet="$sheet"/></jsheet:form>
</jsheet:connect>
