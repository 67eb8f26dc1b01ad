package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.JSValue;
import com.drabevan.jwc.jsheet.Range;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Option;
import org.apache.ecs.html.Script;
import org.apache.ecs.html.Select;

public class ComboBoxTag extends BaseTag {

	/*
	 * List of attributes supported by the ComboBox tag.
	 */
	private final static String[] attributes =
		{"autorefresh",
		 "cell",
		 "labellist",
		 "labelrange",
		 "labelsheet",
		 "name",
		 "sheet",
		 "updatesheet",
		 "valuelist",
		 "valuerange",
		 "valuesheet",
		 "change",
		 "classname",
		 "click",
		 "disabled",
		 "dir",
		 "id",
		 "lang",
		 "onblur",
		 "ondblclick",
		 "onfocus",
		 "onkeydown",
		 "onkeypress",
		 "onkeyup",
		 "onmousedown",
		 "onmousemove",
		 "onmouseout",
		 "onmouseover",
		 "onmouseup",
		 "size",
		 "style",
		 "tabindex",
		 "title",
		};

	/*
	 * List of required attributes.
	 * This should be in sorted order.
	 */
	private final static String[] requiredAttributes =
		{"cell"};

	/*
	 * List of pass through attributes.
	 * This should be in sorted order.
	 */
	private final static String[] passthroughAttributes =
		{"dir",
		 "id",
		 "lang",
		 "onblur",
		 "ondblclick",
		 "onfocus",
		 "onkeydown",
		 "onkeypress",
		 "onkeyup",
		 "onmousedown",
		 "onmousemove",
		 "onmouseout",
		 "onmouseover",
		 "onmouseup",
		 "size",
		 "style",
		 "tabindex",
		 "title"};

	private Cell cell;
	private Range valueRange;
	private Range labelRange;
	private JSClientSession jsClient = null;

	public ComboBoxTag () {
		super ();
		setTagType("combobox");
		release ();
	}

	public void release () {
		super.release ();
		setAttribute("autorefresh", "true");
		setAttribute("updatesheet", "true");
		jsClient = null;
	}

	public int doStartTag () {
		JspWriter out = pageContext.getOut ();
		try {
			if (!inFormTag ()) {
				throw new JSheetTagException("NOT_NESTED", "form", pageContext.getRequest().getLocale());
			}

			if (getAttribute("name") == null) {
				/*
				 * Make sure the name is defined and
				 * it is unique, so that the state can be saved and restored.
				 */
				setAttribute("name", getDefaultTagName());
			} else { // check for valid java script identifier for user specified name.
				checkForJavaScriptIdentifier("name");
			}
			processURLAttributes (attributes);
			if (getAttribute ("sheet") == null) {
				setAttribute ("sheet", getConnectSheet());
			}

			checkRequiredAttributes(requiredAttributes);
			cell = getCellObject ("cell", "sheet");

			if (isInteractiveMode ()) {
				checkForBoolean ("autorefresh");
				checkForBoolean ("updatesheet");
			}

			checkRangeList ("valuerange", "valuelist");
			valueRange = getRangeObject ("valuerange", "valuesheet");
			checkRangeList ("labelrange", "labellist");
			labelRange = getRangeObject ("labelrange", "labelsheet");

			out.println(getHTML ());
		} catch (JSheetTagException je) {
			try {
				displayError (out, je);
			} catch (IOException ie) {
				// Ignore
			}
		} catch (IOException ie) {
			// Ignore
		}
		return (SKIP_BODY);
	}

	private String getHTML () throws JSheetTagException {

		String html = "";
		try {
			/*
			 * ComboBox implementation in HTML:
			 *
			 *       <select name='cn'>
			 *			<option value="A4" selected>A4</option>
			 *			<option value="A5">A5</option>
			 *			<option value="A6">A6</option>
			 *			<option value="A7">A7</option>
			 *			<option value="A8">A8</option>
			 *		</select>
			 */
			jsClient = (JSClientSession) getJSClient();
			setActiveSheet (getAttribute("sheet"));

			JSValue cellValue = jsClient._getCellValue(cell);

			// <select name='cn'
			Select select = new Select();
			select.setName(getAttribute("name"));
			select.setSize("1");

			String[] values;
			String[] labels;

			values = getRangeListValues (valueRange, "valuesheet", "valuelist");
			labels = getRangeListValues (labelRange, "labelsheet", "labellist");

			/*
			 * If there are fewer labels than values, the value is used as the label.
			 */
			int valuesLength = values.length;
			int labelsLength = labels.length;
			for (int i = 0; i < valuesLength; i ++) {
				final String value = values[i];
				final String label = (i < labelsLength)? labels[i]: value;

				// add the option
				Option op = new Option (value);
				op.setNeedClosingTag(true);
				op.addElement(label);

				// check for value already entered
				if (stringEqualsCellValue(value, cellValue)) {
					op.setSelected(true);
				}

				// add this option to the ComboBox
				select.addElement(op);
			}

			/*
			 * For the combobox, we provide the value change event by default.
			 * So passing the change attribute to the event of this component.
			 */
			String clickEvent = getAttribute("click");
			String changeEvent = getAttribute("change");

			//add event handlers
			if (isInteractiveMode ()) {
				// always refresh sheet should be true by default
				if (getAttributeAsBoolean("updatesheet")) {
					String cmd = "updateSheet(this,"
						   + jsClient._getSheetIndex(getAttribute("sheet"))
						   + "," + cell.row + "," + cell.col + "," + changeEvent + ")";
					select.setOnChange(cmd);
				} else if (changeEvent != null) {
					select.setOnChange(changeEvent);
				}

				if (clickEvent != null) {
					select.setOnClick(clickEvent);
				}
			} else if (!isPalmMode ()) {
				if (clickEvent != null) {
					select.setOnClick(clickEvent);
				}
				if (changeEvent != null) {
					select.setOnChange(changeEvent);
				}
			}

			String className = getAttribute("classname");
			if (className != null) {
				select.setClass(className);
			}
			select.setDisabled(getAttributeAsBoolean("disabled"));

			//add passthrough attributes which are supported by this component.
			addPassthroughAttributes(select, passthroughAttributes);

			if (isInteractiveMode ()) {
				html = select.toString() + getJavaScript();
			} else {
				String cellName = "R" + cell.row + "C" + cell.col;
				GenericElement descriptionTag = getDescriptionTag(getAttribute("name"), getAttribute("sheet"), cellName);
				html = select.toString() + descriptionTag.toString();
			}
		} catch (JSException je) {
			throw new JSheetTagException(je);
		}
		return (html);
	}

    private String getJavaScript () throws JSheetTagException {
		try {
			// register the component with its type, name, sheet, refresh flag and cell
			Script script = new Script();

			final String cellObj = "new Cell(" + cell.row + "," + cell.col + ")";

            script.addElement("regList.add(" +
				addQuotes ("combobox") + "," +
				addQuotes (getAttribute ("name")) + "," +
				jsClient._getSheetIndex(getAttribute ("sheet")) + "," +
				getAttribute ("autorefresh") + "," +
				cellObj + ");");
			return (script.toString());
		} catch (JSException je) {
			throw new JSheetTagException(je);
		}
    }

}
