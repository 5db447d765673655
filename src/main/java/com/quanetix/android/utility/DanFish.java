package com.quanetix.android.utility;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of protected resource blobs: Blowfish in counter mode, keyed by this device's id
 * and the customer key, so a blob opens only on the device and account it was sent to.
 */
public class DanFish {

    /**
     * 56 bytes is Blowfish's largest key.
     */
    private static final int MAX_KEY = 56;

    private static byte[] key(String deviceId, String customerKey) {
        // Only the first 56 UTF-8 bytes count. E.g. a 16-char id plus a 50-char ASCII key gives 66
        // bytes, so the key's last 10 characters are ignored.
        byte[] key = (deviceId + customerKey).getBytes(StandardCharsets.UTF_8);
        if (key.length > MAX_KEY) {
            byte[] cut = new byte[MAX_KEY];
            System.arraycopy(key, 0, cut, 0, MAX_KEY);
            key = cut;
        }
        return key;
    }

    // decrypts len bytes of src into dst
    public void decit(int len, byte[] src, byte[] dst, String deviceId, String customerKey) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CTR/NoPadding");
            // The counter restarts at zero on each call, so each call decrypts from the start of a
            // blob. Counter mode needs no padding, so len can be any length.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(deviceId, customerKey), "Blowfish"),
                    new IvParameterSpec(new byte[Blowfish.BLOCK_SIZE]));
            cipher.doFinal(src, 0, len, dst, 0);
        } catch (Exception e) {
            // A failure is only logged. The caller gets no signal, and dst may hold nothing
            // useful.
            Log.e("UB_DanFish", "decit: " + e);
        }
    }
}
