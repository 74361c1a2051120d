/*
 * Streams a JSON array of row objects to the per-thread response. currentRow holds text not yet
 * written: the constructor seeds it with the opening bracket, prepareRow adds a separator and an
 * opening brace, and writeRowValue adds pairs. endRow closes the brace, appends currentRow to
 * ThreadLocalResponse and clears it. Each row's ",\n" separator therefore goes out with that row,
 * and the opening bracket goes out with the first row. getPrepared appends and sends the closing
 * bracket and returns an empty string; pair formatting and escaping follow the buffered JSON
 * builder.
 */
package com.ibm.mmms.view.builders;

import com.ibm.mmms.framework.models.objects.ThreadLocalResponse;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.utils.Helper;

import java.io.IOException;
import java.util.Vector;

public class JSON_Streaming implements Builder {

	private String currentRow;
	private boolean writeNL = false;
	private boolean headersSet;
	
	public JSON_Streaming() {
		
		currentRow = "";
		// The opening bracket waits in currentRow until the first endRow or getPrepared writes it
		// out.
		currentRow = currentRow + "[\n";
		headersSet = false;
	}

	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#prepareRow()
	 */
	public void prepareRow() {
		
		if( writeNL ) {
			currentRow = currentRow + ",\n";
		} else {
			writeNL = true;
		}
		
		currentRow = currentRow + "\t{";
		
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#endRow()
	 */
	public void endRow() {
		
		currentRow = currentRow + "}";
		// IOExceptions are printed, not thrown, and currentRow is cleared either way.
		try {
			// The content type is set before the first text is appended.
			ensureHeadersWritten();
			ThreadLocalResponse.append(currentRow);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		currentRow = "";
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
		
		prepareRow();
		
		currentRow = currentRow + row;
		
		endRow();
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#writeRowValue(com.ibm.mmms.models.objects.CDRElementObj)
	 */
	public void writeRowValue( CDRElementObj e ) {
		
		// getType() must be non-null; string and text values are quoted and escaped, and all
		// others are written bare.
		boolean nonNumeric = e.getType().equals( "string" ) || e.getType().equals( "text" );
		String name = e.getName();
		
		// SUM(x) becomes the key x and is written bare; a name containing COUNT( becomes hits.
		if( name.indexOf( "SUM(" ) != -1 ) {
			name = name.substring( 4, name.length() - 1 );
			nonNumeric = false;
		} else if( name.indexOf( "COUNT(" ) != -1 ) {
			name = "hits";
		}
		
		if( addedOne ) {
			currentRow = currentRow + ", ";
		}
		
		currentRow = currentRow + "\"" + jsonEscape( name ) + "\": ";
		
		if( nonNumeric ) {
			currentRow = currentRow + "\"" + jsonEscape( String.valueOf( e.getValue() ) ) + "\"";
		} else {
			// A missing (null or empty) value is written as the JSON literal null.
			currentRow = currentRow + (Helper.validate(e.getValue()) ? e.getValue() : "null");
		}
		
		addedOne = true;
		
	}
	
	/**
	 * Same escaping as the buffered JSON builder: a"b becomes a\"b, and a newline becomes \n.
	 */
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
		
		// With no rows, currentRow still holds the opening bracket, so the whole output is [\n\n].
		// Call this once, after the last endRow.
		currentRow = currentRow + "\n]";
		try {
			ensureHeadersWritten();
			ThreadLocalResponse.append(currentRow);
			// send() follows the final append, so the closing bracket is part of the sent body.
			ThreadLocalResponse.send();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	private void ensureHeadersWritten() {
		if(!headersSet) {
			
			// Sets the content type to text once per builder; headersSet keeps later calls from
			// repeating it.
			ThreadLocalResponse.setType("text");
			headersSet = true;
			
		}
	}
	
}
