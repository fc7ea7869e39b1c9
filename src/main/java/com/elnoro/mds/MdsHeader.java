/*
 * Parses a JSON header into an immutable value holding URI, location, status and reason, and tells
 * whether its status counts as a success.
 */
package com.elnoro.mds;

import org.json.JSONObject;

/**
 * Header of an MDS request, response or notification, as the native library sends it in JSON.
 */
public final class MdsHeader {

    private final String uri;
    private final String location;
    private final int status;
    private final String reason;

    private MdsHeader(String uri, String location, int status, String reason) {
        this.uri = uri;
        this.location = location;
        this.status = status;
        this.reason = reason;
    }

    /**
     * A missing field reads as "" or 0. Text that is not a JSON object throws MdsException.
     */
    public static MdsHeader fromJsonString(String json) throws MdsException {
        try {
            // The broad catch below turns every failure here into MdsException. The tests show
            // that this includes a null argument.
            JSONObject header = new JSONObject(json);
            // Absent keys take the defaults of optString and optInt. Example: {} gives status 0,
            // which isSuccess rejects.
            return new MdsHeader(header.optString("Uri"), header.optString("Location"),
                    header.optInt("Status"), header.optString("Reason"));
        } catch (Exception e) {
            throw new MdsException("Invalid header: " + json, e);
        }
    }

    public String getUri() {
        return uri;
    }

    public String getLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccess() {
        // Example: 200 and 299 pass, while 199 and 300 do not.
        return status >= 200 && status < 300;
    }
}
