// Stand-in for the device's DRM (see README), which Robolectric lacks: a MediaDrm for ClearKey,
// Widevine and PlayReady that answers from the data it is given. A ClearKey key request lists the
// key ids of the init data's PSSH box and a response must be a JSON Web Key Set of 16-byte keys
// (in base64url or standard base64, as a device takes either);
// the other systems' requests carry the init data, and any response that is not empty is taken.
package com.opera.sdk.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    static final List<UUID> SCHEMES = Arrays.asList(ClearKeyDrm.CLEARKEY_UUID,
            WidevineDrm.WIDEVINE_UUID, PlayReadyDrm.PLAYREADY_UUID);

    private static int sNextSession = 1;

    private UUID mScheme;
    private final Set<ByteBuffer> mSessions = new HashSet<>();

    static UUID uuid(byte[] bytes) {
        return DrmHelper.getUUIDFromBytes(bytes, 0);
    }

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        return SCHEMES.contains(uuid(uuid));
    }

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName)
            throws UnsupportedSchemeException {
        if (!SCHEMES.contains(uuid(uuid))) {
            throw new UnsupportedSchemeException("Unsupported scheme " + uuid(uuid));
        }
        mScheme = uuid(uuid);
    }

    /**
     * Properties are dropped in this stub, unlike Android's MediaDrm, which hands them to the DRM
     * plugin.
     */
    @Implementation
    protected void setPropertyString(String name, String value) {
    }

    /**
     * The requested security level is ignored here, while Android opens the session at that level.
     */
    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] session = ("session " + sNextSession++).getBytes(StandardCharsets.UTF_8);
        mSessions.add(ByteBuffer.wrap(session));
        return session;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        checkSession(sessionId);
        mSessions.remove(ByteBuffer.wrap(sessionId));
    }

    /**
     * Android's plugin builds the request, so its URL and type vary; this stub always gives an
     * empty default URL and the initial type, and ignores keyType and optionalParameters.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) throws Exception {
        checkSession(scope);
        byte[] data = init;
        if (mScheme.equals(ClearKeyDrm.CLEARKEY_UUID)) {
            JSONArray kids = new JSONArray();
            for (byte[] kid : keyIds(init)) {
                kids.put(base64(kid));
            }
            data = new JSONObject().put("kids", kids).put("type", "temporary").toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        MediaDrm.KeyRequest request = constructor.newInstance();
        set(request, "mData", data);
        set(request, "mDefaultUrl", "");
        set(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        checkSession(scope);
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("Empty key response");
        }
        if (mScheme.equals(ClearKeyDrm.CLEARKEY_UUID)) {
            try {
                JSONArray keys = new JSONObject(new String(response, StandardCharsets.UTF_8)).getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject key = keys.getJSONObject(i);
                    if (key.getString("kid").isEmpty() || Base64.decode(key.getString("k").replace('+', '-').replace('/', '_'), Base64.URL_SAFE).length != 16) {
                        throw new DeniedByServerException("Bad key " + i);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new DeniedByServerException("Key response is no JSON Web Key Set: " + e.getMessage());
            }
        }
        return scope;
    }

    /**
     * This does nothing here, not even the session check, while Android's MediaDrm removes the
     * session's keys.
     */
    @Implementation
    protected void removeKeys(byte[] sessionId) {
    }

    private void checkSession(byte[] sessionId) {
        if (!mSessions.contains(ByteBuffer.wrap(sessionId))) {
            throw new IllegalStateException("No open session");
        }
    }

    /** The key ids of a version 1 PSSH box, none for other init data. */
    private static byte[][] keyIds(byte[] pssh) {
        if (pssh.length < 32 || pssh[8] != 1) {
            return new byte[0][];
        }
        ByteBuffer box = ByteBuffer.wrap(pssh);
        byte[][] kids = new byte[box.getInt(28)][16];
        for (int i = 0; i < kids.length; i++) {
            box.position(32 + 16 * i);
            box.get(kids[i]);
        }
        return kids;
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
