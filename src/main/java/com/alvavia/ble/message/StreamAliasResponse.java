/*
 * Holds a single package-private alias string and has no other members.
 */
package com.alvavia.ble.message;

class StreamAliasResponse {
    String alias;
}
