package com.ibm.mmms.models.standard;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

public class Std_Export_CSV extends Std_ExportImpl {

	public Std_Export_CSV(Object vpk, String sid, String sortOrder) {
		super(vpk, sid, sortOrder);
	}
	
	public Std_Export_CSV(String name, String sid, String sortOrder) {
		super(name, sid, sortOrder);
	}

	@Override
	public boolean appendData(Object dataRow, String combine, String count){
		
		// With combine and count each row is a key and its count, as in the JSON and atom exports:
		// a row of a key already kept adds its count to that row, other rows are appended.
		if(combine != null && count != null){
			Vector<String> rows = new Vector<String>(Arrays.asList(e._fileData.split("\n")));
			for(String row : ((String)dataRow).split("\n")){
				int c = row.lastIndexOf(',');
				if(c < 0) continue;
				String key = row.substring(0, c + 1);
				int i = 1;
				while(i < rows.size() && !key.equals(rows.get(i).substring(0, rows.get(i).lastIndexOf(',') + 1))) i++;
				if(i < rows.size())
					rows.set(i, key + new BigDecimal(rows.get(i).substring(c + 1)).add(new BigDecimal(row.substring(c + 1))).toPlainString());
				else
					rows.add(row);
			}
			e._fileData = String.join("\n", rows) + "\n";
			return true;
		}
		// Ascending appends at the end. Descending inserts the row just after the first line.
		// _fileData must contain a newline, or substring throws.
		if(e._isASC)
			e._fileData = e._fileData + (String)dataRow;//append
		else
			e._fileData = e._fileData.substring(0,e._fileData.indexOf("\n")) + "\n" + (String)dataRow
																		+ e._fileData.substring(e._fileData.indexOf("\n")+1);//prepend after the first line
				
		return true;
	}

}
