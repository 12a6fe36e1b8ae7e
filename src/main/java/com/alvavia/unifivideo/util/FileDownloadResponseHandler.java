/*
 * Response handler base that stores a destination file path, set once in the constructor, while
 * subclasses handle status and headers in processResponse and failures in onError.
 */
package com.alvavia.unifivideo.util;

import java.util.List;

import retrofit.client.Header;

public abstract class FileDownloadResponseHandler extends BaseResponseHandlerV2
{
    private String filePath;

    public FileDownloadResponseHandler(String fullFilePath)
    {
        super();
        filePath = fullFilePath;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public abstract void processResponse(int responseCode, List<Header> retrofitHeaders);

    public abstract void onError(Throwable error);
}
