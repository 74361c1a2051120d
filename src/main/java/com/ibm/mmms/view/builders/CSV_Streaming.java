/*
 * Writes CSV rows straight to the per-thread response instead of buffering the whole document.
 * Cells collect in currentRow. endRow adds the newline, makes sure the CSV content type and
 * attachment disposition are set, appends the row to ThreadLocalResponse and clears currentRow.
 * getPrepared sets those headers if no row has done so yet, sends the response and returns an
 * empty string. Header renaming, cell escaping and the addedOne comma rule match the buffered CSV
 * builder.
 */
package com.ibm.mmms.view.builders;

import com.ibm.mmms.framework.models.objects.ThreadLocalResponse;
import com.ibm.mmms.models.objects.CDRElementObj;

import java.io.IOException;
import java.util.Vector;

public class CSV_Streaming implements Builder {

	
	private boolean addedOne = false;
	private String currentRow;
	/**
	 * headersSet makes ensureHeadersWritten act only once per builder.
	 */
	private boolean headersSet;
	
	public CSV_Streaming() {
		currentRow = "";
		headersSet = false;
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
		currentRow = currentRow + "\n";
		// IOExceptions are printed, not thrown, and currentRow is cleared whether or not the
		// append succeeded.
		try {
			// The headers are set before the first body text is handed to the response.
			ensureHeadersWritten();
			ThreadLocalResponse.append(currentRow);
		} catch (IOException e) {
			e.printStackTrace();
		}
		currentRow = "";
	}
	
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
		
		int k = 1, j = 0;
		
		int rowSize = elements.size();
		
		// elements must hold at least one entry; the finished header line goes out through endRow
		// like any data row.
		CDRElementObj e = elements.get( j );
		
		currentRow = currentRow + csvField( e.getName() );
		
		for( k=1; k<rowSize; k++ ) {
			e = elements.get( k );
			String name = e.getName();
			if( name.indexOf( "SUM(" ) != -1 ) {
				name = name.substring( 4, name.length() - 1 );
			} else if( name.indexOf( "COUNT(" ) != -1 ) {
				name = "hits";
			}
			currentRow = currentRow + "," + csvField( name );
		}
		
		endRow();
		
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#writeRowValue(com.ibm.mmms.models.objects.CDRElementObj)
	 */
	public void writeRowValue(CDRElementObj e) {

		if( addedOne ) {
			currentRow = currentRow + ",";
		} else {
			addedOne = true;
		}
		
		currentRow = currentRow + csvField( e.getValue() );
	}
	

	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.mmms.view.builders.Builder#getPrepared()
	 */
	public String getPrepared() {
		try {
			ensureHeadersWritten();
			// Only rows already closed by endRow have been appended; cells still waiting in
			// currentRow are not sent here.
			ThreadLocalResponse.send();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The CSV has already been written to the response, so nothing is returned to the caller.
		return "";
	}
	
	private static String csvField( Object o ) {
		String s = String.valueOf( o );
		if( s.indexOf( ',' ) != -1 || s.indexOf( '"' ) != -1 || s.indexOf( '\n' ) != -1 || s.indexOf( '\r' ) != -1 ) {
			return "\"" + s.replace( "\"", "\"\"" ) + "\"";
		}
		return s;
	}
	
	private void ensureHeadersWritten() {
		if(!headersSet) {
			// text/csv with an attachment disposition makes the response a download named
			// export.csv.
			ThreadLocalResponse.setType("text/csv");
			ThreadLocalResponse.setHeader("Content-Disposition", "attachment; filename=export.csv");
			headersSet = true;
		}
	}
	
}
