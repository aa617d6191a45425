/*
 * A bean whose setters let a JSON library fill it. The primitive code defaults to 0, so a reply
 * without a code reads as success, while data stays text for each caller to decode.
 */
package com.pelnoren.customer.http;

/**
 * The server's reply: code 0 is success, and data holds the JSON text of the reply's data field.
 */
public class RestResponse {
    private int code;
    private String msg;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
