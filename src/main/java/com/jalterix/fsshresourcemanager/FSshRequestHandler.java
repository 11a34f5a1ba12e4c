package com.jalterix.fsshresourcemanager;

import java.io.PrintWriter;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Turns a line-based request into a reflective call on a new FSshResourceManager and writes the
 * marshalled result to the writer.
 */
public class FSshRequestHandler
{
	FSshResourceManagerState mResourceManagerState;	
	
	/**
	 * These constants are indexes into typeNames and are the case labels in unmarshalArgument, so
	 * both must keep the same order.
	 */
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
		// Same order as typeNames. int and bool map to wrapper classes because dispatch wraps
		// primitive parameter types before it compares them.
		Class<?>[] classes = { String.class, Integer.class, Object[].class, Boolean.class, Map.class, byte[].class };
		for (int i = 0; i < typeNames.length; i++)
		{
			types.put(typeNames[i], classes[i]);
		}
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
		
		// Each argument takes three lines after the method line, so 7 lines give 2 arguments. An
		// incomplete trailing group is ignored.
		Object[] arguments = new Object[(lines.length-1) / 3];
		Class<?>[] argumentTypes = new Class<?>[arguments.length];
		
		// each argument is given as three lines: name, type, value
		for (int i = 1; i + 2 < lines.length; i++)
		{
			String name = lines[i++];
			String type = lines[i++];
			String value = lines[i];
			
			// After the two increments, i is at the value line, so (i-1)/3 is the argument index:
			// i=3 gives 0 and i=6 gives 1.
			arguments[(i-1) / 3] = unmarshalArgument(type, value);
			// An unknown type name leaves null here, so no method matches below.
			argumentTypes[(i-1) / 3] = types.get(type);
		}
		
		// the public method of that name whose parameters take the arguments' types
		Method mthd = null;
		for (Method m : rm.getClass().getMethods())
		{
			Class<?>[] params = m.getParameterTypes();
			for (int p = 0; p < params.length; p++)
			{
				// getParameterTypes returns a copy, so wrapping in place leaves the Method
				// unchanged.
				params[p] = MethodType.methodType(params[p]).wrap().returnType();
			}
			if (m.getName().equals(method) && Arrays.equals(params, argumentTypes))
			{
				mthd = m;
			}
		}
		// With no matching name and signature, nothing is written to the writer.
		if (mthd == null)
		{
			return;
		}
		
		try {
			
			Class<?> retType = mthd.getReturnType();

			// A void method writes nothing, and neither does an invocation that throws.
			if (retType == void.class)
			{
				mthd.invoke(rm, arguments);
			}
			else
			{
				Object retVal = mthd.invoke(rm, arguments);
				String retMarshalled = marshalReturnValue(retType, retVal);
				// Unlike the malformed-request reply, the result is written without a trailing
				// line break.
				writer.write(retMarshalled);
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			// as the servlet ends each request: the thread's database and login state go
			FSshAuthHandler.cleanupThreadLocal();
			FHibernateUtil.cleanupThreadLocal();
		}
	}
	
	/// Arrays are given as comma separated strings, maps as comma separated key=value pairs of strings
	protected Object unmarshalArgument(String type, String value)
	{
		switch (Arrays.asList(typeNames).indexOf(type))
		{
		case typeString:
			return value;
		case typeInt:
			// A value that is not a whole number throws NumberFormatException, which leaves
			// dispatch before its try block.
			return Integer.valueOf(value.trim());
		case typeArray:
			// "1,x,-3" becomes [1, "x", -3]. An empty value gives an empty array, not one empty
			// string.
			return value.isEmpty() ? new Object[0] : Arrays.stream(value.split(",")).map(this::unmarshalElement).toArray();
		case typeBool:
			// Only "true", in any letter case, gives true; anything else gives false.
			return Boolean.valueOf(value.trim());
		case typeMap:
			Map<String, Object> map = new HashMap<String, Object>();
			for (String entry : value.split(","))
			{
				if (entry.contains("="))
				{
					// The key ends at the first '=', so "a=b=c" gives key "a" and value "b=c".
					// Entries without '=' are dropped, a repeated key keeps its last value, and an
					// empty value yields an empty map.
					map.put(entry.substring(0, entry.indexOf('=')), unmarshalElement(entry.substring(entry.indexOf('=') + 1)));
				}
			}
			return map;
		case typeByte:
			// Invalid Base64 throws IllegalArgumentException, which also leaves dispatch before
			// its try block.
			return Base64.getDecoder().decode(value.trim());
		default:
			return null;
		}
	}
	
	/// Elements of arrays and values of maps: whole numbers arrive as int, as over XML-RPC
	private Object unmarshalElement(String value)
	{
		// At most nine digits always fits an int. "1234567890" stays a string and "007" becomes 7.
		return value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value;
	}
	
	/// A map or an array is written as one name line, type line and value line per entry
	/// (the index is the name of an array element), anything else as its value; a map or an array
	/// that is such a value is written on its line as its arguments are given
	protected String marshalReturnValue(Class<?> type, Object value)
	{
		if (value == null)
		{
			return "";
		}
		if (value instanceof byte[])
		{
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		Map<?, ?> entries = null;
		if (value instanceof Map)
		{
			entries = (Map<?, ?>) value;
		}
		else if (value instanceof Object[])
		{
			Map<Object, Object> elements = new java.util.LinkedHashMap<Object, Object>();
			for (Object element : (Object[]) value)
			{
				// An element's position becomes its name, so {"x","y"} is written as entries 0 and
				// 1.
				elements.put(elements.size(), element);
			}
			entries = elements;
		}
		if (entries == null)
		{
			return value.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : entries.entrySet())
		{
			Object v = entry.getValue();
			sb.append(entry.getKey()).append('\n').append(typeName(v)).append('\n');
			if (v instanceof Map)
			{
				sb.append(((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","))).append('\n');
				continue;
			}
			if (v instanceof Object[])
			{
				sb.append(Arrays.stream((Object[]) v).map(String::valueOf).collect(Collectors.joining(","))).append('\n');
				continue;
			}
			// A null value is written as an empty line under type "string".
			sb.append(marshalReturnValue(v == null ? Object.class : v.getClass(), v)).append('\n');
		}
		return sb.toString();
	}
	
	private String typeName(Object value)
	{
		for (int i = 0; i < typeNames.length; i++)
		{
			// The first type in typeNames order that fits wins. Anything unmatched, such as a
			// Long, is named "string".
			if (value != null && types.get(typeNames[i]).isInstance(value))
			{
				return typeNames[i];
			}
		}
		return typeNames[typeString];
	}
}
