/*
 * A lazily built singleton owns one serial dispatch queue, and sendPostJson and streamToFile only
 * enqueue work and return at once. Each queued task builds an NxHttpTask, runs send, and picks the
 * handler callback from the outcome: the failure callback when no response came, otherwise the
 * success callback, whatever the status code. For a complete 200, streamToFile adds a step: it
 * queues a save on NxStorage's queue and calls the handler from that save's callback, so in that
 * case the handler runs on the storage queue rather than this one.
 */
package com.lanlevel.nxsignal.networking;

import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the SDK's requests with HttpURLConnection, one at a time on a queue of its own, and hands
 * each result to the task's handler there.
 */
public class NxHttpService {
    private static final String TAG = "NxHttpService";
    private static final String DISPATCH_QUEUE_NAME = "io.Nx.HttpService";
    /**
     * A stalled connect or read ends with an IOException, which send reports as no response; until
     * then the serial queue runs nothing else.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private static NxHttpService sharedInstance = null;

    private final DispatchQueue internalQueue;

    private NxHttpService() {
        internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
        // Queues start paused, so without this call every request would wait forever.
        internalQueue.setPauseState(false);
    }

    /**
     * Synchronized so that concurrent first calls build one service and one queue.
     */
    public static synchronized NxHttpService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxHttpService();
        }
        return sharedInstance;
    }

    /**
     * POSTs the JSON text to url. No caller needs companion data back, so it is not kept.
     */
    public void sendPostJson(final String url, final String json, final NxHttpTaskHandler handler, final Object companionData) {
        internalQueue.add(new Runnable() {
            @Override
            public void run() {
                NxHttpTask task = new NxHttpTask(url);
                // send always writes the body as UTF-8; the encoding given here only decodes the
                // response.
                if (send(task, url, json, "UTF-8")) {
                    handler.handleSuccessfulHttpTaskCallback(task);
                } else {
                    handler.handleFailedHttpTaskCallback(task);
                }
            }
        });
    }

    /**
     * GETs url with the parameters as its query. A 200's body is written into the storage file
     * localPath before the handler is called.
     */
    public void streamToFile(final String url, final Map<String, String> parameters, final NxHttpTaskHandler handler,
                             final String localPath, final String encoding) {
        internalQueue.add(new Runnable() {
            @Override
            public void run() {
                final NxHttpTask task = new NxHttpTask(url);
                // A null body makes send issue a GET; an empty parameter map leaves the url ending
                // in a bare '?'.
                if (!send(task, url + "?" + toQuery(parameters), null, encoding)) {
                    handler.handleFailedHttpTaskCallback(task);
                } else if (task.getStatusCode() != 200 || !task.isValid()) {
                    handler.handleSuccessfulHttpTaskCallback(task);
                } else {
                    NxStorage.getInstance().saveToFile(localPath, new NxStorageSaveTaskHandler() {
                        @Override
                        public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask saveTask) {
                            saveTask.saveString(task.getStringBody());
                            handler.handleSuccessfulHttpTaskCallback(task);
                        }

                        @Override
                        public void handleFailedSaveTaskCallback(NxStorageSaveTask saveTask) {
                            // A failed write still reports success, since a response did arrive;
                            // the file is then left as it was.
                            NxLogger.error(TAG, "[streamToFile] Unable to write %s", localPath);
                            handler.handleSuccessfulHttpTaskCallback(task);
                        }
                    });
                }
            }
        });
    }

    private static String toQuery(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String value = parameter.getValue() == null ? "" : parameter.getValue();
                // Example: {a=1, b=null} gives a=1&b=, with keys and values URL-encoded, in the
                // map's iteration order.
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Makes the request and puts the response on the task. False when no response came.
     */
    private boolean send(NxHttpTask task, String url, String jsonBody, String encoding) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            String body = null;
            // Codes of 400 and up carry their body on the error stream, which can be null; a null
            // stream counts as an empty body.
            try (InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? "" : readAll(in, encoding);
            } catch (IOException e) {
                NxLogger.error(TAG, "[send] Failed to read the response of %s: %s", url, e.getMessage());
            }
            task.setResponse(statusCode, body);
            return true;
        } catch (IOException e) {
            NxLogger.error(TAG, "[send] Request to %s failed: %s", url, e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // Decodes only after all bytes are read, so a multi-byte character split across 4096-byte
        // reads stays whole.
        return bytes.toString(encoding);
    }
}
