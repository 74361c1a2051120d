/*
 * Builds Atom entry XML as plain text, one entry per data row, and collects the kept entries in a
 * buffer that callers read with getBufferedRows and place inside a feed. Each writeFeedRow call
 * first builds the entry header in a scratch builder. It moves that header to the output buffer
 * only when a non-empty column appears, then clears the scratch builder, so a row whose columns
 * are all null or empty leaves nothing behind. Column tags come from the column descriptor vector,
 * matched to row values by position.
 */
package com.ibm.mmms.utils;

import com.ibm.mmms.models.objects.CDRElementObj;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Vector;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.DateTime;

public class BaseFeedWriter {

	private static final String FEED_INDENT = "  ";
	public static final String FEED_EOL = "\r\n";

	private static final String ENTRY_OPEN = "<entry xmlns=\"http://www.w3.org/2005/Atom\">";
	private static final String ENTRY_CLOSE = "\r\n</entry>";
	private static final String ENTRY_AUTHOR_OPEN = FEED_EOL + FEED_INDENT + "<author>" + FEED_EOL + FEED_INDENT +  FEED_INDENT + "<name>";
	private static final String ENTRY_AUTHOR_CLOSE = "</name>" + FEED_EOL + FEED_INDENT + "</author>";
	private static final String ENTRY_TITLE_OPEN = FEED_EOL + FEED_INDENT + "<title type=\"text\">";
	private static final String ENTRY_TITLE_CLOSE = "</title>";
	private static final String ENTRY_ID_OPEN = FEED_EOL + FEED_INDENT + "<id>";
	private static final String ENTRY_ID_CLOSE = "</id>";
	private static final String ENTRY_SUMMARY_OPEN = FEED_EOL + FEED_INDENT + "<summary type=\"text\">";
	private static final String ENTRY_SUMMARY_CLOSE = "</summary>";
	private static final String ENTRY_UPDATED_OPEN = FEED_EOL + FEED_INDENT + "<updated>";
	private static final String ENTRY_UPDATED_CLOSE = "</updated>";
	private static final String ENTRY_CONTENT_OPEN = FEED_EOL + FEED_INDENT + "<content type=\"application/xml\">";
	private static final String ENTRY_CONTENT_CLOSE = FEED_EOL + FEED_INDENT + "</content>";
	private static final String ENTRY_ROW_OPEN = FEED_EOL + FEED_INDENT + FEED_INDENT + "<row xmlns=\"http://www.ibm.com/xmlns/atom/content/datarow/1.0\">";
	private static final String ENTRY_ROW_CLOSE = FEED_EOL + FEED_INDENT + FEED_INDENT + "</row>";

	/**
	 * Prefix for each column element: a line break plus three indent levels, which puts columns
	 * one level inside the row element.
	 */
	private static final String indent = FEED_EOL + FEED_INDENT + FEED_INDENT + FEED_INDENT;
	private static final String FEED_ENTRY_ID_PREFIX = "urn:uuid:";
	private static final String FEED_ENTRY_SUMMARY = "Atom Feed entry ";
	
	/**
	 * Scratch space for the current entry's header and any empty columns that come before its
	 * first non-empty one; it is emptied at the end of every writeFeedRow call.
	 */
	StringBuilder sb;
	DateTime dateFormatter;
	Vector<CDRElementObj> colNames;
	/**
	 * Holds every kept entry from all writeFeedRow calls so far, in call order; nothing here
	 * clears it.
	 */
	StringBuffer outputBuffer = new StringBuffer();
	boolean writeAuthor;
	
	public BaseFeedWriter(OutputStreamWriter writer, Vector<CDRElementObj> columnNames,
			boolean writeAuthor, Factory factory) {
		this.colNames = columnNames;
		this.writeAuthor = writeAuthor;
		sb = new StringBuilder();
		// A single Abdera date object is reused for every entry's updated stamp and reset to the
		// current time for each row.
		dateFormatter = factory.newEdited();
		
	}
	
