/*
 * Supplies the ClearKey version of the DRM delegate. It opens MediaDrm and MediaCrypto for the
 * ClearKey scheme and reports no secure decoder, no provisioning and one concurrent session. It
 * also turns web init data into a DrmInitData that carries box data and key ids. The keyids path
 * builds a version 1 PSSH box here from JSON key ids, while the cenc path reads key ids back out
 * of a version 0 or version 1 box. The message, provisioning and key request operations are not
 * handled and throw UnsupportedOperationException.
 */
package com.opera.sdk.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.opera.sdk.uva.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class ClearKeyDrmDelegate implements DrmDelegate {
    public final static UUID clearKeyUuid = new UUID(0x1077efecc0b24d02L, 0xace33c1e52e2fb4bL);

    /**
     * Version byte 1 followed by three zero flag bytes, so boxes built here use the layout with an
     * explicit key id list.
     */
    private final static byte[] psshHeaderVersion = {0x01, 0x00, 0x00, 0x00};

    private final static byte[] clearKeySystemId = {
            (byte) 0x10, (byte) 0x77, (byte) 0xef, (byte) 0xec,
            (byte) 0xc0, (byte) 0xb2, (byte) 0x4d, (byte) 0x02,
            (byte) 0xac, (byte) 0xe3, (byte) 0x3c, (byte) 0x1e,
            (byte) 0x52, (byte) 0xe2, (byte) 0xfb, (byte) 0x4b};

    @Override
    public MediaDrm createMediaDrm() throws UnsupportedSchemeException {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "createMediaDrm()");
        return new MediaDrm(clearKeyUuid);
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "createMediaCrypto(): sessionId=" + sessionId);
        return new MediaCrypto(clearKeyUuid, sessionId);
    }

    @Override
    public boolean isSecureDecoderRequired() {
        return false;
    }

    @Override
    public boolean isProvisioningRequired() {
        return false;
    }

    @Override
    public int getMaxConcurrentSessions() {
        return 1;
    }

    @Override
    public String getProvisionUrl() { return null; }

    @Override
    public DrmInitData createDrmInitData(String initDataType, byte[] initData) throws IOException, JSONException {
        // Every throwable, including the checked Exception instances raised below, is rethrown
        // through sneakyThrow, which lets them escape although the signature declares only
        // IOException and JSONException.
        try {
            Log.trace("uva_drm_ClearKeyDrmDelegate", "createDrmInitData(): initDataType=" + initDataType + ", initData=" + DrmHelper.toHexString(initData));
            List<ByteBuffer> keyIds;
            switch (initDataType) {
                case "keyids":
                    keyIds = DrmHelper.getKeyIdsFromJson(new String(initData));
                    // JSON key ids become a PSSH box, and the type is relabelled cenc so the
                    // result looks like ordinary cenc init data.
                    initData = buildPsshBox(keyIds);
                    initDataType = "cenc";
                    break;
                case "webm":
                    // WebM init data is taken as a single raw 16-byte key id and passed on
                    // unchanged; any other length nulls the data so the check below rejects it.
                    if (initData.length == 16) {
                        keyIds = new ArrayList<>();
                        keyIds.add(ByteBuffer.wrap(initData));
                    } else {
                        keyIds = null;
                        initData = null;
                    }
                    break;
                case "cenc":
                    // Narrows the init data to the box for the ClearKey system before its key ids
                    // are read from it.
                    initData = DrmHelper.getPsshDataForUuid(initData, clearKeyUuid);
                    keyIds = getKeyIdsFromPsshBox(initData);
                    break;
                default:
                    throw new Exception("Unexpected initDataType: " + initDataType);
            }
            if (initData == null) {
                throw new Exception("Invalid init data");
            }
            return new DrmInitData(initDataType, initData, null, keyIds);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public DrmInitData createDrmInitDataFromMessage(DrmMessage drmMessage) {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "createDrmInitData(): drmMessage=" + drmMessage);
        throw new UnsupportedOperationException();
    }

    @Override
    public String createDrmMessageResult(DrmInitData drmInitData) {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "createDrmMessageResult(): drmInitData=" + drmInitData);
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleProvisioningRequest(MediaDrm.ProvisionRequest request, ResponseCallback callback) {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "handleProvisioningRequest(): request=" + request + ", callback=" + callback);
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleKeyRequest(byte[] request, String licenseServerUrl, ResponseCallback callback) {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "handleKeyRequest(): request=" + request + ", licenseServerUrl=" + licenseServerUrl + ", callback=" + callback);
        throw new UnsupportedOperationException();
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBox(byte[] psshBox) throws Exception {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "getKeyIdsFromPsshBox(): psshBox=" + DrmHelper.toHexString(psshBox));
        // Byte 8 comes after the 4-byte size and 4-byte type fields and holds the box version.
        int version = psshBox[8] & 0xFF;
        switch (version) {
            case 0:
                return getKeyIdsFromPsshBoxV0(psshBox);
            case 1:
                return getKeyIdsFromPsshBoxV1(psshBox);
            default:
                throw new Exception("Unsupported PSSH BOX version: " + version);
        }
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBoxV0(byte[] psshBox) throws Exception {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "getKeyIdsFromPsshBoxV0(): psshBox=" + DrmHelper.toHexString(psshBox));
        List<ByteBuffer> keyIds = new ArrayList<>();
        // Bytes 28 to 31 follow size, type, version/flags and the 16-byte system id; in a version
        // 0 box they are the big-endian payload size. Each byte is masked after shifting to undo
        // sign extension, so a byte of 0xFF adds 255 rather than -1.
        int payloadLength =
                (psshBox[28] << 24) & 0xFF000000 |
                        (psshBox[29] << 16) & 0x00FF0000 |
                        (psshBox[30] << 8) & 0x0000FF00 |
                        (psshBox[31]) & 0x000000FF;
        // Only a 16-byte payload is accepted, and that payload is returned as the single key id.
        if (payloadLength != 16) {
            throw new Exception("Unsupported PSSH BOX data length: " + payloadLength);
        }
        keyIds.add(ByteBuffer.wrap(Arrays.copyOfRange(psshBox, 32, 48)));
        return keyIds;
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBoxV1(byte[] psshBox) {
        Log.trace("uva_drm_ClearKeyDrmDelegate", "getKeyIdsFromPsshBoxV1(): psshBox=" + DrmHelper.toHexString(psshBox));
        List<ByteBuffer> keyIds = new ArrayList<>();
        // In a version 1 box the same four bytes hold the key id count, read big-endian as in the
        // version 0 case.
        int keys =
                (psshBox[28] << 24) & 0xFF000000 |
                        (psshBox[29] << 16) & 0x00FF0000 |
                        (psshBox[30] << 8) & 0x0000FF00 |
                        (psshBox[31]) & 0x000000FF;
        // Bounds the count by the bytes after offset 32. For a 52-byte box, (52 - 32) / 16 = 1, so
        // at most one key id is read and the copies never run past the array.
        if (keys < 0 || keys > (psshBox.length - 32) / 16) {
            throw new IllegalArgumentException("Invalid PSSH BOX key count: " + keys);
        }
        for (int i = 0; i < keys; ++i) {
            int offset = 32 + i * 16;
            keyIds.add(ByteBuffer.wrap(Arrays.copyOfRange(psshBox, offset, offset + 16)));
        }
        return keyIds;
    }

    /**
     * Writes type, version/flags, system id, key id count, the ids and a zero data size. With one
     * key id that is 4 + 4 + 16 + 4 + 16 + 4 = 48 bytes, and prefixWithLength makes it 52.
     */
    private static byte[] buildPsshBox(List<ByteBuffer> keyIds) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.write("pssh".getBytes(Charset.forName("UTF-8")));
        data.write(psshHeaderVersion);
        data.write(clearKeySystemId);
        data.writeInt(keyIds.size());
        for (ByteBuffer keyId : keyIds) {
            // array() writes each buffer's whole backing array, so each key id buffer must wrap
            // exactly its 16 bytes for the count to match.
            data.write(keyId.array());
        }
        data.writeInt(0);
        data.flush();
        return prefixWithLength(output.toByteArray());
    }

    private static byte[] prefixWithLength(byte[] boxData) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        // The box size field counts its own 4 bytes as well.
        data.writeInt(boxData.length + 4);
        data.write(boxData);
        data.flush();
        return output.toByteArray();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
