/*
 * Interface for a transport that takes a Uri and a header map, accepts bytes through write, which
 * returns an int, and exposes body bytes and a content type.
 */
package app.net.http;

import android.net.Uri;

import java.util.Map;

public interface HttpTransport {
    int write(byte[] data);

    void setUri(Uri uri);

    byte[] getBody();

    void setHeaders(Map<String, String> headers);

    String getContentType();
}
