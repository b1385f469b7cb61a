/*
 * Checks what the DRM backends tell the engine for each key system. EngineDrm makes the engine's
 * calls, and each backend's answers land in the "engine" log. engineHeard reads those answers
 * after the main looper has run. It strips the per-backend and per-session numbers so the lists
 * can be compared as fixed strings. It then clears the log, so each call returns only what was
 * said since the previous call. Sessions come from lastKeyMessageSession, which must be read
 * before engineHeard clears the log.
 */
package com.opera.sdk.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DrmTest {
    /**
     * Sixteen bytes, used both as raw ClearKey init data and as the single key id inside the PSSH
     * boxes built by pssh.
     */
    private static final byte[] KEY_ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    @Before
    public void clearLog() {
        // ShadowLog is shared across tests, so without this, one test's engine lines would appear
        // in the next test's first engineHeard.
        ShadowLog.clear();
    }

    /** What the engine heard, without the backend and session numbers. */
    private static List<String> engineHeard() {
        // Answers posted to the main looper reach the log only once it runs, so idling first makes
        // every pending answer visible.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        // The first replacement drops the backend prefix and the second drops a possibly negative
        // session number after the key verb. For example, "DRM 28672 key message 3: 01" becomes
        // "key message: 01" and "DRM 28672 key error 3: 1" becomes "key error: 1".
        ShadowLog.getLogsForTag("engine").forEach(item -> heard.add(item.msg.replaceFirst("^DRM \\d+ ", "").replaceFirst("^(key \\w+) -?\\d+", "$1")));
        // Clearing means the next call sees only newer lines. It also means lastKeyMessageSession
        // must run before this for the same message.
        ShadowLog.clear();
        return heard;
    }

    /** A version 1 PSSH box of the system with one key id and no data. */
    private static byte[] pssh(UUID system, byte[] keyId) {
        // 52 bytes = 4 size + 4 type + 4 version and flags + 16 system id + 4 key id count + 16
        // key id + 4 data size. keyId must therefore be exactly 16 bytes, or the buffer overflows
        // or is left short.
        ByteBuffer box = ByteBuffer.allocate(52);
        box.putInt(52).putInt(0x70737368).putInt(0x01000000);
        box.putLong(system.getMostSignificantBits()).putLong(system.getLeastSignificantBits());
        box.putInt(1).put(keyId).putInt(0);
        return box.array();
    }

    @Test
    public void clearKeyRequestGetsKeyMessageAndKeyCompletesIt() {
        Object backend = EngineDrm.create(DrmBackend.CLEARKEY_ID);
        assertEquals(DrmBackend.UVA_OK, EngineDrm.generateKeyRequest(backend, KEY_ID));
        // Read before engineHeard, which would clear the log line this scans.
        int session = EngineDrm.lastKeyMessageSession();
        // Raw ClearKey init data comes back in the key message unchanged, as formatted bytes.
        assertEquals(List.of("media crypto ready", "key message: " + DrmHelper.formatByteArray(KEY_ID)), engineHeard());
        // A 16-byte key is accepted. The three-byte key two lines down is refused with error code
        // 1 for the same session.
        EngineDrm.addKey(backend, java.util.Base64.getDecoder().decode("/+7dzLuqmYh3ZlVEMyIRAA=="), KEY_ID, session);
        assertEquals(List.of("key added"), engineHeard());
        EngineDrm.addKey(backend, new byte[] {1, 2, 3}, KEY_ID, session);
        assertEquals(List.of("key error: 1"), engineHeard());
        // Releasing makes no engine call back, so the next list is empty.
        EngineDrm.release(backend);
        assertEquals(List.of(), engineHeard());
    }

    @Test
    public void clearKeyPsshRequestListsKeyIdsAndTakesOnlyAKeySet() {
        Object backend = EngineDrm.create(DrmBackend.WEBKIT_CLEARKEY_ID);
        // A PSSH box for the ClearKey system carrying KEY_ID, so the backend must parse the box
        // rather than echo it.
        EngineDrm.generateKeyRequest(backend, pssh(ClearKeyDrm.CLEARKEY_UUID, KEY_ID));
        int session = EngineDrm.lastKeyMessageSession();
        // The request is a JSON license request that lists the box's key id in "kids" with a
        // temporary session type.
        assertEquals(List.of("media crypto ready", "key message: {\"kids\":[\"AQIDBAUGBwgJCgsMDQ4PEA\"],\"type\":\"temporary\"}"),
                engineHeard());
        // The answer is a JSON key set whose kid matches the requested one; the test name says
        // only such a key set is taken.
        EngineDrm.addKey(backend, "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"AQIDBAUGBwgJCgsMDQ4PEA\",\"k\":\"AAAAAAAAAAAAAAAAAAAAAA\"}]}".getBytes(),
                KEY_ID, session);
        assertEquals(List.of("key added"), engineHeard());
        assertEquals(DrmBackend.UVA_OK, EngineDrm.cancelKeyRequest(backend, session));
        // A bare 8-byte box of type "free" holds no PSSH, so the request fails with error 1
        // instead of producing a key message.
        EngineDrm.generateKeyRequest(backend, new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        assertEquals(List.of("key error: 1"), engineHeard());
    }

    @Test
    public void keySystemsOfferedAreTheDevicesButClearKey() {
        // ClearKey is absent from what is offered, even though create builds backends for it in
        // the tests above.
        assertArrayEquals(new String[] {DrmBackend.YOUTUBE_PLAYREADY_ID, DrmBackend.WIDEVINE_ID, DrmBackend.OIPF_MARLIN_ID},
                EngineDrm.supportedKeySystems());
        // An unknown key system and OIPF PlayReady both yield no backend rather than an exception.
        assertNull(EngineDrm.create("com.example.drm"));
        assertNull(EngineDrm.create(DrmBackend.OIPF_PLAYREADY_ID));
    }

    @Test
    public void widevineRequestCarriesItsPsshBox() {
        byte[] box = pssh(WidevineDrm.WIDEVINE_UUID, KEY_ID);
        byte[] init = new byte[box.length + 8];
        System.arraycopy(box, 0, init, 0, box.length);
        // Appends an 8-byte "free" box after the PSSH box, so the init data holds two boxes.
        System.arraycopy(new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'}, 0, init, box.length, 8);
        Object backend = EngineDrm.create(DrmBackend.WIDEVINE_ID);
        EngineDrm.generateKeyRequest(backend, init);
        // Only the Widevine PSSH box reaches the key message; the trailing box is dropped.
        assertEquals(List.of("media crypto ready", "key message: " + DrmHelper.formatByteArray(box)), engineHeard());
    }

    @Test
    public void marlinMessagesGetTheAgentsResult() throws InterruptedException {
        Object backend = EngineDrm.create(DrmBackend.OIPF_MARLIN_ID);
        String type = "application/vnd.marlin.drm.actiontoken+xml";
        // A Marlin action token should succeed (result 0). Text that is not a token, or a message
        // of another type, should fail with 1.
        EngineDrm.sendDrmMessage(backend, type, "<ActionToken/>", "ok");
        EngineDrm.sendDrmMessage(backend, type, "no token", "bad");
        EngineDrm.sendDrmMessage(backend, "application/x-other", "<ActionToken/>", "other");
        // The DRM framework answers on its own thread.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("engine").size() < 3; i++) {
            // Up to 100 rounds of 20 ms, about two seconds, waiting until all three answers are
            // logged; idling each round delivers any answer already posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> heard = engineHeard();
        // Passing heard.toString() as the message shows everything heard when an answer is
        // missing; order is not checked because the answers arrive from another thread.
        assertTrue(heard.toString(), heard.contains("message result ok: 0"));
        assertTrue(heard.toString(), heard.contains("message result bad: 1"));
        assertTrue(heard.toString(), heard.contains("message result other: 1"));
    }
}
