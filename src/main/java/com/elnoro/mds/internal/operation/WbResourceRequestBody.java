/*
 * Turns a JSON request body into a request description that cannot be changed afterwards. The SDS
 * call type decides which fields are accepted, and the first field that matches fixes the request
 * type, the URI and the contract text. Any failure gives an ERROR instance whose message is kept
 * and whose URI is null, so callers should check getRequestType before reading the other fields.
 * Streamed PUT chunks carry the decoded bytes, the chunk's start offset and the total length
 * instead of a contract.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.elnoro.mds.SDSInternalDelegate;

import org.json.JSONObject;

class WbResourceRequestBody {
    private static final String TAG = WbResourceRequestBody.class.getSimpleName();

    private static final String CONTRACT_FIELD_CONTENT = "Content";
    private static final String CONTRACT_FIELD_SUBSCRIPTION = "Subscription";
    private static final String CONTRACT_FIELD_UNSUBSCRIPTION = "Unsubscription";
    private static final String CONTRACT_FIELD_STREAM_CONTENT = "Stream";
    private static final String CONTRACT_FIELD_STREAM_LENGTH = "Length";
    private static final String CONTRACT_FIELD_STREAM_TRANSMITTED = "Transmitted";

    /**
     * ERROR marks a body that could not be used; only getError is then meaningful.
     */
    enum RequestType {
        GET,
        PUT,
        POST,
        DEL,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUT_STREAM,
        ERROR
    }

    @NonNull
    private final RequestType requestType;
    private final Uri requestUri;
    private final String contract;
    /**
     * Set only for PUT_STREAM, null for every other type.
     */
    private final byte[] streamData;
    /**
     * Position of this chunk's first byte within the whole stream.
     */
    private final long streamOffset;
    private final long streamTotalLength;

    /**
     * An empty string for every successful parse.
     */
    private final String error;

    /**
     * SDS_POST is POST/SUBSCRIBE, SDS_GET is GET, SDS_PUT is PUT or PUT_STREAM, and SDS_DEL is
     * DEL/UNSUBSCRIBE.
     * Malformed JSON, a missing "Uri" or a non-object field throws and becomes ERROR with the
     * exception message.
     */
    static WbResourceRequestBody parse(int sdsCallType, String body) {
        try {
            JSONObject bodyObject = new JSONObject(body);
            String bodyUri = bodyObject.getString("Uri");
            // getString accepts an empty string, so an empty Uri is caught here with its own
            // message.
            if (bodyUri.isEmpty()) {
                return new WbResourceRequestBody("Invalid request uri.");
            }

            switch (sdsCallType) {
                case SDSInternalDelegate.SDS_POST: {   // POST or SUBSCRIBE
                    // Content is checked before Subscription, so a body that has both is handled
                    // as a plain POST.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.POST, Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_SUBSCRIPTION)) {
                        return new WbResourceRequestBody(RequestType.SUBSCRIBE, Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_SUBSCRIPTION).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }
                }
                case SDSInternalDelegate.SDS_GET: {
                    // GET accepts only a Content field; any other body is an error.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.GET, Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }
                }
                case SDSInternalDelegate.SDS_PUT: {
                    // Content wins over the stream fields; a stream chunk needs all three of
                    // Stream, Transmitted and Length.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.PUT, Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_STREAM_CONTENT)
                            && bodyObject.has(CONTRACT_FIELD_STREAM_TRANSMITTED) // bytes transmitted including this chunk
                            && bodyObject.has(CONTRACT_FIELD_STREAM_LENGTH)) { // total length of chunked data
                        // optLong gives 0 when the value can't be read as a number, where getLong
                        // would throw.
                        long offset = bodyObject.optLong(CONTRACT_FIELD_STREAM_TRANSMITTED);
                        String base64EncodedString = bodyObject
                                .optString(CONTRACT_FIELD_STREAM_CONTENT);
                        // Base64.decode throws IllegalArgumentException on bad input, and the
                        // catch below turns that into ERROR.
                        byte[] data = Base64.decode(base64EncodedString, Base64.DEFAULT);

                        // Transmitted includes this chunk, so its start is Transmitted minus the
                        // decoded size, e.g. Transmitted 300 with a 100-byte chunk gives offset
                        // 200.
                        return new WbResourceRequestBody(Uri.parse(bodyUri), data,
                                offset - data.length,
                                bodyObject.optLong(CONTRACT_FIELD_STREAM_LENGTH));
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }
                }
                case SDSInternalDelegate.SDS_DEL: { // DEL or UNSUBSCRIBE
                    // As with POST, Content wins over Unsubscription when both are present.
                    if (bodyObject.has(CONTRACT_FIELD_CONTENT)) {
                        return new WbResourceRequestBody(RequestType.DEL, Uri.parse(bodyUri),
                                bodyObject.getJSONObject(CONTRACT_FIELD_CONTENT).toString());
                    } else if (bodyObject.has(CONTRACT_FIELD_UNSUBSCRIPTION)) {
                        return new WbResourceRequestBody(RequestType.UNSUBSCRIBE,
                                Uri.parse(bodyUri), bodyObject.getJSONObject(
                                CONTRACT_FIELD_UNSUBSCRIPTION).toString());
                    } else {
                        return new WbResourceRequestBody("Invalid request body.");
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Parsing of body for resource request failed with exception", e);
            // An exception with no message leaves the error text null, not empty.
            return new WbResourceRequestBody(e.getMessage());
        }

        // Reached only for an sdsCallType outside SDS_POST to SDS_DEL.
        return new WbResourceRequestBody("Request could not be parsed.");
    }

    @NonNull
    RequestType getRequestType() {
        return requestType;
    }

    Uri getRequestUri() {
        return requestUri;
    }

    String getContract() {
        return contract;
    }

    /**
     * Returns the stored array itself, so changes to it affect this instance.
     */
    byte[] getStreamData() {
        return streamData;
    }

    long getStreamOffset() {
        return streamOffset;
    }

    long getStreamTotalLength() {
        return streamTotalLength;
    }

    String getError() {
        return error;
    }

    private WbResourceRequestBody(@NonNull RequestType requestType, Uri requestUri, String contract) {
        this.requestType = requestType;
        this.requestUri = requestUri;
        this.contract = contract;
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = "";
    }

    /**
     * Always PUT_STREAM with an empty contract; the error is empty.
     */
    private WbResourceRequestBody(Uri requestUri, byte[] streamData, long offset, long totalLength) {
        this.requestType = RequestType.PUT_STREAM;
        this.requestUri = requestUri;
        this.contract = "";
        this.streamData = streamData;
        this.streamOffset = offset;
        this.streamTotalLength = totalLength;
        this.error = "";
    }

    /**
     * ERROR type with a null URI and an empty contract, so only the message carries information.
     */
    private WbResourceRequestBody(String error) {
        this.requestType = RequestType.ERROR;
        this.requestUri = null;
        this.contract = "";
        this.streamData = null;
        this.streamOffset = 0;
        this.streamTotalLength = 0;
        this.error = error;
    }
}
