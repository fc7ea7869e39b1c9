/*
 * Registers a local MdsResource with the service manager under a descriptor path. Running it
 * submits the registration through MdsOperationHandler, with itself as response handler, and
 * completes at once. The result arrives later in onResponse. On success, onResponse records the
 * resource under the returned location and calls onResourceReady. On failure, it reports the
 * status through onError to both the operation and the resource.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

import java.util.Locale;

class MdsRegisterOperation extends MdsOperation<Void> implements MdsResponseHandler {

    private static final String WB_RES_EXTENSION = ".wbr";
    private static final String WB_RES_CONTRACT_FIELD = "MetadataPath";
    private static final String MDS_RES_CONTRACT_FIELD = "Uri";

    private final MdsResource resource;
    private final String descriptor;

    MdsRegisterOperation(String path, MdsOperationHandler mdsOperationHandler, MdsResource resource) {
        super(mdsOperationHandler);
        this.descriptor = path;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // A descriptor containing .wbr anywhere in the string is registered as a Wb resource with
        // a MetadataPath contract, and any other as an MDS resource with a Uri contract; for
        // example, /Foo.wbr gives {"MetadataPath":"/Foo.wbr"}.
        if (descriptor.contains(WB_RES_EXTENSION)) {
            String contract = getRegisterContract(WB_RES_CONTRACT_FIELD);
            mdsOperationHandler.doRegisterWbResource(contract, this);
        } else {
            String contract = getRegisterContract(MDS_RES_CONTRACT_FIELD);
            mdsOperationHandler.doRegisterMdsResource(contract, this);
        }
        // Completes right after submitting, so the queue does not wait for the registration
        // response.
        onCompleted();
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        if (!header.isSuccess()) {
            onError(new MdsException(String.format(Locale.ENGLISH, MdsRestOperation.FAILURE_MESSAGE, header.getStatus(), header.getReason())));
            return;
        }
        // The returned location is stored with SCHEME_PREFIX in front, as the value for the
        // descriptor and as the key for the resource.
        mdsOperationHandler.addMdsResource(descriptor, MdsOperationHandler.SCHEME_PREFIX + header.getLocation(), resource);
        resource.onResourceReady();
    }

    @Override
    public void onError(MdsException error) {
        super.onError(error);
        // The resource is told as well, so a failed registration reaches the caller even though
        // the operation completed long before.
        resource.onError(error);
    }

    private String getRegisterContract(String field) {
        // The descriptor is placed between quotes unchanged.
        return "{\"" + field + "\":\"" + descriptor + "\"}";
    }
}
