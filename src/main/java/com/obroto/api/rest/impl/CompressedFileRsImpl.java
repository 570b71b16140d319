/*
 * Implements the REST download endpoint by passing the path id and requester id unchanged to the
 * injected CompressedFileDownloadApi bean and returning its response as is.
 */
package com.obroto.api.rest.impl;

import com.obroto.api.CompressedFileDownloadApi;
import com.obroto.api.rest.CompressedFileRs;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.impl.BaseRs;

public class CompressedFileRsImpl extends BaseRs implements CompressedFileRs {

    @Inject private CompressedFileDownloadApi compressedFileDownloadApi;

    @Override
    public Response download(String id, String requesterId) {
        return compressedFileDownloadApi.download(id, requesterId);
    }
}
