// time.js - support for JSheet time fields; time.html finds the field via top.timeField.

function doNothing() {
}

// Remember the field the time picker (time.html) will fill in.
function setTimeField(field) {
  top.timeField = field;
}
