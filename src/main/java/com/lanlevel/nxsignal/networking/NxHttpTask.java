package com.lanlevel.nxsignal.networking;

/**
 * One finished request: the url it was given, and the response's status code (-1 when there was
 * none) and body.
 */
public class NxHttpTask {
    private final String taskUrl;
    private int statusCode = -1;
    private String stringBody;
    private boolean valid = false;

    NxHttpTask(String taskUrl) {
        this.taskUrl = taskUrl;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStringBody() {
        return stringBody;
    }

    /**
     * True once the whole response, status code and body, has been read.
     */
    public boolean isValid() {
        return valid;
    }

    void setResponse(int statusCode, String stringBody) {
        this.statusCode = statusCode;
        this.stringBody = stringBody;
        this.valid = stringBody != null;
    }
}
