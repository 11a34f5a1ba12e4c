package com.jalterix.fsshresourcemanager;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FSshRequestHandler
{
	FSshResourceManagerState mResourceManagerState;	
	
	private final int typeString = 0;
	private final int typeInt = 1;
	private final int typeArray = 2;
	private final int typeBool = 3;
	private final int typeMap = 4;
	private final int typeByte = 5;
	private final String[] typeNames = { "string", "int", "array", "bool", "map", "byte" };
	
	private final Map<String,Class<?>> types = new HashMap<String,Class<?>>();
	
	public FSshRequestHandler(
			FSshResourceManagerState state)
	{
		mResourceManagerState = state;
	}

	/// Parses a "method=..." request and invokes the named method on a new FSshResourceManager,
	/// writing the marshalled return value to the writer.
	public void dispatch( String data, PrintWriter writer )
	{
		String[] lines = data.split("\n");

		if( ! lines[0].startsWith("method=") )
		{
			writer.println( "Malformed request" );
			return; // no match to begin request - drop the request
		}
		
		// extract the method name from character 7 to the end of the string
		String method = lines[0].substring(7); 
	
		// remove the service prefix from the method name
		method = method.replace( "sshResourceManager.", "" );  
		
		FSshResourceManager rm = new FSshResourceManager();
		rm.init(mResourceManagerState);
		
		Method mthd;
		try {
			mthd = rm.getClass().getMethod(method);
		} catch (SecurityException e) {
			return;
		} catch (NoSuchMethodException e) {
			return;
		}
		
		Object[] arguments = new Object[lines.length-1];
		
		// each argument is given as three lines: name, type, value
		for (int i = 1; i < lines.length; i++)
		{
			String name = lines[i++];
			String type = lines[i++];
			String value = lines[i];
			
			arguments[i-1] = unmarshalArgument(type, value);
		}
		
		try {
			
			Class<?> retType = mthd.getReturnType();

			if (retType == null)
			{
				mthd.invoke(rm, arguments);
			}
			else
			{
				Object retVal = mthd.invoke(rm);
				String retMarshalled = marshalReturnValue(retType, retVal);
				writer.write(retMarshalled);
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	protected Object unmarshalArgument(String type, String value)
	{
		return null;
	}
	
	protected String marshalReturnValue(Class<?> type, Object value)
	{
		return "";
	}
}
