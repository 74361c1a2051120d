/*
 * Accumulates a CSV document in memory. setHeaders writes the header line, writeRowValue adds
 * comma-separated cells to the current line, endRow ends the line with a newline, and getPrepared
 * returns all the text so far. addedOne decides whether a cell needs a leading comma, so
 * resetRowAdder must run before each new row or that row starts with a comma.
 */
package com.ibm.mmms.view.builders;

import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Vector;

public class CSV implements Builder {

	private StringBuffer sb;
	
	static final String copyright() { 
		return "\n\nLicensed Materials - Property of IBM\n" +
				"Package: com.ibm.mmms\n" +
				"(C) Copyright IBM Corp. 2009. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; 
	}
	
	public CSV() {
		
		sb = new StringBuffer();
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#prepareRow()
	 */
	public void prepareRow() {
		// for CSV there is nothing to do with this part.
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#endRow()
	 */
	public void endRow() {
		sb.append( "\n" );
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
		
		// elements must hold at least one entry, because get(0) throws on an empty vector; the
		// first column keeps its raw name.
		int k = 1, j = 0;
		
		int rowSize = elements.size();
		
		CDRElementObj e = elements.get( j );
		sb.append( csvField( e.getName() ) );
		
		for( k=1; k<rowSize; k++ ) {
			e = elements.get( k );
			String name = e.getName();
			// Later columns rename aggregates. SUM(bytes) becomes bytes by dropping four leading
			// characters and one trailing character, and any name containing COUNT( becomes hits.
			if( name.indexOf( "SUM(" ) != -1 ) {
				name = name.substring( 4, name.length() - 1 );
			} else if( name.indexOf( "COUNT(" ) != -1 ) {
				name = "hits";
			}
			sb.append( "," + csvField( name ) );
		}
		
		endRow();
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#writeRowValue(com.ibm.mmms.models.objects.CDRElementObj)
	 */
	public void writeRowValue( CDRElementObj e ) {
		
		if( addedOne ) {
			sb.append( "," );
		} else {
			addedOne = true;
		}
		
		sb.append( csvField( e.getValue() ) );
		
	}
	

	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#getPrepared()
	 */
	public String getPrepared() {
		// Neither closes nor clears the buffer, so repeated calls return the same text plus
		// anything written since.
		return sb.toString();
	}
	
	/**
	 * Quotes a value only when it contains a comma, a quote, CR or LF, and doubles inner quotes:
	 * a"b,c becomes "a""b,c". A null value becomes the text null.
	 */
	public static String csvField( Object o ) {
		String s = String.valueOf( o );
		if( s.indexOf( ',' ) != -1 || s.indexOf( '"' ) != -1 || s.indexOf( '\n' ) != -1 || s.indexOf( '\r' ) != -1 ) {
			return "\"" + s.replace( "\"", "\"\"" ) + "\"";
		}
		return s;
	}
	
}
