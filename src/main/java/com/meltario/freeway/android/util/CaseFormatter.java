/*
 * Changes the letter case of a string using one of the CaseMode values. format sends the work to
 * the JDK's upper and lower case (with Locale.US) or to the toggle, initial-caps and title-case
 * helpers. A null or empty input always comes back as "", and NO_FORMATTING returns the text
 * unchanged. The helpers build their result one char at a time and only change case, so their
 * output has the same length as their input.
 */
package com.meltario.freeway.android.util;

import android.text.TextUtils;

import java.util.Locale;

public class CaseFormatter {

    public enum CaseMode{
        NO_FORMATTING, UPPER_CASE, LOWER_CASE, TOGGLE_CASE, INITAL_CAPS_CASE, TITLE_CASE
    }

    /**
     * mode must be non-null when str is non-empty, because a switch on a null enum throws
     * NullPointerException.
     */
    public static String format(String str, CaseMode mode){
        String strEdit = str;
        if(!TextUtils.isEmpty(str)) {
            switch (mode) {
                case UPPER_CASE:
                    strEdit = strEdit.toUpperCase(Locale.US);
                    break;
                case LOWER_CASE:
                    strEdit = strEdit.toLowerCase(Locale.US);
                    break;
                case TOGGLE_CASE:
                    strEdit = toggleCase(strEdit);
                    break;
                case INITAL_CAPS_CASE:
                    strEdit = initialCaps(strEdit);
                    break;
                case TITLE_CASE:
                    strEdit = titleCase(strEdit);
                    break;
                default:
                    break;
            }
        }else{
            strEdit = "";
        }
        return strEdit;
    }

    /**
     * Characters with no case, such as digits or spaces, pass through toUpperCase unchanged, so
     * "aB1" becomes "Ab1".
     */
    public static String toggleCase(String str){
        String modifiedString = "";
        int length = str.length();
        char c;
        for(int i =0; i<length; i++){
            c = str.charAt(i);
            if(Character.isUpperCase(c)){
                modifiedString += Character.toLowerCase(c);
            }else{
                modifiedString += Character.toUpperCase(c);
            }
        }
        return modifiedString;
    }

    public static String initialCaps(String str){
        String modifiedString = "";
        int length = str.length();
        if(length == 0){
           return modifiedString;
        }
        char c;
        modifiedString += Character.toUpperCase(str.charAt(0));
        for( int i = 1; i < length; ++i ) {
            c = str.charAt(i);
            // Only a plain space starts a word, so "hello WORLD" becomes "Hello World", but a
            // letter after a tab or hyphen is lowered.
            if (str.charAt(i-1) == ' ') {
                modifiedString += Character.toUpperCase(c);
            }else{
                modifiedString += Character.toLowerCase(c);
            }
        }
        return modifiedString;
    }

    public static String titleCase(String str){
        String modifiedString = "";
        int length = str.length();
        if(str.length() == 0){
            return modifiedString;
        }
        char c;
        modifiedString += Character.toUpperCase(str.charAt(0));
        // The flag is set after '.', '?' or '!' and stays set through any run of spaces, so the
        // next other character is capitalised: "hi. THERE" becomes "Hi. There".
        boolean uppercase = false;
        char[] divider = {'.','?','!'};
        for( int i = 1; i < length; ++i ) {
            c = str.charAt(i);
            if(uppercase){
                if(c == ' '){
                    modifiedString += c;
                }else{
                    modifiedString += Character.toUpperCase(c);
                    uppercase = false;
                }
            }else{
                modifiedString += Character.toLowerCase(c);
            }

            for(char d : divider){
                if(c == d){
                    uppercase = true;
                    break;
                }
            }
        }
        return modifiedString;
    }
}
