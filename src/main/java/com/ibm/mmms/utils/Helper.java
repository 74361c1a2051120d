package com.ibm.mmms.utils;

import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.sql.DecimalParamSQL;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.abdera.Abdera;
import org.apache.abdera.util.AbstractWriter;
import org.apache.abdera.writer.WriterOptions;

public class Helper {
	
static final String copyright(){
	return (
		"\n\n"+
		"Licensed Materials - Property of Example Vendor\n"+
		"Package: com.ibm.mmms\n"+
		"(C) Copyright Example Vendor 2009. All Rights Reserved.\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
  	"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" + 
		"\n\n"
	);
}

	/**
	 * Returns false only for null or ""; whitespace-only strings pass.
	 */
	public static boolean validate(String s){
		if (s == null || "".equals(s)){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * type must not be null. "int" also accepts values that fit only a long, e.g. "3000000000".
	 * "decimal" uses Float parsing, so "1e5" and "NaN" pass. Null data fails all three checked
	 * types, and any other type always passes.
	 */
	public static boolean validateType(String data, String type){
		if (type.equals("int")){
			try {
				Integer.parseInt(data);
			} catch (Exception e){
				//we could be a long...
				try {
					Long.parseLong(data);
				} catch (Exception i){
					return false;
				}
			}
		} else if (type.equals("date")){
			try {
				Long.parseLong(data);
			} catch (Exception e){
				return false;
			}		
		} else if (type.equals("decimal")) {
			try {
				Float.parseFloat(data);
			} catch (Exception e){
				return false;
			}
		}
		// by default everything else validates as true.
		return true;		
	}
	
	/**
	 * string and text values are single-quoted with embedded quotes doubled, so O'Brien becomes
	 * 'O''Brien'. Other types are returned unchanged, and a missing one as -1, as the database
	 * write stores it.
	 */
	public static String buildRecordColumn(String data, String type){
		if (type.equals("string") || type.equals("text")){
			return "'" + data.replace("'","''") + "'";					
		} else {
			return validate(data) ? data : "-1";
		}
	}
	
	/**
	 * A null or "null" cid becomes "-1" before the type dispatch. int and date values are bound
	 * as long, so epoch milliseconds and values such as "3000000000" fit.
	 */
	public static Param buildInsertForData(CDRElementObj e, String data){
		//check if cid is null, if so, initialize it to -1
		if((data == null || "null".equals(data)) && e.getName().equals("cid")){
			data = "-1";
		}
		if (e.getType().equals("string") || e.getType().equals("text")){
			return new VarcharParamSQL(data);
		} else if (e.getType().equals("decimal")){
			return new DecimalParamSQL(Double.parseDouble(data));
		} else {
			return new LongParamSQL(Long.parseLong(data));
		}
	}
	
	/**
	 * Puts a backslash before each ' and ", so it's becomes it\'s.
	 */
	public static String escapeQuotes(String str){
		if(str != null){
			Pattern quotePattern = Pattern.compile("([\'\"])");
			Matcher match = quotePattern.matcher(str);
			return match.replaceAll("\\\\$1");
		} else return str;
		
	}
	
	/**
	 * Only %20 is decoded, and null becomes "".
	 */
	public static String unescapeUrlString(String input){
		if(input == null) return "";
		input = input.replace("%20", " ");
		return input;
	}
	
	/**
	 * Escapes the five XML special characters. An empty input writes nothing.
	 */
	public static void escapeXMLString(String input, Writer writer) throws IOException{
		  StringCharacterIterator iterator = new StringCharacterIterator(input);
	      char character =  iterator.current();
	      while (character != CharacterIterator.DONE ){
	        if (character == '<') {
	          writer.write("&lt;");
	        }
	        else if (character == '>') {
	        	writer.write("&gt;");
	        }
	        else if (character == '\"') {
	        	writer.write("&quot;");
	        }
	        else if (character == '\'') {
	        	writer.write("&apos;");
	        }
	        else if (character == '&') {
	        	writer.write("&amp;");
	        }
	        else {
	          //the char is not a special one
	          //add it to the result as is
	        	writer.write(character);
	        }
	        character = iterator.next();
	      }
	}
	
	/**
	 * Does the same escaping as the Writer variant but returns a string, so a<b becomes a&lt;b.
	 */
	public static String escapeXMLString(String input) throws IOException{
		  StringCharacterIterator iterator = new StringCharacterIterator(input);
	      char character =  iterator.current();
	      StringBuffer buffer = new StringBuffer();
	      while (character != CharacterIterator.DONE ){
	        if (character == '<') {
	        	buffer.append("&lt;");
	        }
	        else if (character == '>') {
	        	buffer.append("&gt;");
	        }
	        else if (character == '\"') {
	        	buffer.append("&quot;");
	        }
	        else if (character == '\'') {
	        	buffer.append("&apos;");
	        }
	        else if (character == '&') {
	        	buffer.append("&amp;");
	        }
	        else {
	          //the char is not a special one
	          //add it to the result as is
	        	buffer.append(character);
	        }
	        character = iterator.next();
	      }
	     
	      return buffer.toString();
	}
	
	public static org.apache.abdera.writer.Writer getPrettyXMLWriter(Abdera abdera){
		org.apache.abdera.writer.Writer feed_writer = abdera.getWriterFactory().getWriter("prettyxml");
		if (feed_writer instanceof AbstractWriter){
			AbstractWriter w = (AbstractWriter)feed_writer;
			WriterOptions writerOptions = w.getDefaultWriterOptions();
			// An already configured charset is kept. UTF-8 is set only when none is configured.
			if (writerOptions.getCharset() == null)
			{
				writerOptions.setCharset("UTF-8");
				w.setDefaultWriterOptions(writerOptions);
			}
		}
		return feed_writer;
	}
}
