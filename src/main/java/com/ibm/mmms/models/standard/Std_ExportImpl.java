/*
 * Wraps an ExportObj that holds one export's accumulated text, values and elements, and links it
 * to the cache under the service id as a dependency. Both constructors set the service id and sort
 * direction and then probe the cache. On a hit, e is replaced by the cached export and _exists
 * becomes true. appendData returns false here and is left for subclasses to merge new rows into
 * _fileData. addToCache stores e.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Export;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.ExportObj;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_ExportImpl implements Export {
	
	public boolean _exists = false;
	public ExportObj e = new ExportObj();

	protected static final Log log = LogFactory.getLog(Std_ExportImpl.class);

	public Std_ExportImpl(String name, String sid, String order)
	{
		e.setName(name);
		e.setSID(sid);
		
		// Only "desc", in any case, switches to descending. Null or any other value keeps the
		// default order of ExportObj.
		if(order != null && order.equalsIgnoreCase("desc"))
			e.setIsASC(false);
		
		exportLookup();
	}
	
	public Std_ExportImpl(Object vpk, String sid, String order)
	{
		e.setSID(sid);
		
		if(order != null && order.equalsIgnoreCase("desc"))
			e.setIsASC(false);
		
		exportLookup();
	}
	
	public boolean appendData(Object dataRows, String combine, String count)
	{
		return false;
	}

	public String getTextString() 
	{
		return e._fileData;
	}
	
	public Vector<String> getValues()
	{
		return e._values;
	}
	
	public Vector<CDRElementObj> getElements()
	{
		return e._elements;
	}
	
	public long getLastRecordID()
	{
		return e.getRecordID();
	}
	
	public void setLastRecordID(long id)
	{
		this.e.setRecordID(id);
	}
	
	public void setText(String data) 
	{
		e._fileData = data;
	}
	
	public void setSID(String sid)
	{
		e._sid = sid;
	}
	
	public void addToCache()
	{
		try {
			//puts the parsed export data in cache
			CacheManager.getInstance().getCache().putWithDependency(e, e._sid);
		}catch(NullCacheException ex){
			if(Config.cache)log.warn("Error adding model in cache: " + e.getIdentityKey() + " " + ex.getMessage());
		}catch(Exception ej){
			if(Config.cache)log.warn("Error adding model to cache: " + e.getIdentityKey(), ej);
		}
		// Set even when the cache put fails, so exists() reports a call to addToCache, not a
		// confirmed cache entry.
		_exists=true;
	}
	
	/**
	 * Returns the cached export and adopts it as e on a hit. Returns null on a miss or cache
	 * error, and e and _exists then stay as they were.
	 */
	public ExportObj exportLookup()
	{
		ExportObj tmp = null;

		try {
			tmp = (ExportObj) CacheManager.getInstance().getCache().getWithDependency(e, e._sid);
		}catch(NullCacheException ex){
			if(Config.cache)log.warn("Error getting model in cache: " + e.getIdentityKey() + " " + ex.getMessage());
		}catch(Exception ej){
			if(Config.cache)log.warn("Error getting model: " + e.getIdentityKey(), ej);
		}

		if(tmp!=null){
			//we found a hit - export already exists in cache so replace e with it
			e = tmp;	
			_exists = true;
			return e;
		}
		return null;
	}
	
	public boolean exists()
	{
		return _exists;
	}
}
