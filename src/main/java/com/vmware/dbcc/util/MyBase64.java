/*
 * Converts bytes to standard Base64 text and back through java.util.Base64's basic encoder and
 * decoder, without line breaks.
 */
package com.vmware.dbcc.util;

import java.util.Base64;

/**
 * Base64 text of the encrypted passwords.
 */
public class MyBase64 {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
