/*
 * Turns the app's string and string-array resources into patterns and tests displayed text against
 * them. getStringResourcesWithRegex finds the R$string and R$array classes by scanning the dex
 * entries of the APK, then adds any classes the caller supplies. It reads each public field as a
 * resource id and stores the resource text under the field name, with each format specifier
 * replaced by the marker (.*)?. compareStrings checks a piece of text against one stored value,
 * treating each marker as a wildcard and everything else literally. Both sides go through the same
 * character mapping, so stored values and text stay comparable.
 */
package com.pelnovel.screenshot;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class StringHelper {
    private static final String TAG = "StringHelper";
    
    private static final String PREFIX = "%";
    /**
     * Single-character conversion letters that end a pending specifier and turn it into a wildcard
     * marker.
     */
    private static final String[] SUBFIXES = {"s", "S", "c", "C", "d", "o", "x", "X", "f", "e", "E", "g", "G", "a", "A", "b", "B", "h", "H", 
        "ta","tA", "tb", "tB", "tc", "tC", "td", "tD", "te", "tF", "th", "tH", "tI", "tj", "tk", "tl", "tL", "tM", "tN", "tp", 
        "tQ", "tr", "tR", "ts", "tS", "tT", "tY", "tz", "tZ"};
    /**
     * Characters allowed between % and the conversion letter, such as argument index, width,
     * precision and flags; each one extends the pending specifier.
     */
    private static final String[] FLAGS = {",", "+", " ", "(", "-", "#", ".", "$", "0", "1", "2", "3", "4", "5", "6", "7",
        "8", "9"};
    /**
     * %% and %n take no argument, so they are copied through unchanged rather than replaced.
     */
    private static final String[] IGNORED_SUBFIXES = {"%", "n"};
    
    private static List<String> SUBFIX_LIST = Arrays.asList(SUBFIXES);
    private static List<String> IGNORED_SUBFIX_LIST = Arrays.asList(IGNORED_SUBFIXES);
    private static List<String> FLAG_LIST = Arrays.asList(FLAGS);
    
    /**
     * This marker is added after the character mapping, so its brackets and question mark survive.
     * The same characters in the text itself have already been mapped away, so real text can never
     * produce the marker.
     */
    private static final String ALL_MATCH_REGEX = "(.*)?";
    
    //Replaces the '^$()?|' symbols with other characters so they are not treated as regex syntax
    private static String replaceRegexPatternsWithNumbers(String regex) {
        if(regex == null) {
            return null;
        }
        
        // This mapping is applied to both resource text and compared text, which makes a mapped
        // character and its replacement equal: for example, "(a)" and "9a0" end up as the same
        // string.
        regex = regex.replace("^", "6");
        regex = regex.replace("$", "4");
        regex = regex.replace("(", "9");
        regex = regex.replace(")", "0");
        regex = regex.replace("?", "<");
        regex = regex.replace("|", ">");
        
        return regex;
    }
    
    private static String replaceFormatSpecifiersWithAllMatchRegex(String input) {
        if(input == null)
            return null;
        
        // The mapping has to run before any markers are inserted, or the markers' own characters
        // would be replaced.
        input = replaceRegexPatternsWithNumbers(input);
        
        if(!input.contains(PREFIX)) {
            return input;
        }
        
        StringBuilder builder = new StringBuilder();
        String prefixedString = null;
        // prefixedString holds a pending % plus any flag characters, or null outside a specifier.
        // For example, "Hi %1$s!" is first mapped to "Hi %14s!". Then % opens a specifier, 1 and 4
        // are flags, and s closes it, giving "Hi (.*)?!".
        for(int i = 0; i < input.length(); i++) {
            String temp = String.valueOf(input.charAt(i));
            if(prefixedString != null) {
                if(SUBFIX_LIST.contains(temp)) {
                    prefixedString = null;
                    builder.append(ALL_MATCH_REGEX);
                }
                else if(IGNORED_SUBFIX_LIST.contains(temp)) {
                    builder.append(prefixedString+temp);
                    prefixedString = null;
                }
                else if(FLAG_LIST.contains(temp)) {
                    prefixedString += temp;
                }
                else {
                    // An unknown character after % cancels the specifier, and the pending text is
                    // kept literally; for example, "100%!" stays "100%!".
                    builder.append(prefixedString+temp);
                    prefixedString = null;
                }
            }
            else if(temp.equals(PREFIX)) {
                prefixedString = temp;
            }
            else {
                builder.append(temp);
            }
        }
        
        return builder.toString();
    }
    
    static Map<String, String> getStringResourcesWithRegex(Context context, Class<?>... allClasses) {
        Map<String, String> resourceMap = new HashMap<String, String> ();
        
        // Resources and the class loader are taken from the application context throughout.
        Context appContext = context.getApplicationContext();
        List<Class<?>> stringClasses = new ArrayList<Class<?>>();
        List<Class<?>> stringArrayClasses = new ArrayList<Class<?>>();
        
        if(OneSkyScreenshotHelper.getHelper().isDebug()) {
            Log.d(TAG, "Searching for resource classes in DexFile");
        }
        DexFile dexFile = null;
        try {
            // The package resource path is the APK file, and opening it as a DexFile lists the
            // class names it holds. If opening fails, only the caller's classes are used.
            String apkDirPath = appContext.getPackageResourcePath();
            dexFile = new DexFile(apkDirPath);
        } catch (IOException e) {
            if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                Log.d(TAG, "Error opening DexFile", e);
            }
        }
        if(dexFile != null) {
            List<String> foundStringClasses = new ArrayList<String>();
            List<String> foundStringArrayClasses = new ArrayList<String>();
            Enumeration<String> entries = dexFile.entries();
            while(entries.hasMoreElements()) {
                String entryName = entries.nextElement();
                // The suffix test matches the nested R classes of any package, so library R
                // classes are included too.
                if(entryName.endsWith(".R$string")) {
                    foundStringClasses.add(entryName);
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Found string class in DexFile: " + entryName);
                    }
                }
                else if(entryName.endsWith(".R$array")) {
                    foundStringArrayClasses.add(entryName);
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Found array class in DexFile: " + entryName);
                    }
                }
            }

            for(String stringClass : foundStringClasses) {
                try {
                    // Each class is loaded by name through the app class loader; a name that fails
                    // to load is skipped.
                    stringClasses.add(appContext.getClassLoader().loadClass(stringClass));
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Adding string resource class from DexFile: " + stringClass);
                    }
                } catch (ClassNotFoundException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error loading string class, continue...");
                    }
                }
            }
            for(String stringArrayClass : foundStringArrayClasses) {
                try {
                    stringArrayClasses.add(appContext.getClassLoader().loadClass(stringArrayClass));
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Adding array resource class from DexFile: " + stringArrayClass);
                    }
                } catch (ClassNotFoundException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error loading array class, continue...");
                    }
                }
            }
            try {
                // The dex file is needed only for the entry names, so it is closed once the
                // classes are loaded.
                dexFile.close();
            } catch (IOException e) {
                if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                    Log.d(TAG, "Error closing DexFile", e);
                }
            }
        }
        
        // allClasses is null only if the caller passes null explicitly. Supplied classes are
        // sorted by name suffix, since R.string has a binary name ending in "R$string". A class is
        // added only if the dex scan did not already load the same class object.
        if(allClasses != null) {
            for(Class<?> clazz : allClasses) {
                if(clazz.getName().endsWith("string")) {
                    if(stringClasses.contains(clazz)) {
                        if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Provided string resource class already found in the DexFile");
                        }
                    }
                    else {
                        if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Adding provided string resource class: " + clazz.getName());
                        }
                        stringClasses.add(clazz);
                    }
                }
                else if(clazz.getName().endsWith("array")) {
                    if(stringArrayClasses.contains(clazz)) {
                        if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Provided array resource class already found in the DexFile");
                        }
                    }
                    else {
                        if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                            Log.d(TAG, "Adding provided array resource class: " + clazz.getName());
                        }
                        stringArrayClasses.add(clazz);
                    }
                }
            }
        }
        
        //start loading string resources
        for(Class<?> stringClass : stringClasses) {
            // Every public field is read as a static int resource id. If two classes share a field
            // name, only the value from the later class is kept, because put overwrites the
            // earlier entry.
            Field[] strings = stringClass.getFields();
            for(int i = 0; i < strings.length; i++) {
                String name = strings[i].getName();
                try {
                    int resourceId = (Integer) strings[i].get(stringClass);   
                    String value = appContext.getResources().getString(resourceId);
                    if(value != null) {
                        // Keys are bare field names; for example, field app_name holding "Hello
                        // %s" stores "Hello (.*)?".
                        resourceMap.put(name, replaceFormatSpecifiersWithAllMatchRegex(value));
                    }
                } catch (Resources.NotFoundException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "String resource not found for name: " + name + ", in string class: " + 
                                stringClass.getName() + ", continue...");
                    }
                } catch (IllegalArgumentException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing string class field, continue...", e);
                    }
                } catch (IllegalAccessException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing string class field, continue...", e);
                    }
                }
            }
        }
        
        //start loading string array resources
        for(Class<?> stringArrayClass : stringArrayClasses) {
            Field[] strings = stringArrayClass.getFields();
            for(int i = 0; i < strings.length; i++) {
                String name = strings[i].getName();
                try {
                    int resourceId = (Integer) strings[i].get(stringArrayClass);   
                    String[] valueArray = appContext.getResources().getStringArray(resourceId);
                    for(int j = 0; j < valueArray.length; j++) {
                        String value = replaceFormatSpecifiersWithAllMatchRegex(valueArray[j]);
                        if(value != null) {
                            // Each element gets its own key made of the name plus its index; for
                            // example, array colors holding Red and Blue gives colors.0 and
                            // colors.1. A null element is skipped without shifting the indices of
                            // the elements after it.
                            resourceMap.put(name+"."+j, value);
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Array resource not found for name: " + name + ", in array class: " + 
                                stringArrayClass.getName() + ", continue...");
                    }
                } catch (IllegalArgumentException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing array class field, continue...", e);
                    }
                } catch (IllegalAccessException e) {
                    if(OneSkyScreenshotHelper.getHelper().isDebug()) {
                        Log.d(TAG, "Error accessing array class field, continue...", e);
                    }
                }
            }
        }
        
        return resourceMap;
    }

    //Compare a string with a value produced by replaceFormatSpecifiersWithAllMatchRegex
    public static boolean compareStrings(String input, String regex) {
        input = replaceRegexPatternsWithNumbers(input);
        if(!regex.contains(ALL_MATCH_REGEX)) {
            // Without a marker, the stored value is plain text and must match exactly.
            return input.equals(regex);
        }
        else {
            // Limit -1 keeps trailing empty parts, so a marker at the end is still rebuilt. Each
            // literal part is quoted and the markers are put back between them, so "Hi (.*)?!"
            // becomes \QHi \E(.*)?\Q!\E. Dots and other regex symbols in the resource text
            // therefore stay literal.
            String[] parts = regex.split(Pattern.quote(ALL_MATCH_REGEX), -1);
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < parts.length; i++) {
                if(i > 0) {
                    builder.append(ALL_MATCH_REGEX);
                }
                builder.append(Pattern.quote(parts[i]));
            }
            // matches requires the whole input to fit the pattern. Because (.*)? can match
            // nothing, both "Hi Bob!" and "Hi !" match the example above.
            return input.matches(builder.toString());
        }
    }
}
