/*
 * Cuts numbers to a set number of decimals and turns byte counts into German-formatted text with a
 * bytes, Kb or MB unit; convertBytes picks the unit and convertSize does the formatting.
 */
package com.zallatia.tools;

import java.text.DecimalFormat;
import java.util.Locale;

public class AJ_Math {
	
	public static double roundDecimal(double value, int precision) {

	    String precFactor = "1";
	    String precInc = "";
	    double origFactor = 100.0;

	    try {
		    // Find out what to multiply with
		    for (int x=0;x<precision;x++){
		        precInc+="0";
		    }
		    origFactor = Double.parseDouble(precFactor+precInc);
		    
	    } catch (Exception e){ }
	    
	    
	    // The int cast drops the remainder toward zero, so with precision 2 the value 2.999 gives
	    // 299 and then 2.99; a zero or negative precision leaves the factor at 1.
	    int   scaledValue  =  (int) (value * origFactor);
	    
	    return scaledValue/origFactor;

	}
	
	String convertBytes(long fSize)
	{
		if (fSize <= 1024){
			return convertSize(fSize) + " bytes";
		} else if (fSize > 1024 && fSize < 1048576){
			// Divided as a double, so 1536 bytes shows as "1,50 Kb".
			return convertSize(fSize/1024.0) + " Kb";
		} else if (fSize >= 1048576) {
			return convertSize((fSize/1048576.0)) + " MB";
		}
		return null;
	}
	
    public String convertSize(double fSize)
    {
    	DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.GERMAN);
    	// German symbols, so 1234567.891 prints as 1.234.567,89.
    	df.applyPattern("#,###,##0.00");
    	return df.format(fSize);
    }
}
