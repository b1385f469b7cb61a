/*
 * Connects the PlayReady scheme to the DrmDelegate contract. It creates MediaDrm and MediaCrypto
 * for that scheme, turns raw init data or PlayReadyInitiator XML messages into DrmInitData, and
 * posts license challenges to a server. Each DrmInitData carries a binary PlayReady header, key
 * IDs and optional custom data. Initiator messages change shared state that later calls read: the
 * license server URL, the custom data attached to every DrmInitData built afterwards, and an extra
 * HTTP header sent with key requests. Key IDs are found by walking the binary header's records,
 * parsing the WRMHEADER XML inside each type-1 record, and reordering the bytes of each base64
 * KID.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Xml;

import com.opera.sony.uva.util.HttpUtils;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * DrmDelegate implementation for PlayReady.
 */

final class PlayReadyDrmDelegate implements DrmDelegate {

    private static final String TAG = "uva_drm_PlayReadyDrmDelegate";

    /**
     * Scheme UUID handed to MediaDrm and MediaCrypto; it also selects this scheme's PSSH data out
     * of raw init data.
     */
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    /**
     * createDrmInitData(DrmMessage) accepts only messages of this MIME type; any other type throws
     * before any parsing starts.
     */
    private static final String DRM_MESSAGE_MIME_TYPE = "application/vnd.ms-playready.initiator+xml";
    /**
     * Bytes skipped at the front of the data from DrmHelper.getPsshDataForUUID; the remainder is
     * parsed as a header starting at byte 0, so its length field must equal the remaining size.
     */
    private static final int PLAYREADY_HEADER_OFFSET = 32; // bytes
    /**
     * Key under which custom data is stored in DrmInitData's additional parameters, and under
     * which createDrmMessageResult reads it back.
     */
    private static final String CUSTOM_DATA_KEY = "PRCustomData";

    /**
     * Set only by a LicenseServerUriOverride initiator; an empty override is stored as null so
     * getLicenseServerUrl reports no override.
     */
    private String mLicenseServerUrl;
    /**
     * Set by a SetCustomData initiator, with empty text stored as null; while non-null it goes
     * into every DrmInitData this delegate builds and wins over CustomData inside a
     * LicenseAcquisition message.
     */
    private String mCustomData;
    /**
     * Set as a pair from a SetHttpHeader initiator and cleared as a pair; handleKeyRequest adds it
     * only when both are non-null.
     */
    private String mHttpHeaderName;
    private String mHttpHeaderValue;

    @Override
    public MediaDrm createMediaDrm() throws Exception {
        Log.v(TAG, "createMediaDrm()");
        return new MediaDrm(PLAYREADY_UUID);
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws Exception {
        Log.v(TAG, "createMediaCrypto(): sessionId=" + sessionId);
        return new MediaCrypto(PLAYREADY_UUID, sessionId);
    }

    @Override
    public boolean shouldUseMultipleSessions() {
        return false;
    }

    @Override
    public boolean shouldUseOnKeyStatusChange() {
        return false;
    }

    @Override
    public int getNumberOfRequiredKeyResponses() {
        return 1;
    }

    @Override
    public String getLicenseServerUrl() {
        return mLicenseServerUrl;
    }

    /**
     * Uses the PlayReady PSSH payload past its first 32 bytes when one is found, otherwise treats
     * the whole blob as a binary PlayReady header. Either way getKeyIdsFromPlayReadyHeader must
     * accept it, or this throws. initDataType is only logged.
     */
    @Override
    public DrmInitData createDrmInitData(String initDataType, byte[] initData) throws Exception {
        Log.v(TAG, "createDrmInitData(): initDataType=" + initDataType + ", initData="
                + DrmHelper.formatByteArray(initData));

        // Try to extract data from PSSH atom
        byte[] data = DrmHelper.getPsshDataForUUID(initData, PLAYREADY_UUID);
        byte[] playReadyHeader;
        if (data != null) {
            // Example: a 100-byte payload yields a 68-byte header made of bytes 32 to 99.
            playReadyHeader = Arrays.copyOfRange(data, PLAYREADY_HEADER_OFFSET, data.length);
        } else {
            // No PlayReady PSSH data found, so use the init data as is
            playReadyHeader = initData;
        }

        // Only custom data stored earlier by SetCustomData can apply here; without it the
        // parameter map stays null.
        HashMap<String, String> additionalParameters = null;
        if (mCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, mCustomData);
        }

        List<ByteBuffer> keyIds = getKeyIdsFromPlayReadyHeader(playReadyHeader);
        return new DrmInitData(DrmInitData.MIME_TYPE_UNKNOWN, playReadyHeader,
                additionalParameters, keyIds);
    }

