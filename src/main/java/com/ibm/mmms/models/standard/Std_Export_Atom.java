package com.ibm.mmms.models.standard;

import com.ibm.mmms.models.objects.AtomData;

import java.util.Vector;

public class Std_Export_Atom extends Std_ExportImpl {

	public Std_Export_Atom(String name, String sid, String sortOrder) {
		super(name, sid, sortOrder);
	}

	/**
	 * Keeps the rows of an atom export ("@ritadata@"-joined values). New rows are added after
	 * the kept ones when ascending, before them otherwise. With combine and count, each row is
	 * a key and its count, and a row of a key already kept adds its count to it.
	 */
	@Override
	public boolean appendData(Object dataRows, String combine, String count){
		if(!(dataRows instanceof AtomData)) return false;
		AtomData data = (AtomData)dataRows;
		Vector<String> rows = data.getValues();
		if(e._elements.isEmpty() && data.getElements() != null) e._elements = data.getElements();
		if(rows == null || rows.isEmpty()) return false;
		
		if(combine != null && count != null) {
			for(String row : rows) {
				String[] add = row.split("@ritadata@");
				boolean merged = false;
				for(int i = 0; i < e._values.size() && !merged; i++) {
					String[] kept = e._values.get(i).split("@ritadata@");
					if(kept.length > 1 && add.length > 1 && kept[0].equals(add[0])) {
						e._values.set(i, kept[0] + "@ritadata@" + (Long.parseLong(kept[1].trim()) + Long.parseLong(add[1].trim())));
						merged = true;
					}
				}
				if(!merged) e._values.add(row);
			}
		} else if(e._isASC) {
			e._values.addAll(rows);
		} else {
			e._values.addAll(0, rows);
		}
		return true;
	}

}
