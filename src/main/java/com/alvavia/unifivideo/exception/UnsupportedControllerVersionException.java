package com.alvavia.unifivideo.exception;

/**
 * The recorder runs a version the app cannot work with.
 */
public class UnsupportedControllerVersionException extends Exception {

    private final String version;

    public UnsupportedControllerVersionException(String version) {
        super("Unsupported controller version: " + version);
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