    /**
     * The document must be a PlayReadyInitiator root holding exactly one child, and the handler is
     * chosen by that child's name. Each handler returns with the parser on its own end tag, which
     * is why a single nextTag afterwards must land on the closing root tag. Only
     * LicenseAcquisition yields a header and key IDs; the other three just update state and return
     * null data and key IDs.
     */
    @Override
    public DrmInitData createDrmInitData(DrmMessage drmMessage) throws Exception {
        Log.v(TAG, "createDrmInitData(): drmMessage=" + drmMessage);

        if (!DRM_MESSAGE_MIME_TYPE.equals(drmMessage.getMimeType())) {
            throw new RuntimeException("Unsupported mime type: " + drmMessage.getMimeType());
        }

        DrmInitData drmInitData;

        String message = drmMessage.getMessage();
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(message));
        // The first nextTag skips the XML declaration and whitespace to reach the root start tag;
        // non-whitespace text before it makes nextTag throw.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "PlayReadyInitiator");
        // Moves to the single child's start tag; getName then picks the handler.
        xmlParser.nextTag();
        switch (xmlParser.getName()) {
            case "LicenseAcquisition":
                drmInitData = processLicenseAcquisitionInitiator(xmlParser, message);
                break;
            case "LicenseServerUriOverride":
                drmInitData = processLicenseServerUriOverrideInitiator(xmlParser);
                break;
            case "SetCustomData":
                drmInitData = processSetCustomDataInitiator(xmlParser, message);
                break;
            case "SetHttpHeader":
                drmInitData = processSetHttpHeaderInitiator(xmlParser);
                break;
            default:
                throw new Exception("Unsupported PlayReadyInitiator: " + xmlParser.getName());
        }
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, "PlayReadyInitiator");

        return drmInitData;
    }

    /**
     * The pull parser only checks the element structure here. The WRMHEADER itself is cut verbatim
     * from the raw message text so its attributes and inner markup keep their exact form, then it
     * is wrapped as a binary header with one record. Children must come in the order Header,
     * optional CustomData, optional Content.
     */
    private DrmInitData processLicenseAcquisitionInitiator(
            XmlPullParser xmlParser, String message) throws Exception {
        Log.v(TAG, "processLicenseAcquisitionInitiator(): xmlParser=" + xmlParser +
                ", message=" + message);

        /*
            XML format of LicenseAcquisition entity:
              <LicenseAcquisition ...>
                <Header>
                  <WRMHEADER .../>
                </Header>
                <CustomData></CustomData>
                <Content></Content> <-- optional
              </LicenseAcquisition>
        */

        xmlParser.require(XmlPullParser.START_TAG, null, "LicenseAcquisition");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "Header");

        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "WRMHEADER");
        // Skips every event inside WRMHEADER until its own end tag; if that tag never comes, the
        // loop stops at END_DOCUMENT instead.
        do {
            if (xmlParser.getEventType() == XmlPullParser.END_TAG && "WRMHEADER".equals(
                    xmlParser.getName())) {
                break;
            }
        } while (xmlParser.next() != XmlPullParser.END_DOCUMENT);

        // Stopping at END_DOCUMENT means no closing WRMHEADER tag was seen.
        if (xmlParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new RuntimeException("Malformed XML");
        }

        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, "Header");
        // The parser now sits on a CustomData start tag, a Content start tag, or the
        // LicenseAcquisition end tag.
        xmlParser.nextTag();

        String customData = null;
        // extractCustomData returns with the parser already on the tag after the CustomData end
        // tag, so the Content check below sees the next element.
        if ("CustomData".equals(xmlParser.getName())) {
            // Parse custom data

            customData = extractCustomData(xmlParser, message);
        }

        // Content's text is read and discarded; nextText throws if Content holds child elements.
        if ("Content".equals(xmlParser.getName())) {
            xmlParser.require(XmlPullParser.START_TAG, null, "Content");
            xmlParser.nextText();
            xmlParser.require(XmlPullParser.END_TAG, null, "Content");
            xmlParser.nextTag();
        }

        // Any other element left before the end tag makes require throw.
        xmlParser.require(XmlPullParser.END_TAG, null, "LicenseAcquisition");

        // Now we have acquired all neccesary data from the entity, time to extract the
        // WRMHEADER xml on its own from the raw message text

        int startIndex = message.indexOf("<WRMHEADER");
        // The search for the closing tag starts at the opening tag, so the substring runs from the
        // opening '<' through the first closing tag after it.
        int endIndex = message.indexOf("</WRMHEADER>", startIndex);
        // Example: if the closing tag starts at index 500, endIndex becomes 512, since that tag is
        // 12 characters long.
        endIndex += "</WRMHEADER>".length();
        String wrmHeader = message.substring(startIndex, endIndex);

        // Above we extracted the WRMHEADER from LicenseAcquisition entity, but we require the
        // header to be in PlayReady binary header format to be able to extract the keyid.
        // Structure the data into PRH format:

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(0);

        // The value is stored as UTF-16LE bytes, and the record length counts bytes, not
        // characters.
        byte[] wrmHeaderUtf16 = wrmHeader.getBytes("UTF-16LE");
        // Example: WRM_HEADER_DATA_OFFSET is 4+2+2+2 = 10, so a 600-byte UTF-16 header gives
        // prhLength 610.
        int prhLength = WRM_HEADER_DATA_OFFSET + wrmHeaderUtf16.length;
        int wrmHeaderLength = wrmHeaderUtf16.length;

        // 32 bit: total length of prh
        byteArrayOutputStream.write(prhLength & 0xFF);
        // Each field is written least significant byte first. Example: 610 = 0x262 is written as
        // 0x62, 0x02, 0x00, 0x00.
        byteArrayOutputStream.write((prhLength & 0xFF00) >> 8);
        byteArrayOutputStream.write((prhLength & 0xFF0000) >> 16);
        byteArrayOutputStream.write((prhLength & 0xFF000000) >> 24);

        // 16 bit: number of records (entries)
        byteArrayOutputStream.write(WRM_HEADER_RECORD_COUNT & 0xFF);
        byteArrayOutputStream.write((WRM_HEADER_RECORD_COUNT & 0xFF00) >> 8);

        // 16 bit: type - here WRMHEADER
        byteArrayOutputStream.write(WRM_HEADER_RECORD_TYPE & 0xFF);
        byteArrayOutputStream.write((WRM_HEADER_RECORD_TYPE & 0xFF00) >> 8);

        // 16 bit: value length
        byteArrayOutputStream.write(wrmHeaderLength & 0xFF);
        // Only the low 16 bits of the byte count fit into this field, while prhLength above keeps
        // the full size.
        byteArrayOutputStream.write((wrmHeaderLength & 0xFF00) >> 8);

        // XX bit: value content
        byteArrayOutputStream.write(wrmHeaderUtf16);

        // Result layout: 4-byte total length, 2-byte count of 1, 2-byte type 1, 2-byte value
        // length, then the UTF-16LE WRMHEADER.
        byte[] playReadyHeader = byteArrayOutputStream.toByteArray();

        // Custom data stored by SetCustomData wins. Otherwise this message's own CustomData is
        // used, and an empty element still attaches "", unlike SetCustomData, which turns empty
        // into null.
        HashMap<String, String> additionalParameters = null;
        if (mCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, mCustomData);
        } else if (customData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, customData);
        }

        // Parses back the header just built; its length field equals the array size by
        // construction, so the length check passes.
        List<ByteBuffer> keyIds = getKeyIdsFromPlayReadyHeader(playReadyHeader);
        return new DrmInitData(DrmInitData.MIME_TYPE_UNKNOWN, playReadyHeader,
                additionalParameters, keyIds);
    }

    /**
     * The parser must be on the CustomData start tag. The method skips to that element's end tag
     * and then one tag further. The returned value is the element's raw inner text taken from the
     * message, so entities and nested markup come back exactly as written. The slice always starts
     * at the first "<CustomData" in the message.
     */
    private String extractCustomData(XmlPullParser xmlParser, String message) throws Exception {
        xmlParser.require(XmlPullParser.START_TAG, null, "CustomData");
        do {
            if (xmlParser.getEventType() == XmlPullParser.END_TAG && "CustomData".equals(
                    xmlParser.getName())) {
                break;
            }
        } while (xmlParser.next() != XmlPullParser.END_DOCUMENT);

        if (xmlParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new RuntimeException("Malformed XML");
        }

        xmlParser.require(XmlPullParser.END_TAG, null, "CustomData");
        // Leaves the parser on the tag after the CustomData end tag, which the callers check next.
        xmlParser.nextTag();

        // As with the WRMHEADER, extract the contents of the CustomData node manually
        // from the raw message text

        // The opening tag may carry attributes, and an empty one may close itself.
        int startIndex = message.indexOf('>', message.indexOf("<CustomData")) + 1;
        // Example: for "<CustomData/>", the character two before startIndex is '/', so "" is
        // returned. For "<CustomData a=\"1\">abc</CustomData>", the result is "abc".
        if (message.charAt(startIndex - 2) == '/') {
            return "";
        }
        int endIndex = message.indexOf("</CustomData>", startIndex);
        return message.substring(startIndex, endIndex);
    }

    /**
     * Stores the LA_URL text as the license server URL, with empty text clearing it. It builds no
     * header and no key IDs and returns only the current custom data.
     */
    private DrmInitData processLicenseServerUriOverrideInitiator(XmlPullParser xmlParser)
            throws Exception {
        Log.v(TAG, "processLicenseServerUriOverrideInitiator(): xmlParser=" + xmlParser);

        /*
            XML format:
            <LicenseServerUriOverride>
                <LA_URL>uri</LA_URL>
            </LicenseServerUriOverride>
        */

        xmlParser.require(XmlPullParser.START_TAG, null, "LicenseServerUriOverride");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "LA_URL");

        // nextText leaves the parser on the LA_URL end tag, as the require below checks.
        mLicenseServerUrl = xmlParser.nextText();
        if (mLicenseServerUrl != null && mLicenseServerUrl.isEmpty()) {
            mLicenseServerUrl = null;
        }

        xmlParser.require(XmlPullParser.END_TAG, null, "LA_URL");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, "LicenseServerUriOverride");

        HashMap<String, String> additionalParameters = null;
        if (mCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, mCustomData);
        }

        return new DrmInitData(DrmInitData.MIME_TYPE_UNKNOWN, null, additionalParameters,
                null);
    }

    /**
     * Stores custom data that lasts beyond this message: it is attached to later DrmInitData and
     * overrides CustomData found in LicenseAcquisition messages.
     */
    private DrmInitData processSetCustomDataInitiator(XmlPullParser xmlParser, String message)
            throws Exception {
        Log.v(TAG, "processSetCustomDataInitiator(): xmlParser=" + xmlParser +
                ", message=" + message);

        xmlParser.require(XmlPullParser.START_TAG, null, "SetCustomData");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "CustomData");

        // extractCustomData has already moved past the CustomData end tag, so the parser should
        // now be on the SetCustomData end tag.
        mCustomData = extractCustomData(xmlParser, message);
        if (mCustomData != null && mCustomData.isEmpty()) {
            mCustomData = null;
        }

        xmlParser.require(XmlPullParser.END_TAG, null, "SetCustomData");

        HashMap<String, String> additionalParameters = null;
        if (mCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, mCustomData);
        }
        return new DrmInitData(DrmInitData.MIME_TYPE_UNKNOWN, null, additionalParameters,
                null);
    }

    /**
     * Expects HttpHeader text of the form "Name:Value"; empty text clears the stored header. Only
     * key requests made afterwards pick up the change.
     */
    private DrmInitData processSetHttpHeaderInitiator(XmlPullParser xmlParser) throws Exception {
        Log.v(TAG, "processSetHttpHeaderInitiator(): xmlParser=" + xmlParser);

        xmlParser.require(XmlPullParser.START_TAG, null, "SetHttpHeader");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "HttpHeader");

        String httpHeader = xmlParser.nextText();
        if (httpHeader == null || httpHeader.isEmpty()) {
            // Clear data
            mHttpHeaderName = null;
            mHttpHeaderValue = null;
        } else {
            // Set data
            // Split at the first colon only, since a value may hold colons too.
            String[] tokens = httpHeader.split(":", 2);
            // Example: "X-Token:a:b" gives name "X-Token" and value "a:b". Text with no colon
            // yields one token and throws. Spaces around the colon are kept as they are.
            if (tokens.length != 2) {
                throw new Exception("Invalid HTTP header: " + httpHeader);
            }
            mHttpHeaderName = tokens[0];
            mHttpHeaderValue = tokens[1];
        }

        xmlParser.require(XmlPullParser.END_TAG, null, "HttpHeader");
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, "SetHttpHeader");

        HashMap<String, String> additionalParameters = null;
        if (mCustomData != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put(CUSTOM_DATA_KEY, mCustomData);
        }

        return new DrmInitData(DrmInitData.MIME_TYPE_UNKNOWN, null,
                additionalParameters, null);
    }

    /**
     * Builds the PlayReadyResponse for an initiator message. It always reports DRM_RESULT 0 and
     * echoes any custom data, inserted as is, just as it was cut verbatim from the message.
     */
    @Override
    public String createDrmMessageResult(DrmInitData drmInitData) {
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        result.append("<PlayReadyResponse ");
        result.append("xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols/\">");
        result.append("<DRM_RESULT>0</DRM_RESULT>");
        if (drmInitData.getAdditionalParameters() != null) {
            String customData = drmInitData.getAdditionalParameters().get(CUSTOM_DATA_KEY);
            if (customData != null) {
                result.append("<CustomData>");
                result.append(customData);
                result.append("</CustomData>");
            }
        }
        result.append("</PlayReadyResponse>");
        return result.toString();
    }

    /**
     * The license response goes to the caller unchanged; initData is only logged.
     */
    @Override
    public byte[] prepareKeyResponse(byte[] key, byte[] initData) {
        Log.v(TAG, "prepareKeyResponse(): key=" + key + ", initData=" + initData);
        return key;
    }

    /**
     * Provisioning is not supported: this always throws, and the callback is never called.
     */
    @Override
    public void handleProvisioningRequest(MediaDrm.ProvisionRequest request,
            DrmDelegate.ResponseCallback callback) {
        Log.v(TAG, "handleProvisioningRequest(): request=" + request + ", callback=" + callback);
        throw new UnsupportedOperationException();
    }

    /**
     * Posts the license challenge as UTF-8 text/xml to the given URL, adding the SetHttpHeader
     * header when one is stored. The header map is filled on the calling thread before the
     * hand-off, so a later SetHttpHeader does not change a request already queued.
     */
    @Override
    public void handleKeyRequest(final byte[] request, final String licenseServerUrl,
            final DrmDelegate.ResponseCallback callback) {
        Log.v(TAG, "handleKeyRequest(): request=" + DrmHelper.formatByteArray(request)
                + ", licenseServerUrl=" + licenseServerUrl + ", callback=" + callback);

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        if (mHttpHeaderName != null && mHttpHeaderValue != null) {
            headers.put(mHttpHeaderName, mHttpHeaderValue);
        }

        // SERIAL_EXECUTOR runs one task at a time in submission order, so key requests are posted
        // one after another and off the calling thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The response is handed to the backend thread, so the callback runs there rather
                // than on the executor thread.
                final byte[] response = HttpUtils.httpPost(licenseServerUrl, headers, request);
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReceivedResponse(response);
                    }
                });
            }
        });
    }

    //--------------------------------------------------------------------------------------------+
    // Utility methods
    //--------------------------------------------------------------------------------------------+

    // PlayReady Header Structure

    // 32 bit: total length of prh
    private final static int PRH_LENGTH_FIELD_LENGTH = 4; // In bytes
    private final static int PRH_LENGTH_OFFSET = 0;
    // 16 bit: number of records (entries)
    private final static int PRH_COUNT_FIELD_LENGTH = 2; // In bytes
    private final static int PRH_COUNT_OFFSET = PRH_LENGTH_OFFSET + PRH_LENGTH_FIELD_LENGTH;
    // Each record:
    //   16 bit: type
    private final static int RECORD_INFO_TYPE_FIELD_LENGTH = 2; // In bytes
    private final static int RECORD_INFO_TYPE_OFFSET = 0;
    //   16 bit: value length
    private final static int RECORD_INFO_VALUE_LENGTH_FIELD_LENGTH = 2; // In bytes
    private final static int RECORD_INFO_VALUE_LENGTH_OFFSET = RECORD_INFO_TYPE_OFFSET +
            RECORD_INFO_TYPE_FIELD_LENGTH;
    //   XX bit: value content
    private final static int RECORD_INFO_VALUE_CONTENT_OFFSET = RECORD_INFO_VALUE_LENGTH_OFFSET +
            RECORD_INFO_VALUE_LENGTH_FIELD_LENGTH;

    /**
     * 4+2+2+2 = 10 bytes: the offset of the first record's value when the header holds exactly one
     * record.
     */
    private final static int WRM_HEADER_DATA_OFFSET = PRH_COUNT_OFFSET +
            PRH_COUNT_FIELD_LENGTH +
            RECORD_INFO_TYPE_FIELD_LENGTH +
            RECORD_INFO_VALUE_LENGTH_FIELD_LENGTH;
    /**
     * The builder writes a single record of type 1, the only record type
     * getKeyIdsFromPlayReadyHeader parses.
     */
    private final static int WRM_HEADER_RECORD_COUNT = 1;
    private final static int WRM_HEADER_RECORD_TYPE = 1;

    /**
     * Layout: a 4-byte little-endian total length that must equal the array size, a 2-byte record
     * count, then records of type, length and value. Key IDs from every type-1 record are
     * collected in record order. Other record types are stepped over by their length, so a header
     * without type-1 records yields an empty list.
     */
    private static List<ByteBuffer> getKeyIdsFromPlayReadyHeader(byte[] playReadyHeader) throws
            Exception {
        Log.v(TAG, "getKeyIdsFromPlayReadyHeader(): playReadyHeader=" +
                DrmHelper.formatByteArray(playReadyHeader));

        List<ByteBuffer> keyIds = new ArrayList<>();

        // Extract expected length of data
        int expectedLength = playReadyHeader[PRH_LENGTH_OFFSET + 0]&0xFF;
        // Each byte is masked after shifting so that sign extension from a negative byte cannot
        // set higher bits. Example: bytes 62 02 00 00 give 0x262 = 610.
        expectedLength |= (playReadyHeader[PRH_LENGTH_OFFSET + 1] << 8)&0xFF00;
        expectedLength |= (playReadyHeader[PRH_LENGTH_OFFSET + 2] << 16)&0xFF0000;
        expectedLength |= (playReadyHeader[PRH_LENGTH_OFFSET + 3] << 24)&0xFF000000;

        // A mismatch rejects the whole header, for example PSSH data whose length field disagrees
        // with the bytes left after the 32-byte skip.
        if (expectedLength != playReadyHeader.length) {
            throw new Exception("Invalid PlayReady header");
        }

        // Extract number of records
        int numberOfRecords = playReadyHeader[PRH_COUNT_OFFSET + 0] & 0xFF;
        numberOfRecords |= (playReadyHeader[PRH_COUNT_OFFSET + 1] << 8) & 0xFF00;

        // The first record starts at byte 6.
        int offset = PRH_COUNT_OFFSET + PRH_COUNT_FIELD_LENGTH;

        // Iterate the records in header
        for (int i = 0; i < numberOfRecords; i++) {
            // Extract record info type
            int recordInfoType = playReadyHeader[offset + RECORD_INFO_TYPE_OFFSET + 0] & 0xFF;
            recordInfoType |= (playReadyHeader[offset + RECORD_INFO_TYPE_OFFSET + 1] << 8)
                    & 0xFF00;

            // Extract record info value length
            int recordInfoValueLength = playReadyHeader[offset + RECORD_INFO_VALUE_LENGTH_OFFSET
                    + 0] & 0xFF;
            recordInfoValueLength |= (playReadyHeader[offset + RECORD_INFO_VALUE_LENGTH_OFFSET + 1]
                    << 8) & 0xFF00;

            // Now we have enough data for parsing the value content of the record
            if (recordInfoType == 1) {
                // Extract value content
                byte[] recordInfoValueContent = Arrays.copyOfRange(playReadyHeader,
                        offset + RECORD_INFO_VALUE_CONTENT_OFFSET,
                        offset + RECORD_INFO_VALUE_CONTENT_OFFSET + recordInfoValueLength);
                String recordInfoValueString = new String(recordInfoValueContent, "UTF-16LE");

                // Type 1 data is WRMHEADER, and it requires additional parsing step to extract the
                // key id(s)
                keyIds.addAll(getKeyIdsFromWrmHeader(recordInfoValueString));
            }

            // Example: a record at offset 6 with value length 600 holds its value at bytes 10 to
            // 609, so the next record starts at offset 610.
            offset += RECORD_INFO_VALUE_CONTENT_OFFSET + recordInfoValueLength;
        }

        return keyIds;
    }

    /**
     * Reads the version attribute from the root, requires DATA as the first child, and then scans
     * events until the DATA end tag, converting each KID element it meets. The version decides
     * which KID form getKeyIdFromKidNode reads.
     */
    private static List<ByteBuffer> getKeyIdsFromWrmHeader(String wrmHeader) throws Exception {
        Log.v(TAG, "getKeyIdsFromWrmHeader(): wrmHeader=" + wrmHeader);

        List<ByteBuffer> keyIds = new ArrayList<>();

        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(wrmHeader));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "WRMHEADER");

        // Read header version
        String version = xmlParser.getAttributeValue(null, "version");

        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "DATA");

        // NOTE: this parser parses ALL KIDs found in the WRMHEADER, not only the ones
        // belonging to the root of the data.

        do {
            if (xmlParser.getEventType() == XmlPullParser.END_TAG && "DATA".equals(
                    xmlParser.getName())) {
                break;
            }

            // Events other than START_TAG and END_DOCUMENT just advance the parser, so KID
            // elements nested deeper inside DATA are reached too.
            switch (xmlParser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    // Error in the data!
                    throw new Exception("Invalid WRMHEADER");
                case XmlPullParser.START_TAG:
                    if ("KID".equals(xmlParser.getName())) {
                        byte[] keyId = getKeyIdFromKidNode(xmlParser, version);
                        keyIds.add(ByteBuffer.wrap(keyId));

                        xmlParser.require(XmlPullParser.END_TAG, null, "KID");
                        xmlParser.nextTag();
                    }
                    break;
            }
        } while (true);

        // After the DATA end tag, the next tag must be the WRMHEADER end tag, so DATA has to be
        // the root's last child.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.END_TAG, null, "WRMHEADER");
        return keyIds;
    }

    private static byte[] getKeyIdFromKidNode(XmlPullParser xmlParser, String version)
            throws Exception {
        String keyIdString;
        switch (version) {
            case "4.0.0.0":
                /*
                        <DATA>
                            <KID>
                                base64
                            </KID>
                        </DATA>
                 */
                keyIdString = xmlParser.nextText();
                break;
            case "4.1.0.0":
                /*
                        <DATA>
                            <KID VALUE="base64" />
                        </DATA>
                   A lower-case value attribute is taken too.
                */
                keyIdString = xmlParser.getAttributeValue(null, "VALUE");
                if (keyIdString == null) {
                    keyIdString = xmlParser.getAttributeValue(null, "value");
                }
                // From the KID start tag, nextTag reaches its end tag; a self-closing KID also
                // reports an end tag.
                xmlParser.nextTag();
                break;
            default:
                throw new Exception("Unsupported WRMHEADER version: " + version);
        }

        // The swaps below need at least 8 decoded bytes. Example: 00 11 22 33 44 55 66 77 becomes
        // 33 22 11 00 55 44 77 66: the first 4-byte group and each following 2-byte group are
        // reversed, and bytes from 8 onward stay as they are.
        byte[] keyId = Base64.decode(keyIdString, Base64.DEFAULT);

        // Convert from big endian format to the mixed endian format PlayReady uses
        swapBytes(keyId, 0, 3);
        swapBytes(keyId, 1, 2);
        swapBytes(keyId, 4, 5);
        swapBytes(keyId, 6, 7);

        return keyId;
    }

    /**
     * Exchanges two entries in place; equal indices leave the array unchanged.
     */
    private static void swapBytes(byte[] data, int index1, int index2) {
        byte tmp = data[index1];
        data[index1] = data[index2];
        data[index2] = tmp;
    }
}
