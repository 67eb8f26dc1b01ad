// calendar.js - pop-up month calendar for JSheet date fields; writes dates as "MMM d, yyyy" (e.g. "Dec 10, 2026").

var calMonths = ["Jan", "Feb", "Mar", "Apr", "May", "Jun",
                 "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"];
// Shared state, declared without initialisers so a second include keeps it.
var calDiv, calField, calView;

function doNothing() {
}

// Parse "MMM d, yyyy" (English month names); returns a Date or null.
function calParse(s) {
  var m = /^\s*([A-Za-z]{3})[A-Za-z]*\.?\s+(\d{1,2}),?\s+(\d{4})\s*$/.exec(s || "");
  var mon = -1, i, d;
  if (!m) return null;
  for (i = 0; i < 12; i++) {
    if (calMonths[i].toLowerCase() == m[1].toLowerCase()) mon = i;
  }
  if (mon < 0) return null;
  d = new Date(parseInt(m[3], 10), mon, parseInt(m[2], 10));
  return d.getMonth() == mon ? d : null;   // rejects "Feb 30, 2026"
}

// Format a Date the way Java's DateFormat.MEDIUM does for en_US.
function calFormat(d) {
  return calMonths[d.getMonth()] + " " + d.getDate() + ", " + d.getFullYear();
}

// Remember the date the field shows (today if unparsable).
function initDateField(field) {
  if (field) field.calDate = calParse(field.value) || new Date();
}

function showCalendar(field) {
  var d, x = 0, y, e;
  if (!field || field.disabled || field.readOnly) return;
  if (calDiv && calDiv.style.display != "none" && calField == field) {
    hideCalendar();
    return;
  }
  calField = field;
  d = calParse(field.value) || field.calDate || new Date();
  calView = new Date(d.getFullYear(), d.getMonth(), 1);
  if (!calDiv) {
    calDiv = document.createElement("div");
    calDiv.style.position = "absolute";
    calDiv.style.zIndex = 1000;
    calDiv.style.background = "#ffffff";
    calDiv.style.border = "1px solid #404040";
    calDiv.style.font = "11px sans-serif";
    document.body.appendChild(calDiv);
  }
  y = field.offsetHeight;
  for (e = field; e; e = e.offsetParent) {
    x += e.offsetLeft;
    y += e.offsetTop;
  }
  calDiv.style.left = x + "px";
  calDiv.style.top = y + "px";
  calDraw();
  calDiv.style.display = "block";
}

function hideCalendar() {
  if (calDiv) calDiv.style.display = "none";
}

// Show the previous (-1) or next (+1) month.
function calMove(delta) {
  calView = new Date(calView.getFullYear(), calView.getMonth() + delta, 1);
  calDraw();
}

// Write the picked day into the field, fire its onchange, hide.
function calPick(day) {
  var d = new Date(calView.getFullYear(), calView.getMonth(), day);
  calField.value = calFormat(d);
  calField.calDate = d;
  hideCalendar();
  if (calField.onchange) calField.onchange();
}

function calLink(js, text) {
  return '<a href="#" onclick="' + js + ';return false;">' + text + '</a>';
}

function calDraw() {
  var y = calView.getFullYear(), m = calView.getMonth();
  var first = calView.getDay();
  var last = new Date(y, m + 1, 0).getDate();
  var sel = calParse(calField.value) || calField.calDate;
  var h = '<table cellspacing="0" cellpadding="2" style="font:11px sans-serif">';
  var i, day;
  h += '<tr><td>' + calLink("calMove(-1)", "&lt;") + '</td>' +
       '<td colspan="5" align="center"><b>' + calMonths[m] + ' ' + y + '</b></td>' +
       '<td>' + calLink("calMove(1)", "&gt;") + '</td></tr><tr>';
  for (i = 0; i < 7; i++) h += '<td align="center">' + "SMTWTFS".charAt(i) + '</td>';
  h += '</tr><tr>';
  for (i = 0; i < first; i++) h += '<td></td>';
  for (day = 1; day <= last; day++) {
    if (i > 0 && i % 7 == 0) h += '</tr><tr>';
    i++;
    h += '<td align="right"' +
         (sel && sel.getFullYear() == y && sel.getMonth() == m && sel.getDate() == day
           ? ' style="background:#d0d0ff"' : '') +
         '>' + calLink("calPick(" + day + ")", day) + '</td>';
  }
  h += '</tr><tr><td colspan="7" align="right">' + calLink("hideCalendar()", "close") +
       '</td></tr></table>';
  calDiv.innerHTML = h;
}
