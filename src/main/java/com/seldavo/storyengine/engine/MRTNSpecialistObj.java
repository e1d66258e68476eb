/*
 * Holds one specialist's display fields and moves them between two stores. encodeWithCoder and
 * initWithCoder write and read the fields through a per-instance Bundle under fixed keys.
 * getSpecialistsDict rebuilds every specialist from the kSpecialistsKey preferences file and needs
 * the static context from setContext. saveSelf reads that map and hands it to saveSpecialistsDict,
 * which opens an editor on the same file and clears it.
 */
package com.seldavo.storyengine.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.util.MRTNGlobalDefines;

import java.util.HashMap;
import java.util.Map;

public class MRTNSpecialistObj implements MRTNGlobalDefines {
	
	public String title;
	public String name;
	public String imageName;
	public String introEmailTitle;
	public boolean isLocked;
	public int ranking;
	Bundle savedInstance = new Bundle();
	
	/**
	 * Reads back what encodeWithCoder stored; a key never written leaves null for strings, false
	 * for isLocked and 0 for ranking.
	 */
	void initWithCoder(){
		
		title = savedInstance.getString("title");
		name = savedInstance.getString("name");
		imageName = savedInstance.getString("imageName");
		introEmailTitle = savedInstance.getString("introEmailTitle");
		isLocked = savedInstance.getBoolean("isLocked");
		ranking = savedInstance.getInt("ranking");
	}
	
	/**
	 * Writes only to this instance's Bundle, so initWithCoder on the same object must follow to
	 * see the values.
	 */
	void encodeWithCoder (String title, String name,
						boolean isLocked, String imageName,
						String introEmailTitle, int ranking) {

	savedInstance.putString("title", title);
    savedInstance.putString("name", name);
    savedInstance.putString("imageName", imageName);
    savedInstance.putString("introEmailTitle", introEmailTitle);
    savedInstance.putBoolean("isLocked", isLocked);
    savedInstance.putInt("ranking", ranking);
	}

/**
 * Static, so one setContext call serves every instance; getSpecialistsDict fails on a null
 * context.
 */
private static Context context = null;

public void setContext(Context c){
	context = c;
}

public Map<String, Object> getSpecialistsDict(){
		
	Map<String, Object> specialistsDict = new HashMap<String, Object>();
	Specialist simpleSpecialist = null;
	Gson json = new Gson();
	
	String jsonObj = "";
	SharedPreferences prefs = context.getSharedPreferences
      (kSpecialistsKey, Context.MODE_PRIVATE);

   	Map<String,?> keys = prefs.getAll();
	
	for(Map.Entry<String,?> entry : keys.entrySet()){
		
		String key = entry.getKey();
		// Each entry's value is read as a JSON string, parsed into a Specialist, and copied field
		// by field into a new object under the same key.
		jsonObj = prefs.getString(key, "");
		System.out.println(entry.getKey() + " :  " + jsonObj);
		
		simpleSpecialist = json.fromJson(jsonObj, Specialist.class);
		MRTNSpecialistObj specialistObj = new MRTNSpecialistObj();
		
		specialistObj.name = simpleSpecialist.name;
		specialistObj.title = simpleSpecialist.title;
		specialistObj.imageName = simpleSpecialist.imageName;
		specialistObj.introEmailTitle = simpleSpecialist.introEmailTitle;
		specialistObj.isLocked = simpleSpecialist.isLocked;
		specialistObj.ranking = simpleSpecialist.ranking;
		
		specialistsDict.put(key, specialistObj);
    }			
	
	return specialistsDict;
	}

		void saveSpecialistsDict(Map<String, Object> specialistsDict){
		
		Gson gson = new Gson();
		
		// Without a context nothing is touched.
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences
	          (kSpecialistsKey, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
		    
		    editor.clear();
		}
	}

		void saveSelf(){
		// retrieve all array/keys
		Map<String, Object> keyedArray = getSpecialistsDict();
		
		// save it back
		saveSpecialistsDict(keyedArray);
	}
}
