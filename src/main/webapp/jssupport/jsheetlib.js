// jsheetlib.js - interactive mode of the JSheet tag library: keeps form controls and cells in step through the JSClientProxy applet.

// A cell address (1-based row and column).
function Cell(row, col) {
  this.row = row;
  this.col = col;
}

// Passes an error to the page's exceptionThrown(errorNum, errorText), if any.
function _reportError(e) {
  var message = (e && e.message) ? e.message : "" + e;
  if (typeof exceptionThrown == "function") {
    exceptionThrown(0, message);
  }
}

// True for true and "true" (the tags write their boolean attributes as is).
function _isTrue(value) {
  return "" + value == "true";
}

// The first control of the page with that name, or null.
function _control(name) {
  var found = document.getElementsByName(name);
  return found.length > 0 ? found[0] : null;
}

// The controls registered by the tags; appletName names the JSClientProxy applet.
function RegList(appletName) {
  this.appletName = appletName;
  this.items = [];
}

// Registers a control. extra1: showcellentry (text, textarea, date, time),
// truevalue (checkbox) or the bottom-right Cell (chart); extra2: falsevalue (checkbox).
RegList.prototype.add = function (type, name, sheetIdx, autorefresh, cell, extra1, extra2) {
  this.items[this.items.length] = {type: type, name: name, sheet: sheetIdx,
    autorefresh: autorefresh, cell: cell, extra1: extra1, extra2: extra2};
};

// The applet the controls talk through.
RegList.prototype.applet = function () {
  return document[this.appletName];
};

// The registration of the named control, or null.
RegList.prototype.find = function (name) {
  var i;
  for (i = 0; i < this.items.length; i++) {
    if (this.items[i].name == name) {
      return this.items[i];
    }
  }
  return null;
};

// Re-reads every auto-refreshing control bound to the cell (charts: whose range holds it).
RegList.prototype.refresh = function (sheet, row, col) {
  var i, reg, hit;
  for (i = 0; i < this.items.length; i++) {
    reg = this.items[i];
    if (reg.type == "chart") {
      hit = row >= reg.cell.row && row <= reg.extra1.row &&
            col >= reg.cell.col && col <= reg.extra1.col;
    } else {
      hit = row == reg.cell.row && col == reg.cell.col;
    }
    if (hit && reg.sheet == sheet && _isTrue(reg.autorefresh)) {
      try {
        this.refreshControl(reg);
      } catch (e) {
        _reportError(e);
      }
    }
  }
};

// Shows the current value of the registration's cell in its control.
RegList.prototype.refreshControl = function (reg) {
  var el = _control(reg.name), value, textLike, i;
  if (el == null) {
    return;
  }
  if (reg.type == "chart") {
    el.src = _reloadURL(el.src);
    return;
  }
  textLike = reg.type == "text" || reg.type == "textarea" ||
             reg.type == "date" || reg.type == "time";
  value = this.applet().getCell(reg.sheet, reg.cell.row, reg.cell.col,
                                textLike && _isTrue(reg.extra1));
  if (value == null) {
    return; // the applet has reported the error
  }
  value = "" + value;
  if (reg.type == "checkbox") {
    el.checked = (value == reg.extra1);
  } else if (reg.type == "combobox" || reg.type == "listbox") {
    el.selectedIndex = -1;
    for (i = 0; i < el.options.length; i++) {
      if (el.options[i].value == value) {
        el.selectedIndex = i;
        break;
      }
    }
  } else if (reg.type == "image") {
    el.src = value;
  } else {
    el.value = value;
  }
};

// The URL with a fresh "jsrefresh" parameter, so that the browser reloads it.
function _reloadURL(url) {
  var stamp = "jsrefresh=" + new Date().getTime();
  if (/[?&]jsrefresh=\d*/.test(url)) {
    return url.replace(/([?&])jsrefresh=\d*/, "$1" + stamp);
  }
  return url + (url.indexOf("?") < 0 ? "?" : "&") + stamp;
}

// Called by the applet for every changed cell.
function cellChanged(sheet, row, col) {
  regList.refresh(sheet, row, col);
}

// Writes the control's value into its cell, then calls handler(el) if it is a function.
function updateSheet(el, sheetIdx, row, col, handler) {
  var value, reg;
  try {
    if (el.type == "checkbox") {
      reg = regList.find(el.name);
      if (reg != null) {
        value = el.checked ? reg.extra1 : reg.extra2;
      } else {
        value = el.checked ? "true" : "false";
      }
    } else if (el.options) {
      value = el.selectedIndex < 0 ? "" : el.options[el.selectedIndex].value;
    } else {
      value = el.value;
    }
    regList.applet().setCell(sheetIdx, row, col, "" + value);
  } catch (e) {
    _reportError(e);
  }
  if (typeof handler == "function") {
    handler(el);
  }
}

// Saves the book (the interactive button), then calls handler if it is a function.
function _saveBook(handler) {
  try {
    regList.applet().saveBook();
  } catch (e) {
    _reportError(e);
  }
  if (typeof handler == "function") {
    handler();
  }
}
