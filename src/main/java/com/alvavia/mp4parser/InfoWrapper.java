/*
 * Pairs an Info result with a numeric error code, starting empty.
 */
package com.alvavia.mp4parser;

import com.alvavia.mp4parser.info.Info;

class InfoWrapper {
    Info _info;
    long _errorCode;

    public InfoWrapper() {
        super();
        _info = null;
        _errorCode = 0;
    }
}
