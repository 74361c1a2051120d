package com.ibm.mmms.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container class used to dynamically construct and call a controller class by name through reflection
 *
 */
public class ClassConstructor {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private static final Log log = LogFactory.getLog(ClassConstructor.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Constructs the requested controller and invokes the requested action on it.
	 * The controller must implement active() and inactive(): when active() returns true the action method is invoked, otherwise inactive() is invoked.
	 * If the controller cannot be constructed the DefaultController is used. If the method cannot be found defaultAction() is invoked,
	 * and if processing fails processerrorAction() is invoked.
	 * @param constructorClass Name of the controller class in the com.ibm.mmms.controllers package
	 * @param action Name of the action method being invoked
	 * @param params HTTP parameters from servlet
	 * @return Result of the invoked method, or null if invocation failed
	 */
	public static Object invoke(String constructorClass, String action, Hashtable<String,String> params){
		constructorClass = "com.ibm.mmms.controllers." + constructorClass;
		Class<?> cl = null;
		Constructor<?> constructor = null;
		Object invoker = null;
		try{
			cl = Class.forName( constructorClass  );
			constructor = cl.getConstructor(new Class<?>[]{Hashtable.class});
			invoker = constructor.newInstance( new Object[]{params} );
		} 
		catch( Exception ex ){
			log.error("Class invoke failed", ex);
			constructorClass = "com.ibm.mmms.controllers.DefaultController";
			try{
				cl = Class.forName( constructorClass  );
				constructor = cl.getConstructor(new Class<?>[]{Hashtable.class});
				invoker = constructor.newInstance( new Object[]{params} );
			}
			catch(Exception f) {
				log.error("Default constructor failed to initialize", f);	
			}		
		}		
		Class<?>[] arguements = null;
		Method objMethod = null;
		Object result = null;
		try {
			arguements = new Class[0];				
			objMethod = cl.getMethod("active", arguements);
			if (isDebug) {log.debug("Testing API availablity");}
			result = objMethod.invoke(invoker,(Object[])arguements);
			
			if (isDebug) {log.debug(result.toString());}
			boolean isCalled = !result.toString().isEmpty() ? Boolean.parseBoolean(result.toString()) : false;
			if(isCalled) {
				arguements = new Class[0];				
				objMethod = cl.getMethod(action, arguements);		
				if (isDebug) {log.debug("Constructed " + constructorClass + " and executing " + action);}
				result = objMethod.invoke(invoker, (Object[])arguements);						
			}
			else {
				arguements = new Class[0];				
				objMethod = cl.getMethod("inactive", arguements);
				if (isDebug) {log.debug("Constructed " + constructorClass + " and executing " + action);}
				result = objMethod.invoke(invoker,(Object[])arguements);					
			}
			
			return result;
		} catch (NoSuchMethodException ex) {
			log.error("Method invoke failed on " + action, ex);
			action = "defaultAction";
			try{
				arguements = new Class[0];
				objMethod = cl.getMethod(action, arguements); 
				result = objMethod.invoke(invoker, (Object[])arguements);
				return result;
			}
			catch(Exception f) {
				log.error("Default method for " + constructorClass + " failed to invoke", f);
			}
		} catch (Exception ex) {
			log.error("Processing failed on " + action, ex);	
			action = "processerrorAction";
			try{
				arguements = new Class[0];
				objMethod = cl.getMethod(action, arguements); 
				result = objMethod.invoke(invoker, (Object[])arguements);
				return result;
			}
			catch(Exception f) { 
				log.error("Default process failed method for " + constructorClass + " failed to invoke", f);
			}
		}
		return null;
	}
	/**
	 * Looks up the constructor of the class that will be used to execute the plug-in method.
	 * @param pack Package prefix of the plug-in class
	 * @param constructClass Name of the plug-in object class; it is capitalized before lookup
	 * @param args Parameter types of the wanted constructor
	 * @return The matching constructor, or null if it could not be found
	 */
	public static Constructor<?> constructPlugin(String pack, String constructClass, Class<?>... args){
		Class<?> cl = null;
		if (isDebug) {log.debug("Constructing plugin object");}
		try{
			constructClass = constructClass.substring(0,1).toUpperCase() + constructClass.substring(1, constructClass.length()).toLowerCase();
		}
		catch(Exception ex) {
			
		}
		constructClass = pack + constructClass	;		
		try{
			cl = Class.forName( constructClass  );
			return cl.getConstructor(args);
		} 
		catch( Exception ex ){
			log.error("Class invoke failed", ex);
			return null;
		}
	}
	/**
	 * Invokes a no-argument method on the plug-in object
	 * @param t Plug-in object
	 * @param exec Name of the method that is to be invoked
	 * @return Result of the method, or null if invocation failed
	 */
	public static Object executePlugin(Object t, String exec) {
		Class<?>[] arguements = null;
		Method objMethod = null;
		Object result = null;	
		
		Class<?> c = t.getClass();
		try {
			arguements = new Class[0];				
			objMethod = c.getMethod(exec, arguements);				
			result = objMethod.invoke(t,(Object[])arguements);		
			return result;
		} 
		catch (Exception ex) {
			log.error("Method invoke failed on " + exec);	
		}
		return null;	
	}	
}
