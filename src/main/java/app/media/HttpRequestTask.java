/*
 * Runs one HTTP request on AsyncTask's worker thread and reports to a Listener on the UI thread.
 * The constructor resolves the URL through AppUtils.serverUrl. doInBackground picks the verb from
 * method, and whether to send body. configureConnection applies timeouts and headers, and
 * CommonUtils.readStreamAsString reads the reply into an HttpResponse kept in the result field.
 * onPostExecute then passes that field, not the String argument, to onComplete. Errors are printed
 * and leave content as "".
 */
package app.media;

import android.os.AsyncTask;

import app.util.CommonUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import app.util.AppUtils;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequestTask extends AsyncTask<String, Integer, String> {
    public final Listener listener;
    public final Map<String, String> headers;
    /**
     * Must be one of the ACTION_ values. Any other value returns early without setting result, so
     * onComplete receives whatever result held before, null for a fresh task.
     */
    public final int method;
    public HttpResponse result;
    /**
     * Stays null when the URL is malformed. The listener's onStart then gets null, and
     * openConnection throws inside the caught block, leaving content "".
     */
    public URL url;
    public final String body;

    public static final int ACTION_GET = 1;
    public static final int ACTION_POST = 2;
    /**
     * The _ASYNC actions differ from the others only in writing body before reading the reply. The
     * request itself runs on the same worker thread.
     */
    public static final int ACTION_GET_ASYNC = 3;
    public static final int ACTION_POST_ASYNC = 4;

    public interface Listener 
    {
        void onStart(URL url);

        void onComplete(HttpRequestTask task, HttpResponse result);

        void onProgress(URL url, int current, int total);

        void onError2(String result);

    }

    public static class HttpResponse
    {
        /**
         * Keeps "" on any failure, so an empty reply and a failed request look the same to the
         * listener.
         */
        public String content = "";
        @Override
        public void finalize() throws Throwable
        {
            super.finalize();
        }
    }

    public HttpRequestTask(String url_str, int method, Map<String,String> headers, String body, Listener listener) {
        super();
        this.method = method;
        this.headers = headers;
        this.body = body;
        try
        {
            url = new URL(AppUtils.serverUrl(url_str));
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        listener.onStart(url);
    }

    @Override
    public String doInBackground(String... params) {
        HttpURLConnection httpConn;        
        HttpResponse response;
    	switch(method)
    	{
	        case ACTION_GET:
                response = new HttpResponse();
                try
                {
                    httpConn = (HttpURLConnection) url.openConnection();
                    configureConnection(httpConn, "GET");
                    httpConn.connect();

                    // Any status other than 200, including other 2xx codes, is read from
                    // getErrorStream().
                    InputStream input = httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : httpConn.getErrorStream();
                    // The header value is null when the server sends no Content-Encoding.
                    String contentEncoding = httpConn.getHeaderField("Content-Encoding");
                    response.content = CommonUtils.readStreamAsString(input, contentEncoding);
                    httpConn.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = e.getMessage();
                }
	            break;

	        case ACTION_GET_ASYNC:
                response = new HttpResponse();
                try
                {
                    httpConn = (HttpURLConnection) url.openConnection();
                    configureConnection(httpConn, "GET");
                    httpConn.connect();

                    OutputStream output = httpConn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
                    // A null body makes write throw, which the catch below turns into empty
                    // content.
                    writer.write(body);
                    writer.flush();
                    writer.close();

                    InputStream input = httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : httpConn.getErrorStream();
                    String contentEncoding = httpConn.getHeaderField("Content-Encoding");
                    response.content = CommonUtils.readStreamAsString(input, contentEncoding);
                    httpConn.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = e.getMessage();
                }
	            break;
	            
	        case ACTION_POST:
                response = new HttpResponse();
                try
                {
                    httpConn = (HttpURLConnection) url.openConnection();
                    configureConnection(httpConn, "POST");
                    httpConn.connect();
                    
                    InputStream input = httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : httpConn.getErrorStream();
                    String contentEncoding = httpConn.getHeaderField("Content-Encoding");
                    response.content = CommonUtils.readStreamAsString(input, contentEncoding);
                    httpConn.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = e.getMessage();
                }
	            break;
	            
	        case ACTION_POST_ASYNC:
                response = new HttpResponse();
                try
                {
                    httpConn = (HttpURLConnection) url.openConnection();
                    configureConnection(httpConn, "POST");
                    httpConn.connect();
                    
                    OutputStream output = httpConn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
                    writer.write(body);
                    writer.flush();
                    writer.close();

                    InputStream input = httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : httpConn.getErrorStream();
                    String contentEncoding = httpConn.getHeaderField("Content-Encoding");
                    response.content = CommonUtils.readStreamAsString(input,contentEncoding);
                    httpConn.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = e.getMessage();
                }
	            break;
	            
	        default:
	        	return null;
	    }
        // Only reached by the four known actions. The default case returns before this.
        result = response;

        // The returned value is always null. Listeners read the result field instead.
        return null;
    }
    
    @Override
    public void onProgressUpdate(Integer...progress) {
        // Only progress[0] is forwarded, and the total is always given as 0.
        listener.onProgress(url,progress[0],0);
    }

    @Override
    public void onPostExecute(String result) {
        listener.onComplete(this, this.result);
    }

    @Override
    public void onCancelled(String result) {
        // AsyncTask passes doInBackground's return value here, which is always null in this class.
        listener.onError2(result);
    }

    /**
     * Must run before connect(). Connect and read each time out after 20000 ms, or 20 s. Output is
     * enabled for every action but ACTION_GET, since an open output turns a GET into a POST.
     */
    public final void configureConnection(HttpURLConnection httpConn, String method) throws ProtocolException {
        httpConn.setRequestMethod(method);
        httpConn.setConnectTimeout(20000);
        httpConn.setReadTimeout(20000);
        httpConn.setRequestProperty("Accept", "*/*");
        httpConn.setDoOutput(this.method != ACTION_GET);
        httpConn.setDoInput(true);

        if (headers != null) {
            for (String key : headers.keySet()) {
                String val = headers.get(key);
                httpConn.setRequestProperty(key, val);
            }
        }
    }
}
