package com.galvarix.mkpay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the "data" of the server's answers: Base64 of a 16-byte IV followed by
 * the AES/CBC/PKCS5 encrypted JSON text.
 */
public class AESCrypt {
    private static final byte[] KEY = "MKPay-Data-Key16".getBytes(StandardCharsets.UTF_8);

    public String decrypt(String data) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(bytes, 0, 16));
        return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 16, bytes.length)), StandardCharsets.UTF_8);
    }
}
