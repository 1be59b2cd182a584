package app.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.StringIds;

/**
 * Class that connects to/downloads content from the configured website.
 *
 * The base url and the uuid are read from the BaseUrl and Uuid meta-data entries
 * in the manifest's <Application> section. The uuid can also be set with setUuid().
 */
public class WebsiteConnector {
    private static final String TAG = "net.melronex.appcore.net.WebsiteConnector";

    protected static WebsiteConnector instance;
    protected String baseUrl;
    protected String uuid;
    protected boolean useCache;
    protected boolean initialized;

    public static int readTimeout = 10000;
    public static int connectTimeout = 15000;

    public enum HttpMethod {
        GET, POST
    }

    /**
     * This is a shared formatter. SimpleDateFormat is not thread-safe, so concurrent users need
     * their own copy or external locking. Times are formatted in UTC.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public interface JsonCallback {
        /**
         * Method called when the result has been processed.
         *
         * @param error Error message. If 'null', no error occurred
         * @param result Result of the operation, may be null
         */
        void onJsonResult(String error, JSONObject result);
    }

    public interface DownloadCallback {
        /**
         * Method called when the result has been processed.
         *
         * @param error Error message. If 'null', no error occurred
         * @param result Result of the operation, may be null
         */
        void onResult(String error, String result);

        /**
         * Method called when a download starts.
         */
        void onStart();
    }

    protected WebsiteConnector() {
    }

    /**
     * Returns singleton instance of the class.
     *
     * @return instance
     */
    public static WebsiteConnector getInstance() {
        // Creation is guarded by the class lock, so concurrent callers receive the same instance.
        synchronized (WebsiteConnector.class) {
            if (instance == null) {
                instance = new WebsiteConnector();
            }
        }
        return instance;
    }

    /**
     * WebsiteConnector will attempt to read the values from the applications manifest file.
     * Returns `true` if the values were loaded correctly, `false` otherwise.
     *
     * @param context use #getApplicationContext() if this method is used outside an activity
     * @return true if initialization was successful, false otherwise
     */
    public boolean initialize(Context context) {
        boolean success;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A base url that is already set is kept, so a value set earlier is not overwritten by
            // the manifest. The same applies to uuid below.
            if (instance.baseUrl == null) {
                instance.baseUrl = (String) appInfo.metaData.get("net.melronex.appcore.BaseUrl");
            }

            Object value = appInfo.metaData.get("net.melronex.appcore.Uuid");
            if (value != null && instance.uuid == null) {
                // Numeric meta-data comes back as an Integer, so it is converted to a String. Any
                // other type leaves the uuid unchanged.
                instance.uuid = (value instanceof String) ? (String) value : (value instanceof Integer) ? ((Integer) value).toString() : instance.uuid;
            }
            success = true;
        } catch (PackageManager.NameNotFoundException e) {
            success = false;
            // Discard the instance when no base url has been configured.
            if (instance.baseUrl == null) {
                // After a failed lookup with no base url, the singleton is dropped, and the next
                // getInstance() creates a fresh one.
                WebsiteConnector.instance = null;
            }
        }

        return success;
    }

    /**
     * Download a file in background.
     *
     * @param context Application context
     * @param uri Uri to fetch. Please be sure to escape any parameters with URLEncoder
     * @param lastModified Date of last modification. Will only download if newer.
     * @param callback Callback to invoke after the download. On success the cache file name
     *                 is passed as result.
     */
    public void fetchFileInBackground(Context context, String uri, Date lastModified, DownloadCallback callback) {
        if (!initialized) {
            if (!initialize(context)) {
                callback.onResult(context.getString(StringIds.connector_notInitialized), null);
                return;
            }
        }

        new FileDownloadTask(context, callback, lastModified).execute(uri);
    }

    /**
     * Download a file into the local cache; cache name is a hash of the URL.
     *
     * @param context Application context
     * @param uri Uri to fetch. Please be sure to escape any parameters with URLEncoder
     * @param lastModified Date of last modification. Will only download if newer.
     * @param callback Callback that receives the name of the cache file
     */
    public void downloadToCache(Context context, String uri, Date lastModified, WebsiteConnector.DownloadCallback callback) {
        String error = null;
        String fileName = null;

        if (!initialized) {
            if (!initialize(context)) {
                callback.onResult(context.getString(StringIds.connector_notInitialized), null);
                return;
            }
        }

        try {
            // When the uri carries an "&url=" parameter, only the text after its last occurrence
            // is used, with "%2F" and "%3A" turned back into "/" and ":". The cache name and the
            // download target then both come from that embedded address. isCacheFresh repeats this
            // exact step, so the two must stay identical or they will look for different cache
            // files.
            int pos = uri.lastIndexOf("&url=");
            if (pos != -1) {
                uri = uri.substring(pos + "&url=".length()).replaceAll("%2F", "/").replaceAll("%3A", ":");
            }

            String hash = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // The cache name is the Base64 of the SHA-1 of the uri. '/' becomes '_' so the
                // name stays a single file name, and trim() drops the trailing newline that
                // Base64.DEFAULT adds. A 20-byte digest gives 28 characters, so names look like
                // "cache-" plus 28 characters.
                hash = Base64.encodeToString(md.digest(uri.getBytes("UTF-8")), Base64.DEFAULT)
                        .replace('/', '_').trim();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            }
            // If hashing fails, fileName stays null. The check below then treats the file as
            // missing and goes on to download.
            fileName = (hash != null) ? "cache-" + hash : null;

            File f = (fileName != null) ? context.getFileStreamPath(fileName) : null;
            // A download happens when there is no cache file, or the file is older than
            // lastModified. With no lastModified, it also happens when the file is older than 5
            // hours (1000 * 60 * 60 * 5 = 18,000,000 ms). Otherwise the existing file is reused
            // and no request is sent.
            if (f == null || !f.exists() ||
                    (lastModified != null && f.lastModified() < lastModified.getTime()) ||
                    (lastModified == null && f.lastModified() < (new Date()).getTime() - (1000 * 60 * 60 * 5))) {

                uri = Uri.parse(uri).toString();

                Log.d(TAG, String.format("Downloading file %s to %s", uri, fileName));

                if (callback != null) {
                    // onStart is only reached when a real download is about to begin, never when
                    // the cached file is reused.
                    callback.onStart();
                }

                URL url = new URL(uri);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(readTimeout);
                con.setConnectTimeout(connectTimeout);
                con.connect();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // read data and dump to a cache file
                    // The cache file is only written on HTTP 200, so a failed response leaves any
                    // earlier cached copy in place.
                    try (InputStream in = con.getInputStream();
                         FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                        int len = 0;
                        byte[] buffer = new byte[4096];
                        while ((len = in.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        // A download cut off partway leaves no part of the file, which would pass
                        // for a fresh cached copy.
                        context.deleteFile(fileName);
                        throw e;
                    }
                } else {
                    // error download file.
                    InputStream in = con.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    int len;
                    byte[] buffer = new byte[4096];
                    while ((len = in.read(buffer)) > 0) {
                        sb.append(new String(buffer, 0, len));
                    }

                    error = String.format(context.getString(StringIds.connector_fileDownloadError), sb);
                    Log.e(TAG, error);

                    in.close();
                }
            } else {
                Log.d(TAG, String.format("Using cached file %s for %s", fileName, uri));
            }
        } catch (Exception e) {
            // Any exception clears fileName, so the callback never receives a name together with
            // an error from this block.
            fileName = null;
            error = String.format(context.getString(StringIds.connector_fileDownloadError), uri);
            Log.e(TAG, error, e);
        }

        // The callback runs on the calling thread once the download or cache check finishes. A
        // null callback is allowed here, unlike in fetchFileInBackground.
        if (callback != null) {
            callback.onResult(error, fileName);
        }
    }

    /**
     * Download a file in background.
     *
     * @param context Application context
     * @param uri Uri to fetch. Please be sure to escape any parameters with URLEncoder
     * @param lastModified Date of last modification. Will only download if newer.
     * @param callback Callback to invoke after the download
     */
    public void fetchFile(Context context, String uri, Date lastModified, WebsiteConnector.DownloadCallback callback) {
        fetchFileInBackground(context, uri, lastModified, callback);
    }

    /**
     * Downloads into the cache on the calling thread and returns the cache file name, or null on error.
     */
    public String fetchCacheFileName(Context context, String uri, Date lastModified) {
        // The name reaches the caller only through the callback. This works because
        // downloadToCache runs the callback before it returns.
        final StringBuilder sb = new StringBuilder();

        downloadToCache(context, uri, lastModified, new WebsiteConnector.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String error, String result) {
                if (error == null && result != null) {
                    sb.append(result);
                }
            }
        });

        // An empty builder, meaning an error or no file name, is reported as null rather than "".
        return !sb.toString().isEmpty() ? sb.toString() : null;
    }

    /**
     * Runs downloadToCache on the AsyncTask worker thread. The outer callback's onResult is
     * delivered in onPostExecute, but its onStart fires from the worker thread.
     */
    protected class FileDownloadTask extends AsyncTask<String, Integer, String> {
        private WebsiteConnector.DownloadCallback callback;
        private Context context;
        private Date date;
        private String error;

        FileDownloadTask(Context context, WebsiteConnector.DownloadCallback callback, Date date) {
            this.callback = callback;
            this.context = context;
            this.date = date;
        }

        @Override
        protected String doInBackground(String... values) {
            String data = null;
            String error = null;

            if (values.length == 1) {
                final StringBuilder sb = new StringBuilder();
                downloadToCache(context, values[0], date, new WebsiteConnector.DownloadCallback() {
                    @Override
                    public void onResult(String error, String result) {
                        if (error == null && result != null) {
                            sb.append(result);
                        } else {
                            // The error is stored on the task so that doInBackground can pick it
                            // up after the synchronous call returns.
                            FileDownloadTask.this.error = error;
                        }
                    }

                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }
                });

                // On success, data is the cache file name. On failure it is "", which is replaced
                // with null below whenever an error is set.
                data = sb.toString();
                error = this.error;
            } else {
                // Exactly one uri is expected per execute() call.
                error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", values.length);
            }

            if (error != null) {
                this.error = error;
                data = null;
            } else {
                this.error = null;
            }

            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            // Exactly one onResult call is made: either the file name with a null error, or null
            // with the stored error.
            if (data != null && callback != null) {
                callback.onResult(null, data);
            } else if (data == null && callback != null) {
                callback.onResult(error, null);
            }
        }
    }

    /**
     * Every callback invocation in this task happens inside doInBackground, so JsonCallback runs
     * on the worker thread. onPostExecute does nothing.
     */
    public static class JsonRequestTask extends AsyncTask<String, Integer, JSONObject> {
        private Context context;
        private JsonCallback callback;
        private HttpMethod method;
        private HashMap<String, String> params;

        private String query;
        private HashMap<String, String> headers;
        private boolean skipSuccessCheck;
        private boolean useCache;
        private boolean errorReported = false;

        public JsonRequestTask(Context context, JsonCallback callback, HttpMethod method, HashMap<String, String> params, boolean useCache) {
             this.useCache = useCache;
            this.callback = callback;
            this.context = context;
            this.method = method;
            this.params = params;
         }

        @Override
        protected JSONObject doInBackground(String... values) {
            JSONObject result = null;
            String error = null;
            boolean isPost = (method == HttpMethod.POST);

            if (values.length == 1) {
                String response = null;
                String url = values[0];
                // When query is set, it replaces the encoded params entirely. Otherwise each
                // non-null param is appended as "&key=value" with only the value URL-encoded. Keys
                // are appended as given.
                StringBuilder sb = new StringBuilder((query != null) ? query : "");
                try {
                    if (params != null) {
                        if (query == null) {
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                if (entry.getValue() != null) {
                                    sb.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                                }
                            }
                        }
                    }

                    String hash = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        // The cache key covers the url plus the encoded parameter string. The same
                        // path with different params, or with a different HashMap iteration order,
                        // maps to a different file.
                        hash = Base64.encodeToString(md.digest((url + sb.toString()).getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT)
                                .replace('/', '_').trim();
                    } catch (NoSuchAlgorithmException e) {
                    }
                    String cacheFileName = (hash != null) ? "cache-" + hash : null;

                    StringBuilder responseCache = null;
                    // The cache is read only for GET requests with useCache on, and only if the
                    // file is at most 24 hours old (86,400,000 ms). POST responses are never read
                    // from or written to the cache.
                    if (!isPost && useCache && cacheFileName != null) {
                        File f = context.getFileStreamPath(cacheFileName);
                        if (f.exists() && f.lastModified() >= (new Date()).getTime() - (1000 * 60 * 60 * 24)) {
                            FileInputStream fis = context.openFileInput(cacheFileName);
                            InputStreamReader isr = new InputStreamReader(fis);
                            BufferedReader br = new BufferedReader(isr);
                            responseCache = new StringBuilder();
                            try {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Each line is re-terminated with "\n", so the cached text
                                    // matches what was written from a network read.
                                    responseCache.append(line).append("\n");
                                }
                                br.close();
                            } catch (IOException e) {
                                // If reading fails partway, the partial cache is dropped and the
                                // request goes to the network instead.
                                responseCache = null;
                            }
                        }
                    }
                    if (responseCache == null) {
                        // For GET the parameters go on the URL. The url already contains
                        // "?lang=..." from executeRequest, so the leading "&" joins cleanly. For
                        // POST they are sent as the body instead.
                        URL requestUrl = new URL(url + ((!isPost) ? sb.toString() : ""));
                        HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
                        // Output is enabled only when there is a body to send. It must be set
                        // before connect().
                        con.setDoOutput(isPost && sb.length() > 0);
                        con.setRequestMethod(method.toString());
                        con.setRequestProperty("Accept-Charset", "UTF-8");
                        con.setRequestProperty("Accept", "application/json");
                        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.8 (KHTML, like Gecko) Version/9.1.3 Safari/601.7.8");
                        con.setReadTimeout(readTimeout);
                        con.setConnectTimeout(connectTimeout);

                        if (headers != null && headers.size() > 0) {
                            for (Map.Entry<String, String> entry : headers.entrySet()) {
                                con.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }

                        Log.d(TAG, String.format("Sending %s request: %s", method, requestUrl));
                        con.connect();

                        if (isPost && sb.length() > 0) {
                            OutputStream os = con.getOutputStream();
                            DataOutputStream wr = new DataOutputStream(os);
                            // writeBytes keeps only the low byte of each char. This is fine here
                            // because URLEncoder output is ASCII, but unencoded keys or a custom
                            // query containing non-ASCII characters would be altered.
                            wr.writeBytes(sb.toString());
                            wr.flush();
                            wr.close();
                        }

                        try {
                            InputStream in = con.getInputStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
                            StringBuilder body = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                body.append(line).append("\n");
                            }
                            br.close();
                            // A non-200 response whose stream still opens is treated as an error,
                            // and its body becomes the error message.
                            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                error = body.toString();
                            } else {
                                // Only successful GET responses are cached, whether or not
                                // useCache is set. This means a later cached read can see a result
                                // fetched while caching was off.
                                if (!isPost && cacheFileName != null) {
                                    FileOutputStream file = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                                    file.write(body.toString().getBytes(StandardCharsets.UTF_8));
                                    file.close();
                                }
                                response = body.toString();
                                error = null;
                            }
                        } catch (FileNotFoundException e) {
                            InputStream in = con.getErrorStream();
                            // An answer without a body has no error stream; it is a failed request.
                            if (in == null) {
                                throw e;
                            }
                            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
                            StringBuilder body = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                body.append(line).append("\n");
                            }
                            br.close();
                            response = body.toString();
                            error = null;
                        }
                    } else {
                        response = responseCache.toString();
                    }
                } catch (IOException e) {
                    // Network or file failures, timeouts included, are reported with a generic
                    // request-error string.
                    error = context.getString(StringIds.connector_requestError);

                    Log.e(TAG, error, e);
                }
                if (error == null) {
                    try {
                        result = new JSONObject(response);
                        // A response counts as successful only if "success" is true and "result"
                        // is present, unless skipSuccessCheck is set. Otherwise the server's
                        // "error" text is used, or the generic request-error string without one.
                        if (skipSuccessCheck || (result.has("success") && result.getBoolean("success") &&
                                result.has("result"))) {
                            error = null;
                        } else {
                            error = (result.has("error")) ? result.getString("error") : context.getString(StringIds.connector_requestError);
                        }
                    } catch (JSONException e) {
                        error = context.getString(StringIds.connector_noJson);


                        Log.e(TAG, String.format("JSON exception for response: %s%n", response), e);
                    }
                }
            } else {
                error = String.format(Locale.ENGLISH, "Unexpected number of arguments: %d", values.length);
            }

            // errorReported makes sure the generic fallbacks below never call back a second time
            // after this call.
            if (error != null) {
                this.errorReported = true;
                callback.onJsonResult(error, result);
                result = null;
            }

            // This point is only reached with a parsed result that already passed the success
            // check, so normally the else branch fires.
            if (result != null) {
                try {
                    if (!skipSuccessCheck && !result.getBoolean("success")) {
                        error = result.getString("error");

                        Log.w(TAG, error);

                        callback.onJsonResult(error, null);
                    } else {
                        callback.onJsonResult(null, result);
                    }
                } catch (JSONException e) {

                    Log.w(TAG, "JSONException triggered", e);

                    if (!errorReported) {
                        callback.onJsonResult(context.getString(StringIds.connector_requestError), null);
                    }
                }
            } else {
                // This fallback reports an error when no result exists and nothing has been
                // reported yet.
                if (!errorReported) {
                    callback.onJsonResult(context.getString(StringIds.connector_requestError), null);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }
    }

    /**
     * Checks if cache file for the given url is available and fresh
     * @param context Application context
     * @param uri Uri to fetch. Please be sure to escape any parameters with URLEncoder
     * @param lastModified Date of last modification. The cache is fresh if it is not older.
     * @return true if a non-empty, fresh cache file exists
     */
    public boolean isCacheFresh(Context context, String uri, Date lastModified) {

        int pos = uri.lastIndexOf("&url=");
        if (pos != -1) {
            uri = uri.substring(pos + "&url=".length()).replaceAll("%2F", "/").replaceAll("%3A", ":");
        }

        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            hash = Base64.encodeToString(md.digest(uri.getBytes("UTF-8")), Base64.DEFAULT)
                    .replace('/', '_').trim();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        String fileName = (hash != null) ? "cache-" + hash : null;

        File f = (fileName != null) ? context.getFileStreamPath(fileName) : null;
        // The cache file must also be non-empty. The freshness rules otherwise mirror
        // downloadToCache: the file must not be older than lastModified, or not older than 5 hours
        // when lastModified is null.
        return f != null && f.exists() && f.length() > 0 &&
                ((lastModified != null && f.lastModified() >= lastModified.getTime()) ||
                (lastModified == null && f.lastModified() >= (new Date()).getTime() - (1000 * 60 * 60 * 5)));
    }

    /**
     * Returns the configured base url for the WebsiteConnector, or null if not configured.
     *
     * If the configuration has not yet been initialized, the method will call initialize(context).
     *
     * @return base url of the WebsiteConnector
     */
    public String getBaseUrl(Context context) {
        if (!initialized) {
            initialize(context);
        }
        return baseUrl;
    }

    /**
     * Reloads the uuid of the singleton instance from the manifest.
     *
     * @param context Application context
     */
    public void loadUuid(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Object value = appInfo.metaData.get("net.melronex.appcore.Uuid");
            if (value != null) {
                // Unlike initialize, this always replaces the uuid. A missing entry or a lookup
                // failure clears it.
                instance.uuid = (value instanceof String) ? (String) value : (value instanceof Integer) ? ((Integer) value).toString() : instance.uuid;
            } else {
                instance.uuid = null;
            }
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(WebsiteConnector.class.getName(), "Unable to find website connector setup information: " + e.toString(), e);

            instance.uuid = null;
        }
    }

    /**
     * Convenience wrapper around executeRequest(), for JSON-based requests.
     *
     * @param context Context to execute on
     * @param method HTTP Method (GET or POST)
     * @param path Path on the URL to access. The uuid, if set, will be appended to the path automatically.
     * @param params Parameters to pass
     * @param callback Callback to notify
     */
    public void requestJson(Context context, HttpMethod method, String path, HashMap<String, String> params, JsonCallback callback) {
        executeRequest(context, method, path, params, true, callback);
    }

    /**
     * Executes a request (GET/POST) with parameters.
     *
     * Return value will automatically be decoded as JSON.
     *
     * @param context Context to execute on
     * @param method HTTP Method (GET or POST)
     * @param path Path on the URL to access. The uuid, if set, will be appended to the path automatically, if addUuidToRequest is true.
     * @param params Parameters to pass
     * @param addUuidToRequest True if the app uuid should be added to the request, false otherwise
     * @param callback Callback to notify after the request executed
     */
    public void executeRequest(Context context, HttpMethod method, String path, HashMap<String, String> params, boolean addUuidToRequest, JsonCallback callback) {
        if (!initialized) {
            if (!initialize(context)) {
                callback.onJsonResult(context.getString(StringIds.connector_notInitialized), null);
                return;
            }
        }

        // Absolute http/https paths are used as given. Other paths are joined to baseUrl with "/".
        // The device language is always added as the first query parameter, for example
        // "base/news?lang=en".
        path = String.format("%s?lang=%s", (path.startsWith("http://") || path.startsWith("https://")) ?
                        path : String.format("%s/%s", baseUrl, path),
                Locale.getDefault().getLanguage());

        if (uuid != null && addUuidToRequest) {
            path += "&uuid=" + uuid;
        }
        // "cmd" and "uuid" are moved out of params into the URL, so they are sent as query
        // parameters even for POST. Note that params is modified in place and must not be null.
        if (params.containsKey("cmd")) {
            try {
                path += "&cmd=" + URLEncoder.encode(params.get("cmd"), "UTF-8");
                params.remove("cmd");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        if (params.containsKey("uuid")) {
            try {
                // An explicit "uuid" param is appended after the configured one, so the URL can
                // carry two uuid values.
                path += "&uuid=" + URLEncoder.encode(params.get("uuid"), "UTF-8");
                params.remove("uuid");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // The useCache value is captured at this moment, so a later setUseCache call does not
        // affect requests already started.
        new JsonRequestTask(context, callback, method, params, useCache).execute(path);
    }

    /**
     * True if the caching should be used; false to refresh request results every time.
     *
     * @param value True to use a cache of `requestJson()` results, false otherwise.
     */
    public void setUseCache(boolean value) {
        useCache = value;
    }

    /**
     * Sets the uuid for the application.
     *
     * The uuid is usually loaded by the initialize method, but if a different uuid is required, it can be set
     * by calling this method.
     *
     * @param uuid to set as the uuid for the application
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
