/*
 * Reads a whole file from the app's bundled assets into one String, and returns null when opening
 * or reading it fails.
 */
package com.velnetia.webapp.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetsUtil {

    /**
     * 从assets中读取字符串
     * @param cont
     * @param fileName
     * @return String
     */
   public static String getFromAssets(Context cont,String fileName){
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader( cont.getResources().getAssets().open(fileName));
			bufReader = new BufferedReader(inputReader);
			String line="";
			String result="";
			// readLine strips line breaks and nothing puts them back, so an asset holding "a" and
			// "b" on two lines yields "ab".
			while((line = bufReader.readLine()) != null)
				result += line;
			return result;
		} catch (Exception e) { 
			e.printStackTrace(); 
		} finally {
			try {
				if (bufReader != null)
					bufReader.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
