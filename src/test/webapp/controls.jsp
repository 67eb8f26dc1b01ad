<%@ taglib uri="http://www.drabevan.com/jsheet/taglib" prefix="jsheet" %>
<jsheet:connect host="localhost" user="u" password="p" openbookname="$book" mode="$mode" servlet="$servlet" appletpoll="$poll">
<jsheet:ifmode mode="batch|palm">[batch or palm]</jsheet:ifmode><jsheet:ifmode mode="interactive">[interactive]</jsheet:ifmode>
<jsheet:form name="f">
<jsheet:ifsubmitted>[submitted]</jsheet:ifsubmitted><jsheet:ifnotsubmitted>[not submitted]</jsheet:ifnotsubmitted>
<jsheet:text name="price" cell="B3"/>
<jsheet:text name="total" cell="B4" showcellentry="true"/>
<jsheet:textarea name="notes" cell="B9" rows="2"/>
<jsheet:hidden name="qty" cell="B2"/>
<jsheet:checkbox name="active" cell="B7" labeltext="Active"/>
<jsheet:combobox name="colour" cell="B8" valuerange="D1:D3"/>
<jsheet:listbox name="size" cell="B1" valuelist="Alice,Bob" labellist="A,B"/>
<jsheet:date name="day" cell="B5"/>
<jsheet:time name="hour" cell="B6"/>
<jsheet:date name="dayentry" cell="C5" showcellentry="true"/><jsheet:time name="hourentry" cell="C6" showcellentry="true"/>
<jsheet:image name="pic" cell="B10"/>
<jsheet:button name="go" action="$action" type="$type"/>
</jsheet:form>
</jsheet:connect>
