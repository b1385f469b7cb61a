/*
 * Turns PlayReady init data and PlayReadyInitiator XML messages into DrmInitData, and posts
 * license requests over HTTP. Init data of type cenc is cut down to the binary header object
 * inside its PSSH box. An initiator message is walked with a pull parser and dispatched on its
 * single child element. Three initiator kinds only store state in instance fields: custom data
 * attached to DrmInitData built afterwards, an HTTP header that handleKeyRequest adds, and a URL
 * that getProvisionUrl returns. LicenseAcquisition wraps the raw WRMHEADER text in a newly built
 * header object, and both paths get key ids by parsing such an object back.
 */
package com.opera.sdk.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import com.opera.sdk.uva.util.HttpUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements {@link DrmDelegate} for PlayReady streams.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class PlayReadyDrmDelegate implements DrmDelegate {

    private static final String TAG = "uva_drm_PlayReadyDrmDelegate";

    /**
     * Only this init data type is accepted by createDrmInitData; any other value is rejected with
     * an exception.
     */
    private static final String EXPECTED_INIT_DATA_TYPE = "cenc";
    /**
     * createDrmInitDataFromMessage rejects any message whose MIME type differs from this one.
     */
    private static final String EXPECTED_MIME_TYPE = "application/vnd.ms-playready.initiator+xml";

    private static final String TAG_PLAYREADY_INITIATOR = "PlayReadyInitiator";

    // Initiator types
    private static final String TAG_LA_URL = "LA_URL";

    /**
     * Names of the child element of PlayReadyInitiator; each selects one parse method in
     * createDrmInitDataFromMessage, and any other name is rejected.
     */
    private static final String TAG_LICENSE_SERVER_URI_OVERRIDE = "LicenseServerUriOverride";
    private static final String TAG_SET_CUSTOM_DATA = "SetCustomData";
    private static final String TAG_SET_HTTP_HEADER = "SetHttpHeader";
    private static final String TAG_LICENSE_ACQUISITION = "LicenseAcquisition";

    // STRUCTURE
    private static final String TAG_CONTENT = "Content";
    /**
     * Children accepted inside LicenseAcquisition, in any order and each at most once.
     */
    private static final String TAG_CUSTOM_DATA = "CustomData";
    private static final String TAG_HTTP_HEADER = "HttpHeader";
    private static final String TAG_HEADER = "Header";

    // HEADER TYPES
    private static final String TAG_WRMHEADER = "WRMHEADER";

    /**
     * WRMHEADER must have DATA as its only child element, and key ids are read from every KID
     * element nested anywhere inside DATA.
     */
    private static final String TAG_DATA = "DATA";
    private static final String TAG_KID = "KID";

    /**
     * Scheme id handed to MediaDrm and MediaCrypto, and used to select the matching PSSH box in
     * cenc init data.
     */
    public static final UUID PLAYREADY_UUID =
            new UUID(-7348484286925749626L, -6083546864340672619L);

    /**
     * Key under which custom data travels in the additional parameters of DrmInitData;
     * createDrmMessageResult reads it back under the same key.
     */
    private static final String ADDITIONAL_PARAM_PR_CUSTOM_DATA = "PRCustomData";

    /**
     * Header name and value are set together by a SetHttpHeader initiator and both cleared by an
     * empty one; handleKeyRequest sends the pair only when both are non-null.
     */
    private String headerName;
    private String headerValue;
    /**
     * Set by SetCustomData and kept across calls until another SetCustomData replaces it; an empty
     * value is stored as null, so this field never holds an empty string.
     */
    private String customData;
    /**
     * Set by LicenseServerUriOverride, with empty text stored as null; only getProvisionUrl reads
     * it, while handleKeyRequest uses its own parameter of the same name.
     */
    private String licenseServerUrl;

    @Override
    public MediaDrm createMediaDrm()
            throws UnsupportedSchemeException {
        Log.d(TAG, "createMediaDrm()");
        return new MediaDrm(PLAYREADY_UUID);
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        Log.d(TAG, "createMediaCrypto(): sessionId=" + sessionId);
        return new MediaCrypto(PLAYREADY_UUID, sessionId);
    }

    @Override
    public boolean isSecureDecoderRequired() {
        return false;
    }

    @Override
    public boolean isProvisioningRequired() {
        // Provisioning is never requested, which is why handleProvisioningRequest just throws.
        return false;
    }

    @Override
    public int getMaxConcurrentSessions() {
        return 1;
    }

    @Override
    public String getProvisionUrl() {
        // Returns the URL from the last LicenseServerUriOverride initiator, or null before any
        // such message or after one with an empty LA_URL.
        return licenseServerUrl;
    }

    @Override
    public DrmInitData createDrmInitData(String initDataType,
            byte[] initData) {
        // Every failure, checked or not, leaves through sneakyThrow, so the checked exceptions
        // raised here need not appear in the method signature.
        try {
            Log.d(TAG,
                    "createDrmInitData(): initDataType=" + initDataType + ", initData="
                            + DrmHelper.toHexString(initData));
            if (!EXPECTED_INIT_DATA_TYPE.equals(initDataType)) {
                throw new Exception("Unsupported init data type: " + initDataType);
            }

            // The result is treated as a whole version-0 box: its 32 bytes of size, type, version,
            // flags, system id and data length are dropped next, leaving the binary header object.
            byte[] playReadyData = DrmHelper.getPsshDataForUuid(initData, PLAYREADY_UUID);

            // Strip header
            playReadyData = Arrays.copyOfRange(playReadyData, 32, playReadyData.length);

            // Custom data stored by an earlier SetCustomData initiator is attached; without it the
            // parameter map stays null rather than empty.
            HashMap<String, String> additionalParameters = null;
            if (customData != null) {
                additionalParameters = new HashMap<>();
                additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, customData);
            }

            // This throws unless the header's leading length field equals the stripped array's
            // length, which rejects data that is not a single well-formed header object.
            List<ByteBuffer> keyIds = getKeyIdsFromPlayReadyHeader(playReadyData);

            // The type passed on is NULL_STRING, not cenc, and the data is the header object
            // alone.
            return new DrmInitData(DrmInitData.NULL_STRING, playReadyData, additionalParameters,
                    keyIds);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public DrmInitData createDrmInitDataFromMessage(DrmMessage drmMessage)
            throws IOException, XmlPullParserException {
        try {
            Log.d(TAG, "createDrmInitData(): drmMessage=" + drmMessage);
            if (!EXPECTED_MIME_TYPE.equals(drmMessage.getMimeType())) {
                throw new RuntimeException("Unsupported mime type: " + drmMessage.getMimeType());
            }

            String xmlPayload = drmMessage.getMessage();

            // Each nextTag skips whitespace; after the root check the parser sits on the start tag
            // of the single initiator element.
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(new StringReader(xmlPayload));

            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.START_TAG, null, TAG_PLAYREADY_INITIATOR);
            xmlParser.nextTag();

            DrmInitData result;
            // Every parse method returns with the parser on the end tag of its initiator element,
            // which the nextTag below relies on to reach the root's end tag.
            switch (xmlParser.getName()) {
                case TAG_LICENSE_SERVER_URI_OVERRIDE:
                    result = parseLicenseServerUriOverride(xmlParser);
                    break;
                case TAG_SET_CUSTOM_DATA:
                    result = parseSetCustomData(xmlParser, xmlPayload);
                    break;
                case TAG_SET_HTTP_HEADER:
                    result = parseSetHttpHeader(xmlParser);
                    break;
                case TAG_LICENSE_ACQUISITION:
                    result = parseLicenseAcquisition(xmlParser, xmlPayload);
                    break;
                default:
                    throw new Exception("Unsupported PlayReadyInitiator: "
                            + xmlParser.getName());
            }

            // Anything after the initiator element other than whitespace, such as a second
            // initiator, fails here, so one message carries exactly one initiator.
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.END_TAG, null, TAG_PLAYREADY_INITIATOR);

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Skims a Header element without reading its contents and records that one was seen; the
     * WRMHEADER text is later cut from the raw payload instead of being rebuilt from parser
     * events.
     */
    private class HeaderParser {

        boolean parsed = false;

        /**
         * Expects the parser on the Header start tag, with WRMHEADER as its first child; returns
         * with the parser on the first tag after Header's end tag, ready for the caller's loop.
         */
        void parseHeader(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
            xmlParser.require(XmlPullParser.START_TAG, null, TAG_HEADER);
            xmlParser.nextTag();

            xmlParser.require(XmlPullParser.START_TAG, null, TAG_WRMHEADER);
            // Steps event by event until the WRMHEADER end tag, passing over all nested elements
            // and text; reaching the document end first means the tag was never closed.
            while (true) {
                if (xmlParser.getEventType() == XmlPullParser.END_TAG && TAG_WRMHEADER.equals(
                        xmlParser.getName())) {
                    break;
                } else if (xmlParser.next() == XmlPullParser.END_DOCUMENT) {
                    throw new RuntimeException("Malformed XML");
                }
            }

            // Only whitespace may separate the WRMHEADER and Header end tags.
            xmlParser.nextTag();

            xmlParser.require(XmlPullParser.END_TAG, null, TAG_HEADER);

            xmlParser.nextTag();

            // Set only after every check has passed, so a failing parse never counts as a parsed
            // header.
            parsed = true;
        }

        boolean isParsed() {
            return parsed;
        }
    }

    /**
     * Validates the LicenseAcquisition element and returns init data built around its WRMHEADER;
     * Content's text is discarded, and CustomData serves only as a fallback for the stored custom
     * data.
     */
    private DrmInitData parseLicenseAcquisition(XmlPullParser xmlParser, String xmlPayload)
            throws Exception {
        Log.d(TAG, "processLicenseAcquisitionInitiator(): xmlParser=" + xmlParser + ", "
                + "message=" + xmlPayload);
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_LICENSE_ACQUISITION);

        xmlParser.nextTag();

        String xmlCustomData = null;

        HeaderParser headerParser = new HeaderParser();
        // Tracks which of the three allowed children have been seen; its key set also decides
        // which element names keep the loop running.
        Map<String, Boolean> parsedTags = new HashMap<>();
        parsedTags.put(TAG_CONTENT, false);
        parsedTags.put(TAG_CUSTOM_DATA, false);
        parsedTags.put(TAG_HEADER, false);

        // The loop ends at the first name outside the map, normally the LicenseAcquisition end tag
        // that is demanded after the header check; each branch leaves the parser on the next tag.
        while (parsedTags.containsKey(xmlParser.getName())) {
            // A child seen twice, e.g. two Header elements, is rejected instead of overwriting the
            // first.
            if (parsedTags.get(xmlParser.getName())) {
                throw new Exception(
                        "Invalid XML payload, tag is doubled: " + xmlParser.getName());
            }

            parsedTags.put(xmlParser.getName(), true);

            switch (xmlParser.getName()) {
                case TAG_HEADER:
                    headerParser.parseHeader(xmlParser);
                    break;
                case TAG_CUSTOM_DATA:
                    xmlCustomData = parseCustomData(xmlParser, xmlPayload);
                    break;
                case TAG_CONTENT:
                    xmlParser.require(XmlPullParser.START_TAG, null, TAG_CONTENT);
                    // Content text is read and dropped; only its presence and shape are checked.
                    xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, TAG_CONTENT);
                    xmlParser.nextTag();
                    break;
                default:
                    break;
            }
        }

        // Header is the only mandatory child; CustomData and Content may be absent.
        if (!headerParser.isParsed()) {
            throw new Exception("Missing Header tag");
        }

        xmlParser.require(XmlPullParser.END_TAG, null, TAG_LICENSE_ACQUISITION);

        // Cut the WRMHEADER out of the payload and assemble the PlayReady header manually
        int start = xmlPayload.indexOf("<" + TAG_WRMHEADER);
        // The header runs from the first "<WRMHEADER" in the raw payload to the first closing tag
        // after it, so the original text, attributes included, is what gets encoded rather than a
        // reserialization.
        int end = xmlPayload.indexOf("</" + TAG_WRMHEADER + ">", start);
        String wrmHeader = xmlPayload
                .substring(start, end + ("</" + TAG_WRMHEADER + ">").length());

        // Builds a header object with one record: total length (4 bytes), record count (2), record
        // type (2), record length (2), then the record data, all little-endian; the added 10
        // covers these four fields. A 500-character WRMHEADER gives 1000 bytes, total 1010, and
        // the stream starts F2 03 00 00 01 00 01 00 E8 03.
        ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(0);
        byte[] headerBytes = wrmHeader.getBytes("UTF-16LE");
        int recordCount = 1;
        int recordType = 1;
        int recordLength = headerBytes.length;
        int totalLength = recordLength + 10;

        // write keeps only the low 8 bits of its argument, so each masked and shifted value emits
        // exactly one byte.
        headerOutputStream.write(totalLength & 0xFF);
        headerOutputStream.write((totalLength & 0xFF00) >> 8);
        headerOutputStream.write((totalLength & 0xFF0000) >> 16);
        headerOutputStream.write((totalLength & 0xFF000000) >> 24);
        headerOutputStream.write(recordCount & 0xFF);
        headerOutputStream.write((recordCount & 0xFF00) >> 8);
        headerOutputStream.write(recordType & 0xFF);
        headerOutputStream.write((recordType & 0xFF00) >> 8);
        headerOutputStream.write(recordLength & 0xFF);
        headerOutputStream.write((recordLength & 0xFF00) >> 8);
        headerOutputStream.write(headerBytes);

        byte[] playReadyHeader = headerOutputStream.toByteArray();
        HashMap<String, String> additionalParameters = null;
        if (customData != null) {
            // Takes precedence over customData in header
            additionalParameters = new HashMap<>();
            additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, customData);
        } else if (xmlCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, xmlCustomData);
        }

        // Parsing the just-built header back takes the same record-type-1 path as cenc init data
        // and yields the key ids of this WRMHEADER.
        List<ByteBuffer> keyIds = getKeyIdsFromPlayReadyHeader(playReadyHeader);

        return new DrmInitData(DrmInitData.NULL_STRING, playReadyHeader, additionalParameters,
                keyIds);
    }

    /**
     * Moves the parser past the CustomData end tag onto the next tag, but returns text cut from
     * the raw payload between the first "<CustomData>" and the next "</CustomData>", so markup
     * inside is kept verbatim; for <CustomData>abc</CustomData> it returns abc.
     */
    private String parseCustomData(XmlPullParser xmlParser, String xmlPayload)
            throws IOException, XmlPullParserException {

        xmlParser.require(XmlPullParser.START_TAG, null, TAG_CUSTOM_DATA);
        while (true) {
            if (xmlParser.getEventType() == XmlPullParser.END_TAG && TAG_CUSTOM_DATA.equals(
                    xmlParser.getName())) {
                break;
            } else if (xmlParser.next() == XmlPullParser.END_DOCUMENT) {
                throw new RuntimeException("Malformed XML");
            }
        }
        xmlParser.require(XmlPullParser.END_TAG, null, TAG_CUSTOM_DATA);
        xmlParser.nextTag();
        int start = xmlPayload.indexOf("<" + TAG_CUSTOM_DATA + ">") + ("<"
                + TAG_CUSTOM_DATA + ">").length();
        int end = xmlPayload.indexOf("</" + TAG_CUSTOM_DATA + ">", start);
        return xmlPayload.substring(start, end);
    }

    /**
     * Stores the LA_URL text as the license server override and returns init data with no header
     * and no key ids, only the stored custom data if any.
     */
    private DrmInitData parseLicenseServerUriOverride(XmlPullParser xmlParser)
            throws IOException, XmlPullParserException {
        Log.d(TAG, "processLicenseServerUriOverrideInitiator(): xmlParser=" + xmlParser);
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_LICENSE_SERVER_URI_OVERRIDE);
        xmlParser.nextTag();

        xmlParser.require(XmlPullParser.START_TAG, null, TAG_LA_URL);

        licenseServerUrl = xmlParser.nextText();
        // An empty LA_URL element yields an empty string here, which clears any earlier override.
        if (licenseServerUrl != null && licenseServerUrl.isEmpty()) {
            licenseServerUrl = null;
        }
        xmlParser.require(XmlPullParser.END_TAG, null, TAG_LA_URL);
        xmlParser.nextTag();

        xmlParser.require(XmlPullParser.END_TAG, null, TAG_LICENSE_SERVER_URI_OVERRIDE);

        HashMap<String, String> additionalParameters = null;
        if (customData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, customData);
        }

        return new DrmInitData(DrmInitData.NULL_STRING, null, additionalParameters, null);
    }

    /**
     * Stores the CustomData contents for later calls; because parseCustomData already moved past
     * the CustomData end tag, the parser must now be on the SetCustomData end tag.
     */
    private DrmInitData parseSetCustomData(XmlPullParser xmlParser, String xmlPayload)
            throws IOException, XmlPullParserException {
        Log.d(TAG, "processSetCustomDataInitiator(): xmlParser=" + xmlParser + ", message="
                + xmlPayload);
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_SET_CUSTOM_DATA);
        xmlParser.nextTag();

        customData = parseCustomData(xmlParser, xmlPayload);
        // Empty custom data clears any earlier value instead of storing an empty string.
        if (customData != null && customData.isEmpty()) {
            customData = null;
        }

        xmlParser.require(XmlPullParser.END_TAG, null, TAG_SET_CUSTOM_DATA);

        HashMap<String, String> additionalParameters = null;
        if (customData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, customData);
        }

        return new DrmInitData(DrmInitData.NULL_STRING, null, additionalParameters, null);
    }

    /**
     * Stores a header from HttpHeader text of the form Name:Value for later key requests; empty
     * text clears it.
     */
    private DrmInitData parseSetHttpHeader(XmlPullParser xmlParser)
            throws Exception {
        Log.d(TAG, "processSetHttpHeaderInitiator(): xmlParser=" + xmlParser);
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_SET_HTTP_HEADER);
        xmlParser.nextTag();

        xmlParser.require(XmlPullParser.START_TAG, null, TAG_HTTP_HEADER);
        String htmlHeader = xmlParser.nextText();
        if (htmlHeader != null && !htmlHeader.isEmpty()) {
            // Splits on every colon without trimming: "X-Token:abc" gives name X-Token and value
            // abc, "X: y" keeps the leading space in the value, and "X:a:b" has three parts and is
            // rejected.
            String[] pair = htmlHeader.split(":");
            if (pair.length != 2) {
                throw new Exception("Invalid HTTP header: " + htmlHeader);
            }

            headerName = pair[0];
            headerValue = pair[1];
        } else {
            headerName = null;
            headerValue = null;
        }

        xmlParser.require(XmlPullParser.END_TAG, null, TAG_HTTP_HEADER);
        xmlParser.nextTag();

        xmlParser.require(XmlPullParser.END_TAG, null, TAG_SET_HTTP_HEADER);

        HashMap<String, String> additionalParameters = null;
        if (customData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(ADDITIONAL_PARAM_PR_CUSTOM_DATA, customData);
        }

        return new DrmInitData(DrmInitData.NULL_STRING, null, additionalParameters, null);
    }

    @Override
    public String createDrmMessageResult(DrmInitData drmInitData) {
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        result.append("<PlayReadyResponse xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols/\">");
        result.append("<DRM_RESULT>0</DRM_RESULT>");
        if (drmInitData.getAdditionalParameters() != null && drmInitData.getAdditionalParameters()
                .get(ADDITIONAL_PARAM_PR_CUSTOM_DATA) != null) {
            result.append("<CustomData>");
            result.append(
                    drmInitData.getAdditionalParameters().get(ADDITIONAL_PARAM_PR_CUSTOM_DATA));
            result.append("</CustomData>");
        }
        result.append("</PlayReadyResponse>");

        return result.toString();
    }

    @Override
    public void handleProvisioningRequest(MediaDrm.ProvisionRequest provisionRequest,
            final ResponseCallback callback) {
        Log.d(TAG,
                "handleProvisioningRequest(): request=" + provisionRequest + ", callback=" + callback);
        // Provisioning is never reported as required here, so this path is not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleKeyRequest(final byte[] request, final String licenseServerUrl,
            final ResponseCallback callback) {
        Log.d(TAG,
                "handleKeyRequest(): request=" + DrmHelper.toHexString(request) + ", licenseServerUrl="
                        + licenseServerUrl + ", callback=" + callback);

        // Headers are captured on the calling thread, so a SetHttpHeader message processed after
        // this call does not affect this request.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        if (headerName != null && headerValue != null) {
            headers.put(headerName, headerValue);
        }

        // The post runs on AsyncTask's serial executor, one task at a time with everything else
        // queued there, and the response is handed back on the backend thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // licenseServerUrl here is the method parameter, which shadows the field of the
                // same name; the result of HttpUtils.post goes to the callback as is.
                final byte[] result = HttpUtils.post(licenseServerUrl, headers, request);
                ThreadUtils.postOnBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
    }

    /**
     * Retrieve the key ids from the play ready header.
     */
    private static List<ByteBuffer> getKeyIdsFromPlayReadyHeader(byte[] playReadyHeader)
            throws Exception {
        Log.d(TAG, "getKeyIdsFromPlayReadyHeader(): playReadyHeader="
                + DrmHelper.toHexString(playReadyHeader));
        List<ByteBuffer> keyIds = new ArrayList<>();

        // Every field is little-endian; masking with 0xFF removes the sign extension of Java's
        // signed bytes, since byte 0xF2 would otherwise contribute 0xFFFFFFF2.
        int length = (((int) playReadyHeader[0]) & 0x000000FF)
                | ((((int) playReadyHeader[1]) << 8) & 0x0000FF00)
                | ((((int) playReadyHeader[2]) << 16) & 0x00FF0000)
                | ((((int) playReadyHeader[3]) << 24) & 0xFF000000);
        // The length field must equal the array length exactly, so both truncated data and
        // trailing bytes are rejected.
        if (length != playReadyHeader.length) {
            throw new Exception("Invalid PlayReady header");
        }
        int recordCount =
                (((int) playReadyHeader[4]) & 0x000000FF) | ((((int) playReadyHeader[5]) << 8)
                        & 0x0000FF00);
        int offset = 6;

        // Each record is a 2-byte type and a 2-byte length followed by its data; offset skips
        // every record, and only type 1 records contribute key ids. For the header built in
        // parseLicenseAcquisition, one record spans offsets 10 to 1010 of a 1010-byte array.
        for (int i = 0; i < recordCount; ++i) {
            int recordType =
                    (((int) playReadyHeader[offset++]) & 0x000000FF)
                            | ((((int) playReadyHeader[offset++]) << 8) & 0x0000FF00);
            int recordLength =
                    (((int) playReadyHeader[offset++]) & 0x000000FF)
                            | ((((int) playReadyHeader[offset++]) << 8) & 0x0000FF00);

            if (recordType == 1) {
                // Record holds a UTF-16LE encoded WRMHEADER
                byte[] keyId = Arrays.copyOfRange(playReadyHeader, offset,
                        offset + recordLength);
                // Key ids from several records are appended in record order.
                keyIds.addAll(getKeyIdsFromWrmHeader(new String(keyId, "UTF-16LE")));
            }

            offset += recordLength;

        }

        return keyIds;
    }

    /**
     * Parses the key ids from the KID tags inside the DATA tag of a WRMHEADER document.
     */
    private static List<ByteBuffer> getKeyIdsFromWrmHeader(String wrmHeader)
            throws Exception {
        Log.d(TAG, "getKeyIdsFromWrmHeader(): wrmHeader=" + wrmHeader);
        List<ByteBuffer> keyIds = new ArrayList<>();

        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(wrmHeader));

        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_WRMHEADER);
        // The version attribute is read once and decides the KID encoding for every key; without
        // it, parseWrmKeyId switches on null and throws NullPointerException as soon as a KID
        // appears.
        String version = xmlParser.getAttributeValue(null, "version");

        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, TAG_DATA);
        // Scans every event inside DATA, nested elements included, collecting each KID; after a
        // KID the parser moves to the next tag, which may itself be the DATA end tag that ends the
        // loop.
        while (xmlParser.getEventType() != XmlPullParser.END_TAG
                || !TAG_DATA.equals(xmlParser.getName())) {
            switch (xmlParser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    throw new Exception("Invalid WRMHEADER");
                case XmlPullParser.START_TAG:
                    if (TAG_KID.equals(xmlParser.getName())) {
                        keyIds.add(ByteBuffer.wrap(parseWrmKeyId(xmlParser, version)));
                        xmlParser.require(XmlPullParser.END_TAG, null, TAG_KID);
                        xmlParser.nextTag();
                    }
                    break;
                default:
                    break;
            }
        }
        // DATA must also be the last child, since only whitespace may precede the WRMHEADER end
        // tag.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, TAG_WRMHEADER);
        return keyIds;
    }

    private static byte[] parseWrmKeyId(XmlPullParser xmlParser, String version) throws Exception {
        String encodedKeyId;
        // Handle change of KID encoding depending on PlayReady version
        switch (version) {
            case "4.0.0.0":
                encodedKeyId = xmlParser.nextText();
                break;
            case "4.1.0.0":
                // The header names the attribute VALUE; a lower-case one is taken too.
                encodedKeyId = xmlParser.getAttributeValue(null, "VALUE");
                if (encodedKeyId == null) {
                    encodedKeyId = xmlParser.getAttributeValue(null, "value");
                }
                xmlParser.nextTag();
                break;

            default:
                throw new Exception("Unsupported WRMHEADER version: " + version);
        }

        // Decode the string and swap bytes around
        byte[] keyId = Base64.decode(encodedKeyId, Base64.DEFAULT);
        // The decoded id stores its first three GUID fields little-endian; these swaps reverse
        // bytes 0 to 3 and exchange 4 with 5 and 6 with 7, so 33 22 11 00 55 44 77 66 becomes 00
        // 11 22 33 44 55 66 77, and the last eight bytes stay as they are.
        swapBytes(keyId, 0, 3); // 'Data1' in big endian
        swapBytes(keyId, 1, 2);
        swapBytes(keyId, 4, 5); // 'Data2' in big endian
        swapBytes(keyId, 6, 7); // 'Data3' in big endian
        return keyId;
    }

    private static void swapBytes(byte[] array, int i1, int i2) {
        byte temp = array[i1];
        array[i1] = array[i2];
        array[i2] = temp;
    }

    // Rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is rethrown unchanged; the
        // RuntimeException result type lets callers write throw sneakyThrow(t), telling the
        // compiler the method ends there.
        throw (T) thrown;
    }
}
