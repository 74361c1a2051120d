/*
 * Builds a JSON array in memory with one object per row. The constructor opens the array,
 * prepareRow opens an object, writeRowValue adds name/value pairs, endRow closes the object, and
 * getPrepared closes the array and returns the text. writeNL tracks rows and addedOne tracks pairs
 * within a row, so resetRowAdder is needed between rows. Two rows give [\n\t{...},\n\t{...}\n].
 */
package com.ibm.mmms.view.builders;

import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.utils.Helper;

import java.util.Vector;

public class JSON implements Builder {

	private StringBuffer sb;
	/**
	 * writeNL stays false until the first row, so only the later rows are preceded by ",\n".
	 */
	private boolean writeNL = false;
	
	static final String copyright() { 
		return "\n\nLicensed Materials - Property of IBM\n" +
				"Package: com.ibm.mmms\n" +
				"(C) Copyright IBM Corp. 2009. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; 
	}
	
	public JSON() {
		
		sb = new StringBuffer();
		
		sb.append( "[\n" );
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#prepareRow()
	 */
	public void prepareRow() {
		
		if( writeNL ) {
			
			sb.append( ",\n" );
			
		}
		else {
			
			writeNL = true;
			
		}
		
		sb.append( "\t{" );
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#endRow()
	 */
	public void endRow() {
		
		sb.append( "}" );
		
	}
	
	private boolean addedOne = false;
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#resetRowAdder()
	 */
	public void resetRowAdder() {
		addedOne = false;
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#setHeaders(java.util.Vector)
	 */
	public void setHeaders( Vector<CDRElementObj> elements ) {
		// not required in JSON
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#writeRow(java.lang.String)
	 */
	public void writeRow( String row ) {
		
		// row is inserted as raw text between the braces without escaping, so it must already be
		// valid object members.
		prepareRow();
		
		sb.append( row );
		
		endRow();
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#writeRowValue(com.ibm.mmms.models.objects.CDRElementObj)
	 */
	public void writeRowValue( CDRElementObj e ) {
		
		// getType() must be non-null. Values typed string or text are quoted, and all other values
		// are written bare as numbers.
		boolean nonNumeric = e.getType().equals( "string" ) || e.getType().equals( "text" );
		String name = e.getName();
		
		// SUM(bytes) becomes the key bytes and is forced bare even when its type is text. A name
		// containing COUNT( becomes hits, and its type decides whether the value is quoted.
		if( name.indexOf( "SUM(" ) != -1 ) {
			name = name.substring( 4, name.length() - 1 );
			nonNumeric = false;
		} else if( name.indexOf( "COUNT(" ) != -1 ) {
			name = "hits";
		}
		
		if( addedOne ) {
			sb.append( ", " );
		}
		
		// With name bytes and numeric value 42, this writes "bytes": 42; every later pair in the
		// row is preceded by ", ".
		sb.append( "\"" + jsonEscape( name ) + "\": " );
		
		if( nonNumeric ) {
			sb.append( "\"" + jsonEscape( String.valueOf( e.getValue() ) ) + "\"" );
		} else {
			// a missing (null or empty) value is written as the JSON literal null
			sb.append( Helper.validate( e.getValue() ) ? e.getValue() : "null" );
		}
		
		addedOne = true;
		
	}
	
	private static String jsonEscape( String s ) {
		StringBuilder out = new StringBuilder( s.length() + 16 );
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch( c ) {
				case '"': out.append( "\\\"" ); break;
				case '\\': out.append( "\\\\" ); break;
				case '\n': out.append( "\\n" ); break;
				case '\r': out.append( "\\r" ); break;
				case '\t': out.append( "\\t" ); break;
				case '\b': out.append( "\\b" ); break;
				case '\f': out.append( "\\f" ); break;
				default:
					if( c < 0x20 || c == '\u2028' || c == '\u2029' ) {
						out.append( String.format( "\\u%04x", (int) c ) );
					} else {
						out.append( c );
					}
			}
		}
		return out.toString();
	}
	

	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#getPrepared()
	 */
	public String getPrepared() {
		
		// Each call appends another closing bracket, so call it once, after the last row. With no
		// rows the result is [, a blank line, then ].
		sb.append( "\n]" );
		
		return sb.toString();
		
	}
	
}
