package com.ibm.mmms.models.exception;

/**
 *
 * NullCacheException 
 *
 * Thrown when the cache is used while none is configured
 *
 */

public class NullCacheException extends ServiceException{
	private static final long serialVersionUID = 1L;
	public NullCacheException(String msg){
		super(msg);
	}
}
