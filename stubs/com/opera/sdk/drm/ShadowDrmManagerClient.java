// Stand-in for the device's DRM (see README), which Robolectric lacks: the DRM framework's Marlin
// agent. It handles Marlin types, and processes an action token that is well-formed XML.
package com.opera.sdk.drm;

import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.util.Log;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.xml.sax.helpers.DefaultHandler;

@DoNotInstrument
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    @Implementation
    protected boolean _canHandle(int uniqueId, String path, String mimeType) {
        return mimeType != null && mimeType.startsWith("application/vnd.marlin.drm");
    }

    /**
     * This stub only checks that the data parses as XML and gives no processed data, while
     * Android's DrmManagerClient hands the info to the DRM plugin for its type.
     */
    @Implementation
    protected DrmInfoStatus _processDrmInfo(int uniqueId, DrmInfo drmInfo) {
        int status = DrmInfoStatus.STATUS_OK;
        try {
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            parser.setErrorHandler(new DefaultHandler());
            parser.parse(new ByteArrayInputStream(drmInfo.getData()));
        } catch (Exception e) {
            Log.i("marlin", "action token refused: " + e.getMessage());
            status = DrmInfoStatus.STATUS_ERROR;
        }
        return new DrmInfoStatus(status, drmInfo.getInfoType(), null, drmInfo.getMimeType());
    }
}
