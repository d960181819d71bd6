/*
 * Provides small string helpers: reading a whole stream into one string, passing text through
 * UTF-8 bytes, and stripping or formatting phone numbers. stripPhoneNumber and decoratePhoneNumber
 * are roughly inverse for ten digits: stripping "(555) 123-4567" gives "5551234567", and
 * decorating that gives "(555) 123-4567" again.
 */
package com.milaren.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StringUtils {
	
	private static final String logTag = "iCall.StringUtils";
	
	public static final String UTF8 = "UTF-8";

    /**
     * @param in
     * @return
     * @throws IOException
     */
    public static String streamToString(InputStream in) throws IOException {
    	String out = new String();
    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	String line = br.readLine();
    	
    	// Lines are joined without their terminators, so "a\nb" becomes "ab".
    	while(line != null){
    		out += line;
    		line = br.readLine();
    	}
    	
    	return out;
    }
    
	/**
	 * @param input
	 * @return
	 */
	public static String createUTF8String(String input) {
		String newStr = null;
		try {
			// The text is encoded to UTF-8 bytes and decoded with the platform default charset;
			// null is returned only when UTF-8 is reported unsupported.
			newStr = new String(input.getBytes(UTF8));
		} catch(UnsupportedEncodingException ex) {
			android.util.Log.e(logTag, "Error encoding charset " + UTF8 + " for string: " + input, ex);
		}
		return newStr;
	}
	

	/**
	 * @param phoneNumber
	 * @param keepRequiredChars
	 * @return
	 */
	public static String stripPhoneNumber(String phoneNumber, boolean keepRequiredChars) {
		StringBuilder strBuilder = new StringBuilder();
		for(int i = 0 ; i < phoneNumber.length() ; i++) {
			char ch = phoneNumber.charAt(i);
			boolean appendChar = false;
			
			if (Character.isDigit(ch)) {
				appendChar = true;
			} else if (keepRequiredChars) {
				appendChar = true;
				if ("()- ".indexOf(ch) >= 0) {
					appendChar = false;
				}
			}
			
			if (appendChar) {
				strBuilder.append(ch);
			}
		}
		return strBuilder.toString();	
	}
	
	/**
	 * @param phoneNumber
	 * @return
	 */
	public static String decoratePhoneNumber(String phoneNumber) {
		String decoratedPhoneNumber = phoneNumber;
		
		boolean containsOnlyDigits = true;
		if (phoneNumber != null) {
			for(int i = 0 ; i < phoneNumber.length() ; i++) {
				char ch = phoneNumber.charAt(i);
				if (!Character.isDigit(ch)) {
					containsOnlyDigits = false;
					break;
				}
			}
			
			if (containsOnlyDigits) {
				int len = phoneNumber.length();
				StringBuilder strBuilder = new StringBuilder();
				// Strings with any non-digit, and all-digit strings shorter than 3 or longer than
				// 10, are returned unchanged.
				if (len < 11 && len > 2) {
					// This is not a foolproof algorithm, but it is pretty good
					if (len > 2) {
						strBuilder.append('(');
						strBuilder.append(phoneNumber.substring(0, 3));
						strBuilder.append(')');
						strBuilder.append(' ');
					}
					// Seven digits "1234567" give "(123) 456-7", four digits "1234" give "(123)
					// 4", and exactly six digits leave a trailing dash, "(123) 456-".
					if (len > 5) {
						strBuilder.append(phoneNumber.substring(3, 6));
						strBuilder.append('-');
						if (len > 6) {
							strBuilder.append(phoneNumber.substring(6));
						}
					} else {
						strBuilder.append(phoneNumber.substring(3));		
					}
					decoratedPhoneNumber = strBuilder.toString();
				} 
			}
		} else {
			android.util.Log.w(logTag, "decoratePhoneNumber: phoneNumber is null");
			decoratedPhoneNumber = "";
		}
		
		return decoratedPhoneNumber;
	}
}
