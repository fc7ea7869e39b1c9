package com.elnoro.mds;

import android.util.Base64;

/**
 * MDS response
 * */
public class MdsResponse {

    private final int statusCode;
    private final String body;

    public MdsResponse(int statusCode, String body){
        this.statusCode = statusCode;
        this.body = body;
    }

    public MdsResponse(int statusCode, byte[] stream){
        this.statusCode = statusCode;
        this.body = makeStreamBody(stream);
    }

    int getStatusCode(){
        return statusCode;
    }

    String getBody(){
        return body;
    }

    public String toJsonString(){
        // body is inserted unquoted, so it must already be JSON text. Example: status 200 with
        // body "{}" gives {"Status": 200, "Body":{}}.
        return "{\"Status\": " + statusCode + ", \"Body\":" + body +"}";
    }

    private String makeStreamBody(byte[] stream){
        // Raw bytes are wrapped as a Base64 string in a ByteStream field. Every 3 bytes encode to
        // 4 characters, with no line breaks, which a JSON string can't hold.
        String streamEncoded = Base64.encodeToString(stream, Base64.NO_WRAP);
        return "{\"ByteStream\": \"" + streamEncoded + "\"}";
    }
}
