package com.ibm.mmms.models.standard;

public class Std_Export_CSV extends Std_ExportImpl {

	public Std_Export_CSV(Object vpk, String sid, String sortOrder) {
		super(vpk, sid, sortOrder);
	}
	
	public Std_Export_CSV(String name, String sid, String sortOrder) {
		super(name, sid, sortOrder);
	}

	@Override
	public boolean appendData(Object dataRow, String combine, String count){
		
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
