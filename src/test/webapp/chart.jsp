<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="example">
<jsheet:chart name="c" charttemplate="$template" range="$range" width="$width" height="$height" chartname="$chartname"/>
</jsheet:connect>
