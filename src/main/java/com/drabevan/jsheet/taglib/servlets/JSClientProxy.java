package com.drabevan.jsheet.taglib.servlets;

import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSClientProxy  extends HttpServlet
{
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
			ObjectInputStream in = new ObjectInputStream(request.getInputStream());
			String methodName = (String)in.readObject();
			System.out.println("Servlet: methodName is " + methodName);
			try{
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
								classes[i] = values[i].getClass();
							}					
						}
		    			Method meth = cl.getClass().getMethod(methodName,classes);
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
		if(isReturnNull == false){
			temp_bos = new ByteArrayOutputStream();
			ObjectOutputStream obOut = new ObjectOutputStream(temp_bos);
			obOut.writeObject(returnvalue);
			obOut.close();
		}
		synchronized(temp_bos){
			response.setContentLength(temp_bos.size());
			OutputStream out = response.getOutputStream();
			temp_bos.writeTo(out);
			out.close();
			temp_bos.reset();
		}

	}
}
