/*
 * Runs one multipart HTTP POST per instance on a background executor and reports the outcome to a
 * TaskListener. A caller, usually one of the helpers at the end, fills a parameter map.
 * addSignedParams adds identity, time, nonce and signature and serializes the map into jsonBody.
 * The helper then sets requestType and url and calls executeOnExecutor. doInBackground reads
 * requestType, url, jsonBody, payload and boundary from the fields and stores its outcome in the
 * result field, which onPostExecute hands to the listener. Types 3 and 4 upload a file, and types
 * 2 and 4 split the response into a JSON prefix and a file saved to disk.
 */
package app.media;

import android.os.AsyncTask;

import app.util.CommonUtils;
import com.google.gson.Gson;
import app.util.AppUtils;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * AsyncTask allows each instance to be executed only once, so every request needs a new instance;
 * the nonce and the other request fields belong to that single request.
 */
public class ApiRequestTask extends AsyncTask<String, Integer, String> {

    /**
     * The AsyncTask main-thread hooks call these. onTaskStarted receives the url before the work
     * starts, and onTaskFinished receives the task and its result afterwards. onTaskCancelled
     * receives doInBackground's return value, and onTaskProgress receives the url, the first
     * progress value and a total size of 0.
     */
    public interface TaskListener {
        void onTaskStarted(String executed);
        void onTaskCancelled(String result);
        void onTaskFinished(ApiRequestTask task, TaskResult result);
        void onTaskProgress(String executed, int percent, int totalSize);
    }

    /**
     * json holds the decoded response text. filePath holds the path of a saved download, or after
     * a failure an exception message (possibly null) or a message containing the HTTP status code.
     * Both start as "", so a field nothing wrote to reads as empty.
     */
    public static class TaskResult{
        public String json = "";
        public String filePath = "";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Describes the file side of an upload. fieldName and fileName go into the file part's header,
     * and a non-empty fileText becomes a separate FileText part. filePath names the local file
     * that types 3 and 4 upload and is also the prefix of the file that types 2 and 4 write.
     */
    public static class FormPayload {
        public String fieldName;
        public String fileName;
        public String fileText;
        public String filePath;

        public FormPayload(String fieldName, String fileName, String fileText, String filePath) {
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.fileText = fileText;
            this.filePath = filePath;
        }
        /**
         * Concatenates the field and file names into the name and filename parameters that types 3
         * and 4 place after "Content-Disposition: form-data; " on the file part.
         */
        public String buildHeader() {
            return AppUtils.appendTwoStrings(AppUtils.startBuilder("name=\"").append(fieldName).append("\";filename=\""), fileName, "\"");
        }
    }

    public final TaskListener listener;
    /**
     * Chooses the branch in doInBackground: 1 sends only JSON, 2 adds a file in the response, 3
     * uploads a file, and 4 uploads a file and gets one back. Any other value, including the
     * default 0, does nothing, so result stays null.
     */
    public int requestType = 0;
    public String url;
    /**
     * JSON text of the signed parameter map, set by addSignedParams and sent as the JsonData part
     * by every request type.
     */
    public String jsonBody;
    public FormPayload payload;
    /**
     * configureMultipart sets this for each connection and the body builders read it afterwards,
     * so the Content-Type header and the part separators carry the same value.
     */
    public String boundary;
    /**
     * Fixed for the life of the instance and placed in the signed parameters; the helpers that
     * return a String return this same value.
     */
    public final String nonce = CommonUtils.randomAlphaNumeric(6);
    /**
     * Each handled branch of doInBackground writes this at its end and onPostExecute reads it;
     * AsyncTask orders the two, so the write is visible on the main thread.
     */
    public TaskResult result;
    /**
     * A single worker thread, so tasks submitted here run strictly one after another; fetchAppInfo
     * is the helper that uses it.
     */
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Creates threads as needed, so tasks submitted here can run at the same time; most helpers
     * use it.
     */
    public static ExecutorService cachedExecutor;