	public BaseFeedWriter(Vector<CDRElementObj> columnNames,
			boolean writeAuthor, Factory factory) {
		this.outputBuffer = new StringBuffer();
		this.colNames = columnNames;
		this.writeAuthor = writeAuthor;
		sb = new StringBuilder();
		dateFormatter = factory.newEdited();
	}
	
	public static OutputStreamWriter createFeedWriter(OutputStream out, Charset charset) {
		return charset == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset);
	}
	
	/**
	 * Returns true if an entry was appended, and false for a null, empty or all-blank row. end is
	 * the number of columns to write and must not exceed rowContent.length or colNames.size(). For
	 * columns [a, b] and row ["", "5"], the header and <a></a> wait in sb until b is reached, then
	 * move to outputBuffer, followed by <b>5</b>.
	 */
	public boolean writeFeedRow(String title, 
						 String author,
						 int rowNumber,
						 String[] rowContent,
						 int end) throws IOException {
		
		if(rowContent == null) return false;
		if(rowContent.length == 0) return false;
		
		sb.append(ENTRY_OPEN);
		sb.append(ENTRY_TITLE_OPEN);
		sb.append(title);
		sb.append(ENTRY_TITLE_CLOSE);
		sb.append(ENTRY_ID_OPEN);
		// Ids and summaries count rows from one, so rowNumber 0 gives urn:uuid:1.
		sb.append(FEED_ENTRY_ID_PREFIX + (rowNumber+1));
		sb.append(ENTRY_ID_CLOSE);
		sb.append(ENTRY_UPDATED_OPEN);
		dateFormatter.setDate(new Date());
		sb.append(dateFormatter.getString());
		sb.append(ENTRY_UPDATED_CLOSE);
		if (writeAuthor){
			sb.append(ENTRY_AUTHOR_OPEN);
			sb.append(author);
			sb.append(ENTRY_AUTHOR_CLOSE);			
		}
		sb.append(ENTRY_SUMMARY_OPEN);
		sb.append(FEED_ENTRY_SUMMARY + (rowNumber+1));
		sb.append(ENTRY_SUMMARY_CLOSE);
		sb.append(ENTRY_CONTENT_OPEN);
		sb.append(ENTRY_ROW_OPEN);
		
		boolean atLeastOneColumn = false;
		
		for(int k=0; k<end; k++){
			// An aggregate column (SUM(x), COUNT(*)) is written under its nickname.
			String tag = colNames.get(k).getNickname() != null ? colNames.get(k).getNickname() : colNames.get(k).getName();
			// Only a non-null, non-empty value is escaped and written as element text; the first
			// such value flushes the pending header.
			if(rowContent[k] != null && rowContent[k].length() != 0){
				if(! atLeastOneColumn){
					outputBuffer.append(sb.toString());
					atLeastOneColumn = true;
				}
				outputBuffer.append(indent);
				outputBuffer.append("<"+tag+">");
                outputBuffer.append(Helper.escapeXMLString(rowContent[k]));
				outputBuffer.append("</"+tag+">");
			} else if(! atLeastOneColumn){ //null column
				sb.append(indent);
				sb.append("<"+tag+">");
				sb.append("</"+tag+">");
			} else{ //null column (atLeastOneColumn = true)				
				outputBuffer.append(indent);
				outputBuffer.append("<"+tag+">");
				outputBuffer.append("</"+tag+">");
			}
			
		}
		// Clearing here drops the pending header when every column was blank, and keeps a flushed
		// header from being written a second time on the next call.
		sb.delete(0, sb.length());
		
		if(atLeastOneColumn){ //don't output any rows if all columns are null
			outputBuffer.append(ENTRY_ROW_CLOSE);
            outputBuffer.append(ENTRY_CONTENT_CLOSE);
            outputBuffer.append(ENTRY_CLOSE);
            outputBuffer.append(FEED_EOL);
            return true;
		}
		
        return false;
		 
	}
	
	public String getBufferedRows(){
		return outputBuffer.toString();
	}
	
}
