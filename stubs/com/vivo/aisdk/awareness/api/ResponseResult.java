/*
 * Stand-in for the vendor AI SDK's reply to an awareness request (com.vivo.aisdk.awareness.api.ResponseResult):
 * a result code, a message and the JSON data the engine answered with.
 */
package com.vivo.aisdk.awareness.api;

public class ResponseResult {
    private final int code;
    private final String msg;
    private final String data;

    public ResponseResult(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