    static {
        Executors.newFixedThreadPool(7);
        cachedExecutor = Executors.newCachedThreadPool();
    }

    public ApiRequestTask(TaskListener listener){
        super();
        this.listener = listener;
    }

    /**
     * AsyncTask passes the value doInBackground returned, which is null in every branch.
     */
    @Override
    public void onCancelled(String s) {
        listener.onTaskCancelled(s);
    }

    /**
     * The parameter is ignored because doInBackground always returns null. The outcome travels
     * through the result field instead, which is null when requestType matched no case.
     */
    @Override
    public void onPostExecute(String s) {
        listener.onTaskFinished(this, result);
    }

    /**
     * Runs on the main thread before doInBackground, so url must already be set; every helper sets
     * it before calling executeOnExecutor.
     */
    @Override
    public void onPreExecute() {
        listener.onTaskStarted(url);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        listener.onTaskProgress(url, values[0], 0);
    }

    /**
     * Each case opens its own connection and builds its own TaskResult. Exceptions thrown inside a
     * case's try are caught and stored in tr.filePath, so the task still reaches onTaskFinished
     * instead of failing.
     */
    @Override
    public String doInBackground(String... strings) {
        TaskResult tr;
        switch (requestType){
            case 1://POST
                tr = new TaskResult();
                try {
                    // The stored url goes through AppUtils.serverUrl before the connection is
                    // opened.
                    URL smsUrl = new URL(AppUtils.serverUrl(url));
                    HttpURLConnection connection = (HttpURLConnection) smsUrl.openConnection();
                    // Must run before the body is built, because it sets the boundary field that
                    // the separator lines below read.
                    configureMultipart(connection);
                    connection.connect();

                    // Builds the JsonData part as "--" plus the boundary, CRLF, the disposition
                    // line, a blank line, then jsonBody and CRLF.
                    StringBuilder builder = new StringBuilder();
                    builder.append("--"+ boundary);
                    builder.append("\r\n");
                    builder.append("Content-Disposition: form-data; name=\"JsonData\"");
                    builder.append("\r\n");
                    builder.append("\r\n");
                    builder.append(jsonBody);
                    builder.append("\r\n");
                    DataOutputStream ds = new DataOutputStream(connection.getOutputStream());
                    ds.write(builder.toString().getBytes());

                    ds.flush();
                    ds.close();

                    // HttpURLConnection.getInputStream throws IOException on an HTTP error status.
                    // That lands in the catch, so an error response leaves json as "" and puts the
                    // exception message in filePath.
                    tr.json = readResponseText(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    tr.filePath = e.getMessage();
                }
                result = tr;
                break;
            case 2://FILE
                tr = new TaskResult();
                InputStream is2 = null;
                try {
                    URL smsUrl = new URL(AppUtils.serverUrl(url));
                    HttpURLConnection connection = (HttpURLConnection) smsUrl.openConnection();
                    configureMultipart(connection);
                    connection.connect();

                    StringBuilder builder2 = new StringBuilder();
                    builder2.append("--"+ boundary);
                    builder2.append("\r\n");
                    builder2.append("Content-Disposition: form-data; name=\"JsonData\"");
                    builder2.append("\r\n");
                    builder2.append("\r\n");
                    builder2.append(jsonBody);
                    builder2.append("\r\n");
                    DataOutputStream ds = new DataOutputStream(connection.getOutputStream());
                    ds.write(builder2.toString().getBytes());

                    ds.flush();
                    ds.close();

                    // Both the JSON prefix and the file bytes come from this one stream, decoded
                    // if gzip, so nothing else may read from it in between.
                    is2 = wrapGzipStream(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
                    String jsonLengthString = connection.getHeaderField("Json-Length");
                    String fileLengthString = connection.getHeaderField("File-Length");
                    // A missing or non-numeric Json-Length or File-Length header makes parseInt
                    // throw NumberFormatException. The catch turns that into an error message in
                    // filePath.
                    int jsonLength = Integer.parseInt(jsonLengthString);
                    int fileLength = Integer.parseInt(fileLengthString);
                    // the response starts with Json-Length bytes of JSON, the file data follows
                    byte[] jsondata = readJsonPart(is2, jsonLength);
                    // Decoded as UTF-8; if the stream ended early, only the bytes that arrived are
                    // in the text.
                    tr.json = new String(jsondata, StandardCharsets.UTF_8);
                    // File-Length only decides whether a file is written at all. The copy below
                    // reads to the end of the stream rather than counting File-Length bytes, and a
                    // File-Length of 0 or less leaves filePath as "".
                    if (fileLength > 0) {
                        final String rand = CommonUtils.randomAlphaNumeric(8);
                        // The download is named after payload.filePath plus eight random
                        // characters, so "/cache/pic" could become "/cache/picab12cd34" and
                        // repeated downloads get distinct names.
                        String output = payload.filePath + rand;
                        String pngFile = new String(output);
                        FileOutputStream fs = new FileOutputStream(pngFile);
                        int read_length = 0;
                        byte[] buffer = new byte[1024];
                        long getlength = 0;
                        // The finally closes the output file even when a read throws; the
                        // exception still reaches the outer catch.
                        try {
                            while ((read_length = is2.read(buffer)) != -1) {
                                getlength = getlength + read_length;
                                fs.write(buffer, 0, read_length);
                            }
                        } finally {
                            fs.close();
                        }
                        is2.close();
                        // If no bytes followed the JSON, filePath stays "" even though an empty
                        // file was created on disk.
                        if (getlength > 0) {
                            tr.filePath = output;
                        } else {
                            tr.filePath = "";
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    tr.filePath = e.getMessage();
                }
                result = tr;
                break;
            case 3://POST + FILE
                tr = new TaskResult();
                // This call sits outside the try, so a null payload throws out of doInBackground
                // instead of becoming an error message in the result.
                String headerData3 = payload.buildHeader();
                try {
                    URL smsUrl = new URL(AppUtils.serverUrl(url));
                    HttpURLConnection connection = (HttpURLConnection) smsUrl.openConnection();
                    configureMultipart(connection);
                    connection.connect();

                    StringBuilder builder3 = new StringBuilder();
                    builder3.append("--"+ boundary);
                    builder3.append("\r\n");
                    builder3.append("Content-Disposition: form-data; name=\"JsonData\"");
                    builder3.append("\r\n");
                    builder3.append("\r\n");
                    builder3.append(jsonBody);
                    builder3.append("\r\n");

                    // All parts go through this one stream in order: the JsonData part, the
                    // optional FileText part, the file part header, the file bytes and the closing
                    // boundary.
                    DataOutputStream ds = new DataOutputStream(connection.getOutputStream());
                    ds.write(builder3.toString().getBytes());

                    StringBuilder builder4 = new StringBuilder();
                    // The FileText part is sent only when fileText is non-empty; a null fileText
                    // throws NullPointerException, which the catch below records.
                    if (payload.fileText.length() > 0) {
                        builder4.append("--" + boundary);
                        builder4.append("\r\n");
                        builder4.append("Content-Disposition: form-data; name=\"FileText\"");
                        builder4.append("\r\n");
                        builder4.append("\r\n");
                        builder4.append(payload.fileText);
                        builder4.append("\r\n");
                        ds.write(builder4.toString().getBytes());
                    }

                    // Opens the file part; after its header comes a blank line and then the raw
                    // file bytes.
                    StringBuilder builder5 = new StringBuilder();
                    builder5.append("--"+ boundary);
                    builder5.append("\r\n");
                    builder5.append("Content-Disposition: form-data; " + headerData3);
                    builder5.append("\r\n");
                    builder5.append("\r\n");
                    ds.write(builder5.toString().getBytes());

                    // With an empty filePath the file part is still sent, only with no content.
                    if (!payload.filePath.equals("")) {
                        InputStream is3 = new FileInputStream(payload.filePath);
                        byte[] bytes = new byte[1024];
                        int len;
                        try {
                            while ((len = is3.read(bytes)) != -1) {
                                ds.write(bytes, 0, len);
                            }
                        } finally {
                            is3.close();
                        }
                    }

                    // The CRLF ends the file data, and the boundary followed by "--" closes the
                    // whole multipart body.
                    ds.write("\r\n".getBytes());

                    ds.write(("--" + boundary + "--\r\n").getBytes());

                    ds.flush();
                    ds.close();

                    //read buff
                    int responseCode = connection.getResponseCode();
                    // Only status 200 reads the body. Any other code leaves json as "" and puts a
                    // message ending in the code into filePath, so a 413 gives a message ending in
                    // "code=413".
                    if (responseCode == 200) {
                        tr.json = readResponseText(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
                    } else {
                        tr.filePath = "上传失败：code=" + responseCode;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Unlike types 1 and 2, this catch keeps only the exception message and does
                    // not print the stack trace.
                    tr.filePath = e.getMessage();
                }
                result = tr;
                break;
            case 4: //POST + FILE, the response carries a file as well
                tr = new TaskResult();
                // The request is built exactly as in type 3; only the handling of a 200 response
                // differs.
                String headerData4 = payload.buildHeader();
                try {
                    URL smsUrl = new URL(AppUtils.serverUrl(url));
                    HttpURLConnection connection = (HttpURLConnection) smsUrl.openConnection();
                    configureMultipart(connection);
                    connection.connect();

                    StringBuilder builder3 = new StringBuilder();
                    builder3.append("--"+ boundary);
                    builder3.append("\r\n");
                    builder3.append("Content-Disposition: form-data; name=\"JsonData\"");
                    builder3.append("\r\n");
                    builder3.append("\r\n");
                    builder3.append(jsonBody);
                    builder3.append("\r\n");

                    DataOutputStream ds = new DataOutputStream(connection.getOutputStream());
                    ds.write(builder3.toString().getBytes());

                    StringBuilder builder4 = new StringBuilder();
                    if (payload.fileText.length() > 0) {
                        builder4.append("--" + boundary);
                        builder4.append("\r\n");
                        builder4.append("Content-Disposition: form-data; name=\"FileText\"");
                        builder4.append("\r\n");
                        builder4.append("\r\n");
                        builder4.append(payload.fileText);
                        builder4.append("\r\n");
                        ds.write(builder4.toString().getBytes());
                    }

                    StringBuilder builder5 = new StringBuilder();
                    builder5.append("--"+ boundary);
                    builder5.append("\r\n");
                    builder5.append("Content-Disposition: form-data; " + headerData4);
                    builder5.append("\r\n");
                    builder5.append("\r\n");
                    ds.write(builder5.toString().getBytes());

                    if (!payload.filePath.equals("")) {
                        InputStream is3 = new FileInputStream(payload.filePath);
                        byte[] bytes = new byte[1024];
                        int len;
                        while ((len = is3.read(bytes)) != -1) {
                            ds.write(bytes, 0, len);
                        }
                        is3.close();
                    }

                    ds.write("\r\n".getBytes());

                    ds.write(("--" + boundary + "--\r\n").getBytes());

                    ds.flush();
                    ds.close();

                    //read buff
                    int responseCode = connection.getResponseCode();
                    // The response is split as in type 2: Json-Length bytes of JSON first, then
                    // the rest of the stream is copied to disk.
                    if (responseCode == 200) {
                        InputStream is3 = wrapGzipStream(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));

                        String jsonLengthString = connection.getHeaderField("Json-Length");
                        String fileLengthString = connection.getHeaderField("File-Length");
                        int jsonLength = Integer.parseInt(jsonLengthString);
                        int fileLength = Integer.parseInt(fileLengthString);

                        // the response starts with Json-Length bytes of JSON, the file data follows
                        byte[] jsondata = readJsonPart(is3, jsonLength);
                        tr.json = new String(jsondata, StandardCharsets.UTF_8);
                        if (fileLength > 0) {
                            final String rand = CommonUtils.randomAlphaNumeric(8);
                            // The saved name derives from the same payload.filePath that was just
                            // uploaded, so the download sits beside the uploaded file with a
                            // random suffix.
                            String output = payload.filePath + rand;
                            String pngFile = new String(output);
                            FileOutputStream fs = new FileOutputStream(pngFile);
                            int read_length = 0;
                            byte[] buffer = new byte[1024];
                            long getlength = 0;
                            // The file is closed only after the copy finishes, so an exception
                            // during the copy goes to the outer catch with the file still open.
                            while ((read_length = is3.read(buffer)) != -1) {
                                getlength = getlength + read_length;
                                fs.write(buffer, 0, read_length);
                            }
                            fs.close();
                            is3.close();
                            if (getlength > 0) {
                                tr.filePath = output;
                            } else {
                                tr.filePath = "";
                            }
                        }
                    } else {
                        tr.filePath = "上传失败：code=" + responseCode;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    tr.filePath = e.getMessage();
                }
                result = tr;
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Adds fixed identity fields, the time in whole seconds and this task's nonce to the caller's
     * map, changing that map. buildSignedUrl runs before "signal" is added, so the signature
     * covers every other entry, and a failed signing sends "signal" as "". Gson then serializes
     * the whole map, signal included, into jsonBody, replacing any earlier body.
     */
    public final void addSignedParams(final Map<String, String> params) {
        params.put("appid", "YOUR_APP_ID");
        params.put("userid", String.valueOf(MainApp.settings.userId));
        params.put("appversion", MainApp.appId);
        params.put("api", "3");
        // Milliseconds are divided by 1000 and cast to int; 1,700,000,000,123 ms gives
        // 1,700,000,000, which fits below Integer.MAX_VALUE of 2,147,483,647.
        final int time = (int) (System.currentTimeMillis() / 1000);
        params.put("time", String.valueOf(time));
        params.put("nonce", nonce);
        String sign_url = "";
        try {
            sign_url = CommonUtils.buildSignedUrl(params, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("signal", sign_url);
        Gson encoder = new Gson();
        jsonBody = encoder.toJson(params);
    }

    // returns a gzip-decoding stream when the response is gzip encoded, else the stream itself
    public final InputStream wrapGzipStream(InputStream is, String encoding) {
        GZIPInputStream gzipInputStream = null;
        if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
            try {
                gzipInputStream = new GZIPInputStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (gzipInputStream == null) {
            return is;
        }
        return gzipInputStream;
    }

    /**
     * Reads the whole response, through a gzip decoder when Content-Encoding contains "gzip", and
     * decodes it as UTF-8. Any read error is printed and "" is returned, because jsonText is
     * assigned only after a full read; readAllBytes closes the stream.
     */
    public final String readResponseText(InputStream is, String encoding) {
        String jsonText = "";
        GZIPInputStream gzipInputStream = null;
        if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
            try {
                gzipInputStream = new GZIPInputStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (gzipInputStream == null) {
                jsonText = new String(readAllBytes(is), StandardCharsets.UTF_8);
            } else {
                jsonText = new String(readAllBytes(gzipInputStream), StandardCharsets.UTF_8);
                gzipInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonText;
    }

    /**
     * Every request type gets POST, 20-second connect and read timeouts, gzip requested, and a
     * fresh random UUID boundary in the Content-Type header. It must run before connect, because
     * HttpURLConnection rejects setup changes after connecting.
     */
    public final void configureMultipart(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        int TIMEOUT_MILLIS = 20000;
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        boundary = UUID.randomUUID().toString();
        StringBuilder builder = AppUtils.startBuilder("multipart/form-data;boundary=");
        builder.append(boundary);
        connection.setRequestProperty("Content-Type", builder.toString());

        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    /**
     * Reads exactly length bytes so the file data that follows stays in the stream for the caller.
     * Each read is capped by what remains, so a length of 2500 reads 1024, 1024 and 452 bytes. A
     * negative length throws, and an early end of stream returns fewer bytes.
     */
    private byte[] readJsonPart(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid Json-Length: " + length);
        }
        // The starting capacity is capped at 8192 so a large Json-Length value does not allocate
        // that much up front; the buffer still grows as bytes arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buf = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n == -1) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Copies the stream in 1024-byte chunks until it ends, then closes both the buffer and the
     * input stream, so the caller cannot read the stream afterwards.
     */
    public final byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 1024;
        byte[] buf = new byte[bufLen];
        int readLen;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);

        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
        return bytes;
    }

    /**
     * Sent on singleExecutor, so app-info requests queue behind each other instead of overlapping.
     */
    public void fetchAppInfo(String funcId){
        Map<String, String> maps = new HashMap<>();
        maps.put("funcid", funcId);
        addSignedParams(maps);
        requestType = 1;
        url = "https://api.learning.example/v3/Serve/appinfo";
        executeOnExecutor(singleExecutor);
    }

    /**
     * The book id is read from MainApp.currentBook when the call is made, not passed in.
     */
    public void fetchUnitScore(String funcid) {
        Map<String, String> params = AppUtils.createMap("funcid", funcid);
        params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/exerdata/unitscore";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * Besides the caller's ids, this always sends videoonly "0" and mediatype "-1".
     */
    public void fetchVideoList(String funcid, String bookid, String unitid) {
        Map<String, String> vldParams = AppUtils.createMapOfPairs("funcid", funcid, "bookid", bookid);
        vldParams.put("unitid", unitid);
        vldParams.put("videoonly", "0");
        vldParams.put("mediatype", "-1");
        addSignedParams(vldParams);
        requestType = 1;
        url = "https://api.learning.example/v3/Lesson/videolist";
        executeOnExecutor(cachedExecutor);
    }

    public void fetchDictationWords(String funcid, String unitid) {
        Map<String, String> vdParams = AppUtils.createMap("funcid", funcid);
        // The current book index from MainApp is passed to AppUtils.putIntAndString together with
        // the two key names and unitid.
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, vdParams, "bookid", "unitid", unitid);
        addSignedParams(vdParams);
        requestType = 1;
        url = "https://api.learning.example/v3/bookdata/dictationword";
        executeOnExecutor(cachedExecutor);
    }

    public void submitWordResult(String funcId, String unitId, String wordId, String excount, String readScore,
                                 String writeScore, String ex1Score, String ex2Score) {
        Map<String, String> params = AppUtils.createMap("funcid", funcId);
        // Takes the current unit's id from MainApp.currentBook instead of a parameter, and passes
        // it with the two key names and unitId to AppUtils.putIntAndString.
        AppUtils.putIntAndString(MainApp.currentBook.currentUnit._id, params, "unitid", "allcount", unitId);
        params.put("wordid", wordId);
        params.put("excount", excount);
        params.put("readscore", readScore);
        params.put("writescore", writeScore);
        params.put("ex1score", ex1Score);
        params.put("ex2score", ex2Score);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/userdata/submitword";
        executeOnExecutor(cachedExecutor);
    }

    public void findWxPay(String funcId, String dataBackUrl) {
        // Hands the two key and value pairs and this task to AppUtils.submitTwoEntries instead of
        // building and signing the map here, then starts the task like the other helpers.
        AppUtils.submitTwoEntries("funcid", funcId, "code", dataBackUrl, ApiRequestTask.this);
        requestType = 1;
        url = "https://api.learning.example/v3/WXpay/findpay";
        executeOnExecutor(cachedExecutor);
    }

    public void fetchDictationText(String funcId) {
        Map<String, String> dbParams = AppUtils.createMap("funcid", funcId);
        dbParams.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
        addSignedParams(dbParams);
        requestType = 1;
        url = "https://api.learning.example/v3/diandu2/dictationtext";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * Returns the nonce that was placed in the signed parameters, right after queueing and before
     * any response arrives.
     */
    public String lookupDictionary(String funcId, String word, String hanz) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "word", word);
        params.put("hanz", hanz);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/Ufiles2/newdict";
        executeOnExecutor(cachedExecutor);
        return nonce;
    }

    public void getAllUnits(String funcId) {
        // marketid is always "E", and the book id comes from MainApp.currentBook at call time.
        Map<String, String> unitParams = AppUtils.createMapOfPairs("funcid", funcId, "marketid", "E");
        unitParams.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        addSignedParams(unitParams);
        requestType = 1;
        url = "https://api.learning.example/v3/bookdata/allunit";
        executeOnExecutor(cachedExecutor);
    }

    public void fetchHtmlFile(String funcId, String name) {
        AppUtils.submitTwoEntries("funcid", funcId, "filename", name, ApiRequestTask.this);
        requestType = 1;
        url = "https://api.learning.example/v3/Ufiles/gethtml";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * Like lookupDictionary, this returns the request's nonce as soon as the task is queued.
     */
    public String addWordToBook(String funcId, String kind, String wordId, String unitId, String bookid) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "wordtype", kind);
        params.put("wordid", wordId);
        params.put("unitid", unitId);
        params.put("bookid", bookid);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/wordbook/addword";
        executeOnExecutor(cachedExecutor);
        return nonce;
    }

    public void submitGameResult(String funcId, String unitIndex, String times, String rate, String gameType) {
        Map<String, String> params = AppUtils.createMap("funcid", funcId);
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, params, "bookid", "unitid", unitIndex);
        params.put("times", times);
        params.put("rate", rate);
        params.put("gametype", gameType);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/game/gamelinkfinish";
        executeOnExecutor(cachedExecutor);
    }

    public void fetchHbWords(String funcId, String bookId, String wordtype) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "bookid", bookId);
        params.put("wordtype", wordtype);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/Transform/hbwords";
        executeOnExecutor(cachedExecutor);
    }

    public void submitExercise(String funcId, String unitId, String exerId, String score5, String score100,
                               String answer) {
        Map<String, String> params = AppUtils.createMap("funcid", funcId);
        // The current unit's id comes from MainApp.currentBook and goes to
        // AppUtils.putIntAndString along with the key names and unitId.
        AppUtils.putIntAndString(MainApp.currentBook.currentUnit._id, params, "unitid", "exerindex", unitId);
        params.put("exerid", exerId);
        params.put("score5", score5);
        params.put("score100", score100);
        params.put("answer", answer);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/exerdata/submitexer";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * The trade number comes from MainApp.settings, the book id from MainApp.currentBook, and
     * marketid is always "E".
     */
    public void queryAliPay(String funcId) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "marketid", "E");
        params.put("tradeno", MainApp.settings.tradeNo);
        params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/ALIpay/querypay";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * The angle argument is sent under the key "exerid", and the nonce is returned once the task
     * is queued.
     */
    public String addExercise(String funcId, String angle, String unitId) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "exerid", angle);
        params.put("unitid", unitId);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/exerdata/addexercise";
        executeOnExecutor(cachedExecutor);
        return nonce;
    }

    public void fetchOneWord(String funcId, String wId) {
        AppUtils.submitTwoEntries("funcid", funcId, "wordid", wId, ApiRequestTask.this);
        requestType = 1;
        url = "https://api.learning.example/v3/bookdata/oneword";
        executeOnExecutor(cachedExecutor);
    }

    public void translateWord(String funcId, String word, String langcode) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "word", word);
        params.put("from", langcode);
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/Picturedict/dicttranslate";
        executeOnExecutor(cachedExecutor);
    }

    /**
     * Builds the same parameters as queryAliPay, with the trade number, book id and marketid "E",
     * but sends them to a different endpoint.
     */
    public void queryWxPay(String funcId) {
        Map<String, String> params = AppUtils.createMapOfPairs("funcid", funcId, "marketid", "E");
        params.put("tradeno", MainApp.settings.tradeNo);
        params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        addSignedParams(params);
        requestType = 1;
        url = "https://api.learning.example/v3/WXpay/querypay";
        executeOnExecutor(cachedExecutor);
    }
}
