/*
 * Common base for operations built from a wrapper callback. It keeps the task id, the raw JSON
 * header and the body bytes, and parsing happens only when a subclass asks for them while running.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

import java.nio.charset.Charset;

abstract class MdsResponseOperationBase<T> extends MdsOperation<T> {

    private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    protected final int taskId;
    private final String header;
    private final byte[] body;

    MdsResponseOperationBase(int taskId, String header, byte[] body, MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.taskId = taskId;
        this.header = header;
        this.body = body;
    }

    MdsHeader getMdsHeader() throws MdsException {
        // Parses the header anew on each call and throws MdsException when the JSON cannot be
        // read.
        return MdsHeader.fromJsonString(header);
    }

    protected String getData() {
        // A null body yields an empty string; otherwise the bytes are decoded as UTF-8.
        return body == null ? "" : new String(body, UTF_8_CHARSET);
    }
}
