package com.alvavia.ssolib.net;

/**
 * Hands out a fresh request builder for each API call.
 */
public interface UbiquitiApiConnectionFactoryBuilder {

    public UbiquitiHttpURLConnectionBuilder getNewUbiquitiHttpURLConnectionBuilder();
}
