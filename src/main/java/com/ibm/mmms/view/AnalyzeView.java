/*
 * Renders analysis results as response documents: small XML replies for hit counts, averages and
 * weighted lists, and whole-table exports in JSON, Atom or CSV. The XML methods build a JDOM tree
 * under a response root, serialize it into the view body and return getResponse(). The export
 * methods take column descriptors and rows, where each row is one string whose column values are
 * joined by the marker @ritadata@, and they match values to descriptors by position. The Atom
 * export hands entry writing to BaseFeedWriter and wraps its buffered entries in a serialized feed
 * header.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.AnalyzeController;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.MashuphubHelper;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.utils.BaseFeedWriter;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.builders.CSV;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AnalyzeView extends View {
	
	public AnalyzeView(AnalyzeController ac){
		super(ac);
	}
	
	public Response getHitsSuccess(long hits){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms","http://localhost/mmms/api/2.0");
		Element mc= new Element("code");

		Element tmp = null;
		tmp= new Element("value");
		tmp.setText("520");
		mc.addContent(tmp);
		tmp= new Element("message");
		tmp.setText("Offering records successfully calculated.");
		mc.addContent(tmp);
		// Only the hits and average replies add the deprecation notice; the two list replies never
		// do.
		if(controller.isDepreciated()){
			tmp= new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: "+ controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
			mc.addContent(tmp);
		}
		root.addContent(mc);
		
		Element mc2 = new Element("hits");
		mc2.setText(hits+"");
		root.addContent(mc2);
		
		this.setBody(outputter.outputString(root));
		return getResponse();
	}
	
	public Response getAverageSuccess(String name, double average){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms","http://localhost/mmms/api/2.0");
		Element mc = new Element("code");

		Element tmp = null;
		tmp= new Element("value");
		tmp.setText("570");
		mc.addContent(tmp);
		tmp= new Element("message");
		tmp.setText("Offering element successfully calculated for: " +name );
		mc.addContent(tmp);
		if(controller.isDepreciated()){
			tmp= new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: "+ controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
			mc.addContent(tmp);
		}
		root.addContent(mc);
		
		Element mc2 = new Element("average");
		// String concatenation uses Double.toString, so an average of 2 is written as 2.0.
		mc2.setText(average+"");
		root.addContent(mc2);
		
		this.setBody(outputter.outputString(root));
		return getResponse();

	}
	
	public Response weightediplistSuccess(Vector<IPBundleObj> list){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms","http://localhost/mmms/api/2.0");
		Element mc = new Element("code");
		Element tmp = null;
		tmp= new Element("value");
		tmp.setText("000");
		mc.addContent(tmp);
		tmp= new Element("message");
		tmp.setText("Weighted IP List Success");
		mc.addContent(tmp);
		root.addContent(mc);
		
		Element mc2 = new Element("ipList");
		for (int i=0; i < list.size(); i++){
			IPBundleObj wip = list.get(i);
			// Entries missing a latitude or longitude are left out, so the list can be shorter
			// than the input.
			if (wip.getLat().equals("") || wip.getLong().equals("")){
				continue;
			}
			mc = new Element("ipEntry");
			tmp = null;
			tmp = new Element("ip");
			tmp.setText(""+ wip.getIp());
			mc.addContent(tmp);
			tmp = new Element("latitude");
			tmp.setText(""+ wip.getLat());
			mc.addContent(tmp);
			tmp = new Element("longitude");
			tmp.setText(""+ wip.getLong());
			mc.addContent(tmp);
			tmp = new Element("hits");
			tmp.setText(""+ wip.getHits());
			mc.addContent(tmp);
			tmp = new Element("weight");
			tmp.setText(""+ wip.getWeight());
			mc.addContent(tmp);
			mc2.addContent(mc);
		}
		root.addContent(mc2);
		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	public Response weightedlistSuccess(Vector<WeightedBundleObj> list){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element mc = new Element("code");
		Element tmp = null;
		tmp = new Element("value");
		tmp.setText("000");
		mc.addContent(tmp);
		tmp = new Element("message");
		tmp.setText("Weighted List Success");
		mc.addContent(tmp);
		root.addContent(mc);
		
		// Each weighted bundle becomes one entry, with its occurrence count written under hits.
		Element mc2 = new Element("list");
		for (int i=0; i<list.size(); i++) {
			WeightedBundleObj w = list.get(i);
			mc = new Element("entry");
			tmp = null;
			tmp = new Element("metric");
			tmp.setText("" + w.getIdentifier());
			mc.addContent(tmp);
			tmp = new Element("value");
			tmp.setText("" + w.getValue());
			mc.addContent(tmp);
			tmp = new Element("hits");
			tmp.setText("" + w.getOccurance());
			mc.addContent(tmp);
			tmp = new Element("weight");
			tmp.setText("" + w.getWeight());
			mc.addContent(tmp);
			mc2.addContent(mc);			
		}
		root.addContent(mc2);
		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	
	
	/**
	 * Returns a StringBuffer holding a JSON array with one object per row; a null values vector
	 * gives an array with no objects.
	 */
	public Object createJsonDocument(Vector<CDRElementObj> elements, Vector<String> values){
		StringBuffer sb = new StringBuffer();
		sb.append("[\n");
		
		boolean addedOne = false;
		if (values != null){
			int numRows = values.size();
			String pvalues[] = null;
			String name = null;
			boolean nonNumeric = false;
			
			for (int j=0; j<numRows; j++) { //for each row
				if(j > 0) sb.append(",\n");
				sb.append("\t{"); 
				// split without a limit drops trailing empty strings, so a row that ends in empty
				// columns yields fewer keys than there are descriptors.
				pvalues = values.get(j).split("@ritadata@"); 
				addedOne=false;
	
				for (int k=0; k<pvalues.length; k++) { //for each column
					// Descriptors are looked up by column position, so elements must have at least
					// as many entries as the widest row.
					CDRElementObj e = elements.get(k);
					nonNumeric = e.getType().equals("string") || e.getType().equals("text");
					name = e.getName();
					
					// An aggregate name such as SUM(bytes) is cut to bytes by dropping the first
					// four characters and the last one, and its value is always written unquoted.
					if(name.indexOf("SUM(") != -1 ){
						name = name.substring(4, name.length() - 1);
						nonNumeric = false;
					}
					// Any name containing COUNT( is reported under the key hits; its type still
					// decides whether the value is quoted.
					if(name.indexOf("COUNT(") != -1 ){
						name = "hits";
					}
					
					
					// addedOne is reset for each row, so the comma separator appears only between
					// columns of the same row.
					if (addedOne) sb.append(", "); //add a comma if multiple columns in this row
					
					sb.append("\"" + escapeJsonString(name) + "\": ");
					if(nonNumeric){
						sb.append("\"" + escapeJsonString(pvalues[k]) + "\"");
					} else {
						// Numeric values are appended unquoted, exactly as stored; an empty or
						// non-number value as null.
						sb.append(Helper.validateType(pvalues[k], "decimal") ? pvalues[k] : "null");
					}
					
					addedOne = true;
				}
				sb.append("}");	
			}
		}
		sb.append("\n]");
		
		return sb;
	}
	
	private static String escapeJsonString(String s){
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029'){
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}
	
	

	/**
	 * Returns the Atom feed as a String, or null if serializing the feed header throws an
	 * IOException. Setting the header fields sits inside a catch-all, so a failure there still
	 * yields a feed, only with fewer header fields.
	 */
	public Object createAtomDocument(Vector<CDRElementObj> elements, Vector<String> values){
		//output feed entries
		Abdera abdera = new Abdera();
		Factory factory = abdera.getFactory();
		Feed feed = factory.newFeed();
		StringBuffer bufferOutput = new StringBuffer();

		try{
			// In the mashuphub environment the feed gets a different title and subtitle, entries
			// are authored as Hub, and a globalPolicy link may be added.
			if(Config.env.equals("mashuphub")){
				feed.setTitle("Tracked Data");
			}else{
				feed.setTitle("Offering Statistics");
			}
			
			if(Config.env.equals("mashuphub")){
				//check if globalPolicy/objectid exists in cdr if so add <link rel="globalPolicy" href="FULL POLICY URL" />
				try{
					String id = "";
					int size = elements.size();
					for(int i = 0; i < size; i++){
						// The objectid value is read from the first row only; any failure in the
						// lookup is ignored and the link is simply left out.
						if(elements.get(i).getName().equals("objectid") && values.size() > 0){
							String[] split = values.get(0).split("@ritadata@");
							id = split[i];
						}
					}
					if(! "".equals(id)){
						String policyurl = MashuphubHelper.getPolicyFeedUrl(id);
						if(policyurl != null){
							feed.addLink(policyurl, "globalPolicy").setMimeType("application/atom+xml");
						}
					}
				}catch(Exception e){
					//do nothing
				}
				
			}
			
			feed.setUpdated(new Date());
			feed.setId("1");
			
			if(Config.env.equals("mashuphub")){
				feed.setSubtitle("Mashup Hub");
			}else{
				feed.setSubtitle("MMMS Alpha");
			}
		}catch(Exception e){
			// feed header stays incomplete; output is still generated
		}
		
		Writer feed_writer = Helper.getPrettyXMLWriter(abdera);
		
		String sFeed = "";

		// serialize the feed header, without the closing tag, so entries can be appended after it
		try{
			StringWriter str_writer = new StringWriter();
			
	        feed_writer.writeTo(feed, str_writer);
	        sFeed = str_writer.toString();

			bufferOutput.append(sFeed.substring(0, sFeed.lastIndexOf("</feed>")));
			
		}catch(java.io.IOException e){
			return null;
		}
		
		
		//create an atom feed writer to reuse
		BaseFeedWriter baseWriter = new BaseFeedWriter(elements, true, factory);
		
		
		if(values != null){
			int numRows = values.size();
			String pvalues[] = null;
			// writeEOL puts a single line break between the header and the first row, whether or
			// not that row produces an entry.
			boolean writeEOL = true;
		
			
			for(int j=0; j<numRows; j++) {
				try{
					if(writeEOL){
						bufferOutput.append(BaseFeedWriter.FEED_EOL);
						writeEOL = false;
					}
					
					// Passing pvalues.length as end keeps writeFeedRow within the split row, which
					// can be shorter than elements when trailing columns are empty.
					pvalues = values.get(j).split("@ritadata@");
					
					if(Config.env.equals("mashuphub")){
						baseWriter.writeFeedRow("Item "+(j+1),
								 				  "Hub",
								 				   j,
								 				   pvalues,
								 				   pvalues.length);
					} else {
						
						baseWriter.writeFeedRow("Item "+(j+1), 
									 			  "MMMS Atom Gen", 
									 			   j,
									 			   pvalues, 
									 			   pvalues.length);
					}	
			
				}catch(IOException ioe){
				} catch(Exception e){
				}
				
			}
			
		}
	
		// All kept entries are added at once after the loop. Rows with only blank columns
		// contribute nothing, and exceptions from a row are swallowed so later rows still run.
		bufferOutput.append(baseWriter.getBufferedRows());
		
		bufferOutput.append("</feed>");
		
		sFeed = null;
		return bufferOutput.toString();
	
	}
	
	
	/**
	 * The header line comes from the element names, and an empty elements vector throws. Values
	 * are quoted as the CSV builder quotes them. Returns the StringBuffer itself.
	 */
	public Object createCsvDocument(Vector<CDRElementObj> elements, Vector<String> values){

	    StringBuffer sb = new StringBuffer();
	    
	    // first line is column headers
	    int rowSize = elements.size();
	    sb.append(elements.get(0).getName());
	    for(int k=1; k<rowSize; k++){ //for each output element
	    	sb.append("," + elements.get(k).getName());
	    }
	    sb.append("\n");
	    
	    if(values != null){
	    	int numRows = values.size();
	    	for(int j=0; j<numRows; j++) { //for each row
	    		// The -1 limit keeps trailing empty fields, so the row a@ritadata@ gives the
	    		// fields a and an empty string, and trailing blank columns still get their commas.
	    		String[] fields = values.get(j).split("@ritadata@", -1);
	    		for(int k=0; k<fields.length; k++){
	    			sb.append((k > 0 ? "," : "") + CSV.csvField(fields[k]));
	    		}
	    		sb.append("\n");
	    	}
	    }
	    
	    return sb;
	}
	
}
