package com.drabevan.jwc.jsheet;

import com.drabevan.jsheet.taglib.SessionIdGenerator;
import com.drabevan.jwc.jsheet.db.JSDatabase;
import com.drabevan.jwc.jsheet.db.JSDbException;
import com.drabevan.jwc.orb.CCell;
import com.drabevan.jwc.orb.CCellData;
import com.drabevan.jwc.orb.CChart;
import com.drabevan.jwc.orb.CException;
import com.drabevan.jwc.orb.CSheet;
import com.drabevan.jwc.orb.CSheetView;
import com.drabevan.jwc.orb.CValue;
import com.drabevan.jwc.orb.DBException;
import com.drabevan.jwc.orb.NamedRange;
import com.drabevan.util.Util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.EventObject;
import java.util.Hashtable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Server-side JSClient kept in the HTTP session; collects events for the
 * proxy servlet and caches the current sheet objects.
 */
public final class JSClientSession extends JSClient
	implements HttpSessionBindingListener, SessionListener, BookListener, SheetListener {

    /**
     * This flag is used by the servlet to check whether 
     * the events ByteArrayOutputStream is sent to the client or not.
     */
    boolean eventStreamSent = true;
    
    /**
     * Events of JSClientSession are collected in this ByteArrayOutputStream
     */
    ByteArrayOutputStream eventStream = null;
    
    /**
     * Event objects will be put in this ObjectOutputStream
     */
    ObjectOutputStream objectOut = null;

	/**
	 * Set by start. The listeners and eventStream exist only after start(true).
	 */
	private boolean interactive = false;

    // Unique id of this JSClientSession instance.
	private Object instanceID = null;

    // Hashtable of JSClientSession instances, indexed by their instance ids
	private static Hashtable instances = new Hashtable();

    // Servlet keeps associated object in this table
    private Hashtable session = new Hashtable();

    // Cached ISheet
    private ISheet curISheet = null;
    /**
     * -9 marks an empty cache. It is neither a sheet index nor the -1 used for "no sheet", so the
     * first lookup always loads.
     */
    private short curISheetIdx = -9;

    // Cached CSheetView
    private CSheetView curCSheetView = null;
    private short curCSheetViewIdx = -9;

    // Cached CSheet
    private CSheet curCSheet = null;
    private short curCSheetIdx = -9;

    // Some Date conversion constants
    final double WZDATEOFJSEPOCH = 25569.0; // 01/01/70, in workzone epoch
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    final double MILLISECONDSPERDAY = 24.0 * 60 * 60 * 1000;
    /**
     * -25569 * 86,400,000 = -2,209,161,600,000 ms.
     */
    final double JSDATEOFWZEPOCH = -WZDATEOFJSEPOCH * MILLISECONDSPERDAY;

    /*
     * Some basic utility functions
     */
    /** Returns the given message unchanged.
     */
    public String echo(String msg) {return msg;}

    /** Returns the given message reversed.
     */
    public String reverseEcho(String msg) {return new StringBuffer(msg).reverse().toString();}

    /** An example of how to shadow an existing JSClient method.
     */
    public String getCellHTML(Cell cell, Integer options) throws JSException {
        return super.getCellHTML(cell, options);
    }

    /**
     * Closing ends the current batch. eventStreamSent makes the next addEvent start a new
     * ObjectOutputStream, so a new stream header goes into the same buffer. Closing a
     * ByteArrayOutputStream has no effect, so the buffer stays usable.
     */
    public ByteArrayOutputStream getEvents() {
        synchronized (this.eventStream) {
            try {
                if (this.objectOut != null) {
                    this.objectOut.flush();
                    this.objectOut.close();
                }
            } catch (IOException e) {                
                e.printStackTrace();
            }
            this.eventStreamSent = true;
        }
        return this.eventStream;
    }
    
    /**
     * Records are written as pairs, the event name and then the event object. A reader must take
     * them two at a time.
     */
    private void addEvent(String eventName , EventObject obj) {
        synchronized (eventStream) {
            if(eventStreamSent){
                try {
                    // A new ObjectOutputStream writes a stream header, so each batch after
                    // getEvents opens with its own header.
                    objectOut = new ObjectOutputStream(eventStream);
                    eventStreamSent = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try{
                objectOut.writeObject(eventName);
                objectOut.writeObject(obj);
            }catch (IOException e) {                
                e.printStackTrace();
            }
        }
    }
    
    /** 
     * Queues the book-opened event.
     *
     * @param sessionEvent fired when a book has opened
     */
    public void bookOpened(SessionEvent sessionEvent) {
        addEvent("bookOpened",sessionEvent);
    }

    /**
     * Queues the book-closed session event.
     */
    public void bookClosed(SessionEvent sessionEvent) {
        addEvent("bookClosed",sessionEvent);
    }

    /**
     * Queues a message received from the server.
     *
     * @param sessionEvent fired when a message is received
     */
    public void messageReceived(SessionEvent sessionEvent) {
        addEvent("messageReceived",sessionEvent);
    }

    /**
     * Queues the kill-client event.
     *
     * @param sessionEvent fired when the client is killed
     */
    public void killClient(SessionEvent sessionEvent) {
        addEvent("killClient",sessionEvent);
    }

    /**
     * Queues the event posted when a sheet is renamed.
     * @param bookEvent posted when sheet name changes
     */
    public void sheetNameChanged(BookEvent bookEvent) {
        addEvent("sheetNameChanged",bookEvent);
    }

    /**
     * Queues the event posted when a sheet is moved.
     *
     * @param bookEvent posted when sheet is moved
     */
    public void sheetMoved(BookEvent bookEvent) {
        addEvent("sheetMoved",bookEvent);
    }

    /**
     *  Queues the event fired when a new sheet got inserted in the book.
     *
     * @param bookEvent posted when sheet is inserted
     */
    public void sheetInserted(BookEvent bookEvent) {
        addEvent("sheetInserted",bookEvent);
    }

    /**
     *  Queues the event fired when a sheet got deleted from the book.
     *
     * @param bookEvent posted when sheet is deleted
     */
    public void sheetRemoved(BookEvent bookEvent) {
        addEvent("sheetRemoved",bookEvent);
    }

    /**
     * Queues the event posted when a client joins the book.
     *
     * @param bookEvent posted when client joins book
     */
    public void clientJoined(BookEvent bookEvent) {
        addEvent("clientJoined",bookEvent);
    }

    /**
     * Queues the event posted when a client leaves the book.
     *
     * @param bookEvent posted when client leaves book
     */
    public void clientLeft(BookEvent bookEvent) {
        addEvent("clientLeft",bookEvent);
    }

    /**
     * Queues the event posted when the book is saved.
     *
     * @param bookEvent posted when client saves book
     */
    public void bookSaved(BookEvent bookEvent) {
        addEvent("bookSaved",bookEvent);
    }

    /**
     * Queues the event posted when the active sheet index is changed.
     *
     * @param bookEvent posted when active sheet changes
     */
    public void activeSheetChanged(BookEvent bookEvent) {
        addEvent("activeSheetChanged",bookEvent);
    }

    /**
     * Queues the event fired when the book is closed.
     *
     * @param bookEvent fired when book is closed
     */
    public void bookClosed(BookEvent bookEvent) {
        addEvent("bookClosed",bookEvent);
    }

    /**
     * Queues the event fired when value of a cell is modified.
     *
     * @param sheetEvent fired when value of cell in the sheet is changed
     */
    public void cellValueUpdated(SheetEvent sheetEvent) {
        addEvent("cellValueUpdated",sheetEvent);
    }

    /**
     * Fired when cells are inserted right.
     *
     * @param sheetEvent fired when cells are inserted right
     */
    public void insertedRight(SheetEvent sheetEvent) {
        addEvent("insertedRight",sheetEvent);
    }

    /**
     * Fired when cells are inserted down.
     *
     * @param sheetEvent fired when cells are inserted down
     */
    public void insertedDown(SheetEvent sheetEvent) {
        addEvent("insertedDown",sheetEvent);
    }

    /**
     * Fired when cells are deleted left.
     *
     * @param sheetEvent fired when cells are deleted left
     */
    public void deletedLeft(SheetEvent sheetEvent) {
        addEvent("deletedLeft",sheetEvent);
    }

    /**
     * Fired when cells are deleted up.
     *
     * @param sheetEvent fired when cells are deleted up
     */
    public void deletedUp(SheetEvent sheetEvent) {
        addEvent("deletedUp",sheetEvent);
    }

    /**
     * Fired when cell style is modified.
     *
     * @param sheetEvent fired when style of a cell has changed
     */
    public void cellStyleUpdated(SheetEvent sheetEvent) {
        addEvent("cellStyleUpdated",sheetEvent);
    }

    /**
     * Event fired when style of a range is modified.
     *
     * @param sheetEvent fired when style of a range has changed
     */
    public void rangeStyleUpdated(SheetEvent sheetEvent) {
        addEvent("rangeStyleUpdated",sheetEvent);
    }

    /**
     * Queues the event fired when a style index is cleared.
     *
     * @param sheetEvent fired when a style index is cleared
     */
    public void styleIndexCleared(SheetEvent sheetEvent) {
        addEvent("styleIndexCleared",sheetEvent);
    }
    /**
     * Event posted when height of a row is modified.
     *
     * @param sheetEvent  posted when height of a row is modified
     */
    public void rowHeightUpdated(SheetEvent sheetEvent) {
        addEvent("rowHeightUpdated",sheetEvent);
    }

    /**
     * Event posted when width of a column is modified.
     *
     * @param sheetEvent  posted when width of a column is modified
     */
    public void colWidthUpdated(SheetEvent sheetEvent) {
        addEvent("colWidthUpdated",sheetEvent);
    }

    /**
     * Event posted when any property of the sheet is changed.
     *
     * @param sheetEvent  posted when any property of the sheet is changed
     */
    public void sheetPropertiesUpdated(SheetEvent sheetEvent) {
        addEvent("sheetPropertiesUpdated",sheetEvent);
    }

    /**
     * Event posted when top row of any view of the sheet has changed.
     *
     * @param sheetEvent  posted when top row of any view of the sheet has changed
     */
    public void topRowChanged(SheetEvent sheetEvent) {
        addEvent("topRowChanged",sheetEvent);
    }

    /**
     * Event posted when left column of any view of the sheet has changed.
     *
     * @param sheetEvent  posted when left column of any view of the sheet has changed
     */
    public void leftColChanged(SheetEvent sheetEvent) {
        addEvent("leftColChanged",sheetEvent);
    }

    /**
     * Queues the event posted when text is modified.
     *
     * @param sheetEvent  posted when text is modified
     */
    public void textModified(SheetEvent sheetEvent) {
        addEvent("textModified",sheetEvent);
    }

    /**
     * Event fired when active cell is changed.
     *
     * @param sheetEvent  posted when active cell is changed
     */
    public void activeCellChanged(SheetEvent sheetEvent) {
        addEvent("activeCellChanged",sheetEvent);
    }

    /**
     * Event posted when a cell is double clicked
     *
     * @param sheetEvent  posted when a cell is double clicked
     */
    public void doubleClicked(SheetEvent sheetEvent) {
        addEvent("doubleClicked",sheetEvent);
    }
	
	/**
	 * Nothing to do when bound to a session.
	 */
	public void valueBound(HttpSessionBindingEvent evnt) {}

	/**
	 * Called when this object is unbound from the session; disconnects,
	 * ignoring any JSException.
	 */
	public void valueUnbound(HttpSessionBindingEvent evnt) {
		try {
			disconnect();
		} catch (JSException e) {}
	}

	/**
	 * Creates a JSClientSession instance.
	 */
	public JSClientSession() {
		super();
		// Every instance is entered in the static table under a new id until removeInstance runs.
		addInstance(this);
	}

	/**
	 * Removes this instance from the instance table and disconnects.
	 */
	public void disconnect() throws JSException {
		// The table entry is removed before disconnecting, so it goes even when super.disconnect
		// throws.
		removeInstance();
		super.disconnect();
	}

    /**
     * Registers this object as session, book and sheet listener when
     * interactive, then starts the client.
     */
	public void start(boolean enable) {
		interactive = enable;
		if(interactive){
            this.eventStream = new ByteArrayOutputStream();
			addSessionListener(this);
			addBookListener(this);
			addSheetListener(this);
		}
		super.start();
	}

	/**
	 * Void out references to make JSClientSession instances eligible for
	 * garbage collection.
	 */ 
	public void finalize() {
		if (interactive) {
			// Remove listeners
			removeSessionListener(this);
			removeBookListener(this);
			removeSheetListener(this);
		}
		removeInstance();
	}

	/**
	 * Unique id of this JSClientSession instance.
	 */
	public Object getInstanceID() {
		return instanceID;
	}

	/**
	 * Removes this instance from the hash table of JSClientSession instances.
	 */
	public void removeInstance() {
		// The table is static and shared by all sessions. An entry keeps its instance reachable
		// until it is removed here.
		removeInstance(instanceID);
	}

	/**
	 * Places given JSClientSession instance in the hash table.
	 */
	private static void addInstance(JSClientSession jcs) {
		jcs.instanceID = SessionIdGenerator.generateId(null);
		instances.put(jcs.instanceID, jcs);
	}

	/**
	 * Returns the JSClientSession instance associated with given id.
	 */
	public static JSClientSession getInstance(Object id) {
		return (JSClientSession)instances.get(id);
	}

	/**
	 * Removes the JSClientSession instance associated with given id.
	 */
	public static JSClientSession removeInstance(Object id) {
		return (JSClientSession)instances.remove(id);
	}

	/**
	 * Gets the attribute stored in the server session.
	 */
	public Object getAttribute(String attrName) {
		// These attributes live in this object's own table, not in the HttpSession.
		return session.get(attrName);
	}

	/**
	 * Sets an attribute associated with names in the server session.
	 */
	public void setAttribute(String attrName, Object attr) {
		session.put(attrName, attr);
	}

	/**
	 * Removes an attribute associated with given name from the session.
	 */
	public void removeAttribute(String attrName) {
		session.remove(attrName);
	}

    /**
     * Reset cached ISheet, CSheetView and CSheet objects
     */
    public void resetSheets() {
        this.curISheet = null;
        this.curISheetIdx = -9;

        this.curCSheetView = null;
        this.curCSheetViewIdx = -9;

        this.curCSheet = null;
        this.curCSheetIdx = -9;
    }

    /**
     * Retrieve ISheet of a selected sheet from a cache
     */
    public ISheet _getSheet(short sheetidx) throws JSException {
        try {
            // The cache holds one sheet and is keyed by index alone. Only resetSheets clears it
            // regardless of index.
            if (this.curISheetIdx != sheetidx) {
                this.curISheet = super.book.getSheetAt(sheetidx);
                this.curISheetIdx = sheetidx;
            }
            return this.curISheet;
        }
        catch (CException dbE) {throw new JSException(dbE);}
    }

    /**
     * Retrieve CSheetView of a selected sheet from a cache
     */
    public CSheetView _getCSheetView(short sheetidx) throws JSException {
        if (this.curCSheetViewIdx != sheetidx) {
            // Going through _getSheet also replaces the cached ISheet when the index differs.
            this.curCSheetView = _getSheet(sheetidx).getCSheetView();
            this.curCSheetViewIdx = sheetidx;
        }
        return this.curCSheetView;
    }

    /**
     *  Retrieve CSheet of a selected sheet from a cache
     */
    public CSheet _getCSheet(short sheetidx) throws JSException {
        if (this.curCSheetIdx != sheetidx) {
            this.curCSheet = _getSheet(sheetidx).getCSheet();
            this.curCSheetIdx = sheetidx;
        }
        return this.curCSheet;
    }

    /**
     * Retrieve pixel based row height of a sheet from a cache
     */
    public int _getRowHeight(int row) throws JSException {
        try {
            // Reads from whichever view is cached, so call _getCSheetView for the intended sheet
            // first.
            return Util.convertT2P(this.curCSheetView.getRowHeight(row));
        }
        catch (CException dbE) {throw new JSException(dbE);}
    }

    /**
     * Retrieve pixel based column width of a sheet from cache
     */
    public int _getColWidth(int col) throws JSException {
        try {
            return Util.convertT2P(this.curCSheetView.getColWidth(col));
        }
        catch (CException dbE) {throw new JSException(dbE);}
    }

    /**
     * Retrieve a cell's style directly from server
     */
    public CellStyle _getCellStyle(Cell cell) throws JSException {
        try {
            // Reads the cached sheet. cell.sheetIdx only chooses which sheet to load when nothing
            // is cached; a negative index means the active sheet.
            return new CellStyle(this.curISheet.getCStyle(cell.getAsCCell()));
        } catch (CException dbE) {
            throw new JSException(dbE);
        } catch (NullPointerException npE) {
            if (null == this.curISheet) {
                if (cell.sheetIdx > -1)
                    _getSheet(cell.sheetIdx);
                else
                    _getSheet(_getActiveSheet());
            }
        }

        // Retries once the sheet has been loaded.
        return _getCellStyle(cell);
    }

    /**
     * Retrieve a cell's Protection directly from server
     */
    public int _getMyPermissionOnCell(Cell cell) throws JSException {
        try {
            // Same load-and-retry scheme as _getCellStyle.
            return this.curISheet.getCellProtection(cell.getAsCCell());
        } catch (CException dbE) {
            throw new JSException(dbE);
        } catch (NullPointerException npE){
            if (null ==this.curISheet) {
                if (cell.sheetIdx > -1)
                    _getSheet(cell.sheetIdx);
                else
                    _getSheet(_getActiveSheet());
            }
        }

        return _getMyPermissionOnCell(cell);
    }

    /**
     * Retrieve a cell's entry string directly from server cache
     */
    public String _getCellEntry(Cell cell) throws JSException {
        try {
            // Same load-and-retry scheme as _getCellStyle.
            return this.curISheet.getCellEntry(cell.getAsCCell());
        } catch (CException dbE) {
            throw new JSException(dbE);
        } catch (NullPointerException npE){
            if (null ==this.curISheet) {
                if (cell.sheetIdx > -1)
                    _getSheet(cell.sheetIdx);
                else
                    _getSheet(_getActiveSheet());
            }
        }

        return _getCellEntry(cell);
    }

    /**
     * Retrieve a cell's HTML string directly from server cache
     */
    public String _getCellHTML(Cell cell, int options) throws JSException {
        try {
            String htmlStyle = this.curISheet.getCellHTML(cell.getAsCCell(), options);
            // Returned with surrounding whitespace trimmed.
            return htmlStyle.trim();
        } catch (CException dbE) {
            throw new JSException(dbE);
        } catch (NullPointerException npE){
            if (null ==this.curISheet) {
                if (cell.sheetIdx > -1)
                    _getSheet(cell.sheetIdx);
                else
                    _getSheet(_getActiveSheet());
            }
        }

        return _getCellHTML(cell, options);
    }

    /**
     * Retrieve a cell's display string directly from server cache
     */
    public String _getCellDisplay(Cell cell) throws JSException {
        try {
            // Uses the CSheet cache, not the ISheet cache, for both the read and the reload.
            return this.curCSheet.getCellData(cell.getAsCCell()).formattedString;
        } catch (CException dbE) {
            throw new JSException(dbE);
        } catch (NullPointerException npE){
            if (null ==this.curCSheet) {
                if (cell.sheetIdx > -1)
                    _getCSheet(cell.sheetIdx);
                else
                    _getCSheet(_getActiveSheet());
            }
        }

        return _getCellDisplay(cell);
    }

    public Color _getBGColor() throws JSException {
        try {
            return SheetProperties.getBGColor(this.curCSheetView);
        }
        catch (CException e) {
            throw new JSException(e);
        }
    }

    /**
     * Retrieve number of sheets directly from server
     */
    public int _getSheetCount() throws JSException {
        String[] sheetNames = null;
        int iRet = 0;

        try {
            sheetNames = super.book.getSheetNames();
            // A null name list counts as zero sheets.
            if (sheetNames != null)
                iRet = sheetNames.length;
        }
        catch (CException e) {throw new JSException(e);}
        return (iRet);
    }

    /**
     * Retrieve the active sheet's index directly from server
     */
    public short _getActiveSheet() throws JSException {
        try {return super.book.getActiveSheet();}
        catch (CException sE) {throw new JSException(sE);}
    }

    /**
     * Set activeSheet on server by passing it a new sheet index
     */
    public void _setActiveSheet(short idx) throws JSException {
        try {super.book.setActiveSheet(idx);}
        catch (CException sE) {throw new JSException(sE);}
    }

    /**
     * Set activeSheet on server by passing it a sheet name
     */
    public void _setActiveSheetUsingString(String name) throws JSException {
        short sheetidx = _getSheetIndexForName(name);
        // -1 is the lookup's "not found" value and becomes error 10002.
        if (sheetidx == -1) {
            // no sheet exists with that name
			throw new JSException((short)10002,
                "No sheet with that name");
        }
        _setActiveSheet(sheetidx);
    }

    /** Get a sheet's index from name or index
     *  @param id the name of the sheet, or the numeric index of the sheet
     *  @return the sheet index; the method returns -1 if no sheet
     *          exists with specified name
     */
    public short _getSheetIndex(String id) throws JSException {
        short idx = -1;

        // Numeric text is taken as an index before any name lookup, so a sheet named "2" is
        // reached as index 2. The index is not range-checked here.
        try { idx = Short.parseShort(id); }
        catch (NumberFormatException nfE) { idx = _getSheetIndexForName(id); }
        return(idx);
    }

    /**
     * Retrieve a sheet's index directly from server
     */
    public short _getSheetIndexForName(String in) throws JSException {
        String[] sheetNames = null;
        int length = -1;

        try {
            sheetNames = super.book.getSheetNames();
            length = sheetNames.length;

            // Returns the first matching name.
            for (short i = 0; i < length; ++i) {
                if (in.equals(sheetNames[i])) {
                    return (i);
                }
            }
        }
        catch (CException sE) {throw new JSException(sE);}

        // no sheet exists with that name
        return (-1);
    }

    public String[] _getRangeDisplay(Range rng) throws JSException {
        // Estimates 16 per cell against the limit. For example, rows 1 to 10 and columns 1 to 5
        // give 10 * 5 * 16 = 800.
        if ((((rng.bottom - rng.top) + 1) * ((rng.right - rng.left) + 1) * 16) >
             super.m_iMaxGetDataSize)
        {
            throw new JSException((short) 21,
                "Range specified greater than " + super.m_iMaxGetDataSize + "K");
        }

        try {
            short sheetIdx = rng.validate(super.book.getActiveSheet(), _getSheetCount());
            CCellData[] returnCCellDataArray =
                _getCSheet(sheetIdx).getRangeData(rng.asCRange());
            // One display string per returned cell, in the order getRangeData gives them.
            String[] returnStringArray = new String[returnCCellDataArray.length];
            for(int i=0;i<returnCCellDataArray.length;i++){
                CCellData myCCellData = returnCCellDataArray[i];
                returnStringArray[i] = myCCellData.formattedString;
            }
            return returnStringArray;
        }
        catch (CException cE) {throw new JSException(cE);}
    }

    public Range _getNamedRange(String rngName) throws JSException {
        NamedRange sRange = null;


        try {
            sRange = super.book.getCBook().getNamedRange(rngName);
            // The sheet index comes from the named range's sheetNMID via the book.
            Range rng = new Range(sRange.range,
                super.book.getIndex(sRange.sheetNMID));
            return(rng);
        }
        catch ( CException cE) {throw new JSException(cE);}

    }

    public JSValue _getCellValue(Cell cell) throws JSException {
        CValue value = null;

        try {
            short sheetIdx = cell.validate(super.book.getActiveSheet(), _getSheetCount());
            ISheet iSheet =  _getSheet(sheetIdx);
            value = iSheet.getCellValue(cell.getAsCCell());
        }
        catch (CException cE) {throw new JSException(cE);}

        return (new JSValue(value));
    }

    /**
     * Update a cell's entry directly on server
     */
    public void _setCellEntry(Cell cell, String in) throws JSException {
        try {
            short sheetIdx = cell.validate(super.book.getActiveSheet(), _getSheetCount());
            // A null entry is stored as a null CValue rather than as entry text.
            if (in == null) {
                // null entry - write as null CValue instead
                CValue cv = new CValue();
                cv.nullVal(false);
                _getCSheet(sheetIdx).setCellValue(cell.getAsCCell(), cv);
            } else {
                _getCSheet(sheetIdx).setCellEntry(cell.getAsCCell(), in);
            }
        }
        catch (CException sE) {
            throw new JSException(sE);
        }
    }

    /**
     * Retrieve the last cell using the CSheet method
     */
    public Cell _getLastCell(short sheetIdx, int rowIdx, int colIdx) throws JSException {
        CCell lastCell = null;

        try {
            lastCell = _getCSheet(sheetIdx).getLastCell(rowIdx, colIdx);
            // The returned cell carries the sheet index that was asked for.
            return (new Cell(lastCell, sheetIdx));
        }
        catch (CException e) {throw new JSException(e);}
    }

    public long wzdate2jdate(double wzDate) {
        // For example, 25569.5 gives 0.5 * 86,400,000 = 43,200,000 ms. The cast truncates toward
        // zero.
        return (long)((wzDate - WZDATEOFJSEPOCH) * MILLISECONDSPERDAY);
    }

    public long jdate2wzdate(long jDate) {
        long wzMillis = (long)(jDate - JSDATEOFWZEPOCH);
        // Returns whole days only. For example, 86,400,000 ms gives (86,400,000 +
        // 2,209,161,600,000) / 86,400,000 = 25570.
        return (long)(wzMillis / MILLISECONDSPERDAY);
    }

    /**
     * Connects to a database through the server session, converting
     * DBException into JSDbException.
     */
    public JSDatabase _dbConnect(String dbConName, String usrName, String dbPwd)
    throws JSDbException {
        try {
            return(new JSDatabase(super.connection.getSession().connect(dbConName, usrName, dbPwd)));
        } catch (DBException dbE) {throw new JSDbException(dbE);}
    }

    public byte[] _getChartAsBytes(String in_strChartName, int in_iImgFormat, short in_iSheetIndex) throws JSException {
        byte [] byteImage = null;

        try {
            byteImage = _getCSheet(in_iSheetIndex).getChart(in_strChartName).getImage(in_iImgFormat);
        }
        catch (CException cE) {throw new JSException(cE);}
        return byteImage;
    }

    public byte[] _newChartAsBytes(String in_template, String in_strFileName, Range in_Range, int in_iWidth, int in_iHeight) throws JSException {
        byte [] byteImage = null;

        try {
            // The range is validated against the book's active sheet, which is why ChartTagServlet
            // sets the active sheet first.
            short sheetIdx = in_Range.validate(super.book.getActiveSheet(), _getSheetCount());
            CChart tempChart = _getCSheet(sheetIdx).newChartImage(in_template, in_strFileName,
                in_Range.asCRange(), in_iWidth, in_iHeight);
            // Always image format 1, the same format ChartTagServlet requests for existing charts.
            byteImage = tempChart.getImage(1);
        }
        catch (CException cE) {
            throw new JSException(cE);
        }
        return byteImage;
    }

}
