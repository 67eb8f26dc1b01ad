/*
 * Runs one call from a remote client against the JSClientSession stored in the HTTP session. The
 * request body is a Java serialization stream holding a method name, an argument count and the
 * arguments; the response body is the serialized return value, or the exception the call ended
 * with. Only names in METHODS are looked up, and only classes in ARGUMENT_CLASSES may be
 * deserialized. A "getEvents" call skips all of this and sends the session's queued event stream
 * as it is.
 */
package com.drabevan.jsheet.taglib.servlets;

import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSClientProxy  extends HttpServlet
{
	/** The JSClientSession methods that the applet may call. */
	private static final List METHODS = Arrays.asList(new String[] {
		"_getCellEntry", "_getCellDisplay", "_getCellHTML", "_setCellEntry", "_getRangeDisplay",
		"_getNamedRange", "_getSheetCount", "_getActiveSheet", "_setActiveSheet",
		"_setActiveSheetUsingString", "_getSheetIndex", "_getSheetIndexForName", "_getLastCell",
		"saveBook", "echo", "reverseEcho", "getCellHTML"});

	/** The classes that a request may carry: the arguments of those methods. */
	private static final List ARGUMENT_CLASSES = Arrays.asList(new String[] {
		"java.lang.Number", "java.lang.Integer", "java.lang.Short",
		"com.drabevan.jwc.jsheet.Cell", "com.drabevan.jwc.jsheet.Range"});

	public void init() throws ServletException
	{
	}
	public void destroy()
	{
	}

	protected void service(HttpServletRequest request,HttpServletResponse response) 
		throws ServletException, IOException
	{
		response.setContentType("application/octet-stream");
		ByteArrayOutputStream temp_bos = null; 
		Object returnvalue = null;
		boolean isReturnNull = false;
		try{
			// Strings are serialized without a class descriptor, so the method name passes this
			// filter; Integer and Short bring the descriptor of their superclass Number, which is
			// why Number is listed.
			ObjectInputStream in = new ObjectInputStream(request.getInputStream()){
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!ARGUMENT_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not an argument class");
					return super.resolveClass(desc);
				}
			};
			String methodName = (String)in.readObject();
			System.out.println("Servlet: methodName is " + methodName);
			try{
     			// getSession() creates a session when none exists, so a new caller gets the
     			// "cannot find client" JSException back as the value.
     			JSClientSession cl = (JSClientSession)request.getSession().getAttribute("jsclient");
				if(cl == null){
					returnvalue = new JSException((short)1234,"cannot find client");
				}
				else{
					if(methodName.equals("getEvents")){
						isReturnNull = true;
						temp_bos = cl.getEvents();
					}
					else{
						// A count of zero or less leaves values and classes null, which only a
						// parameterless method fits.
						int length = in.readInt();

						Object[] values = null;
						Class[] classes = null;
						if(length > 0)
						{	
							values = new Object[length];
							classes = new Class[length];
							for(int i=0;i<length;i++)
							{
								values[i] = in.readObject();
								// A null argument has no class; fits accepts it for any
								// non-primitive parameter.
								classes[i] = values[i] == null ? null : values[i].getClass();
							}					
						}
						Method meth = null;
						// getMethods includes inherited public methods, and the first one that
						// fits is taken.
						Method[] methods = METHODS.contains(methodName) ? cl.getClass().getMethods() : new Method[0];
						for(int m=0;m<methods.length && meth == null;m++)
						{
							if(methods[m].getName().equals(methodName) && fits(methods[m].getParameterTypes(),classes))
								meth = methods[m];
						}
						if(meth == null)
							throw new NoSuchMethodException(methodName);
		    			returnvalue = meth.invoke(cl,values);
					}
				} 

			}catch(NoSuchMethodException ne){
				returnvalue = ne;
				System.out.println("Servlet: NoSuchMethodException");
			}catch(IllegalAccessException ie){
				returnvalue = ie;
				System.out.println("Servlet: IllegalAccessException");
			}catch(InvocationTargetException targetException){
				System.out.println("Servlet: InvocationTargetException");
				// The method's own exception is returned instead of the reflection wrapper.
				returnvalue = targetException.getTargetException();
			}
		}
		catch(ClassNotFoundException ce){
			returnvalue = ce;
			System.out.println("Servlet: ClassNotFoundException");
		}
		catch(IOException io){
			returnvalue = io;
			System.out.println("Servlet: IOException");
		}
		catch(Exception e1){
			returnvalue = e1;
			System.out.println("Servlet: Exception");
		}
		if(!isReturnNull){
			temp_bos = new ByteArrayOutputStream();
			ObjectOutputStream obOut = new ObjectOutputStream(temp_bos);
			obOut.writeObject(returnvalue);
			obOut.close();
		}
		// For getEvents the buffer is the session's shared event stream, which addEvent also
		// locks. reset empties it after sending, and since getEvents has set eventStreamSent, the
		// next event starts a new object stream header.
		synchronized(temp_bos){
			response.setContentLength(temp_bos.size());
			OutputStream out = response.getOutputStream();
			temp_bos.writeTo(out);
			out.close();
			temp_bos.reset();
		}

	}

	/**
	 * Whether arguments of those runtime classes may be passed to parameters of
	 * those types: a wrapper passes for its primitive type, null (no class) for
	 * any other type.
	 */
	private static boolean fits(Class[] types, Class[] classes)
	{
		if(types.length != (classes == null ? 0 : classes.length))
			return false;
		for(int i=0;i<types.length;i++)
		{
			// Primitive parameter types become their wrappers and other types stay as they are;
			// for example int gives Integer, so an Integer argument fits _getCellHTML(Cell, int).
			Class type = MethodType.methodType(types[i]).wrap().returnType();
			if(classes[i] == null ? types[i].isPrimitive() : !type.isAssignableFrom(classes[i]))
				return false;
		}
		return true;
	}
}
