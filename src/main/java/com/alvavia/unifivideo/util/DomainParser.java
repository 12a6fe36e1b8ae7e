/*
 * Turns a server address typed by the user into a URL with both a scheme and a port, adding 7080
 * for http and 7443 for https when no port is given.
 */
package com.alvavia.unifivideo.util;

public class DomainParser {

    public static final String LOG_TAG = DomainParser.class.getSimpleName();

    public static String getUserProtocolandPort (String userInput) {
        if (userInput.startsWith("http://")) {
            if (userInput.lastIndexOf(":") > 4) {
                return userInput;
            } else {
                return userInput + ":7080";
            }
        } else if (userInput.startsWith("https://")) {
            if (userInput.lastIndexOf(":") > 5) {
                return userInput;
            } else {
                return userInput + ":7443";
            }
        } else if (userInput.lastIndexOf(":") > userInput.lastIndexOf("]")) {
            String port = "";
            int indexOfColon = userInput.lastIndexOf(":") + 1;
            if (userInput.length() > indexOfColon) {
                port = userInput.substring(indexOfColon);
            }

            if ("7443".equals(port)) {
                return "https://" + userInput;
            } else {
                return "http://" + userInput;
            }
        } else {
            // No scheme and no port: default to https on 7443.
            return "https://" + userInput + ":7443";
        }
    }

}
