package com.quanetix.android.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode over whole 8-byte blocks, on the platform's cipher.
 */
public class Blowfish {

    public static final int BLOCK_SIZE = 8;

    private int mode;
    private byte[] key;
    /**
     * Used as the IV unless setIV is called.
     */
    private byte[] iv = new byte[BLOCK_SIZE];

    // mode is Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2); the key is 4 to 56 bytes
    public void setup(int mode, byte[] key) {
        this.mode = mode;
        // Key and IV are cloned, so later changes to the caller's arrays don't affect this object.
        this.key = key.clone();
    }

    public void setIV(byte[] iv) {
        this.iv = iv.clone();
    }

    /**
     * Despite the name, it encrypts or decrypts according to the mode from setup.
     */
    public void decryptCBC(byte[] in, int inOff, byte[] out, int outOff, int blocks) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
        // A new cipher starts from iv on every call, so chaining doesn't carry over between calls.
        // Both arrays need blocks * 8 bytes from their offsets.
        cipher.doFinal(in, inOff, blocks * BLOCK_SIZE, out, outOff);
    }
}
