package com.ibm.mmms.models.standard;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class Std_Export_JSON extends Std_ExportImpl {

	public Std_Export_JSON(Object vpk, String sid, String sortOrder) {
		super(vpk, sid, sortOrder);
	}
	
	public Std_Export_JSON(String name, String sid, String sortOrder) {
		super(name, sid, sortOrder);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean appendData(Object dataRows, String combine, String count){

		String dr = (String)dataRows;
		// With both combine and count, rows with equal combine values are merged by summing their
		// count fields.
		if(combine != null && count != null)
		{
						
			// A count of * is summed from the hits field.
			if(count.equals("*")) count = "hits";
			
			try
			{
				JSONArray current = JSONArray.parse(e._fileData);	//runtime cache JSONArray
				JSONArray add = JSONArray.parse(dr);				//db JSONArray
				
				//check to make sure anything came back from query
				if(add.size()>0)
				{
					//for each cached row, merge in the matching row of the db array
					for(int i=0;i<current.size();i++)
					{
						//entries in cache
						JSONObject entry = (JSONObject)current.get(i);
						
						//we need to figure out where a cache row is
						String comb = entry.get(combine).toString();
						// Count fields in both arrays must parse as integers.
						int sum = Integer.parseInt(entry.get(count).toString());
			
						//possible hits in db return?
						for(int j=0;j<add.size();j++)
						{
							//db entries that came back
							JSONObject entry2 = (JSONObject)add.get(j);
							
							//combining fields match
							if(entry2.get(combine).toString().equals(comb))
							{
								//so we'll add values together remove from db array
								sum += Integer.parseInt(entry2.get(count).toString());
								entry.remove(count);
								entry.put(count, sum);
								current.set(i,entry);
								// The matched row is dropped so it is not appended again. The
								// break stops at the first match, so the shifted indexes are never
								// reused.
								add.remove(j);
								break;
							}
						}
					}
		
					//so let's take our leftovers in db array and append them to runtime array for exporting
					for(int i=0;i<add.size();i++)
					{
						// Example: cached [{k:a,hits:3}] plus db [{k:a,hits:2},{k:b,hits:1}] gives
						// [{k:a,hits:5},{k:b,hits:1}].
						current.add(add.get(i));
					}
					
					e._fileData = current.serialize();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			// Trims two characters from each end of the incoming text, leaving only the row
			// entries. Empty rows return false and leave the data unchanged.
			dr = dr.substring(2);
			dr = dr.substring(0,dr.length()-2);
			if(dr.length()>0)
			{
				if(e._isASC)
				{
					// Replaces the last two characters of the existing text with a comma and
					// newline, then closes the array again after the new rows.
					e._fileData = e._fileData.substring(0,e._fileData.length()-2) + ",\n";//append
					e._fileData = e._fileData + dr;
					e._fileData = e._fileData + "\n]";	
				}
				else
				{
					// Drops the opening "[\n" and puts it back ahead of the new rows.
					e._fileData = e._fileData.substring(2);//strip
					e._fileData = "[\n"+dr+",\n"+e._fileData;//prepend
				}
				
				return true;
			}
			return false;
		}
		return true;
	}

}
