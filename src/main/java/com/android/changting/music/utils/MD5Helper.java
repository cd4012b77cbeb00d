/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a string's UTF-8 bytes or
 * of a file's contents. For strings, createMD5Strings encodes the text, createMD5byte feeds the
 * bytes to a MessageDigest in 8 KB slices, and toHexString turns the 16-byte result into hex.
 * getFileMD5 streams the file through its own digest and formats the value with BigInteger. Both
 * public methods return null instead of throwing when the input is null, missing or unreadable.
 */
package com.android.changting.music.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {
    private static final String MD5 = "MD5"; // 算法名
    private static final int READ_LIMITED = 8 * 1024;   // 分段阅读，每次最多8K的字节流
    private static final String UTF_8 = "UTF-8"; // 当前编码
    private static final char[] HEX_DIGITS_LOWER_CACE = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Returns null for null content and whenever encoding or hashing throws; the exception is only
     * printed.
     */
    public static String createMD5Strings(String content) {
        String md5 = null;
        if(content != null) {
            try {
                byte[] buffer = content.getBytes(MD5Helper.UTF_8);
                md5 = MD5Helper.toHexString(MD5Helper.createMD5byte(buffer));
            } catch (UnsupportedEncodingException use) {
                use.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return md5;
    }

    private static byte[] createMD5byte(byte[] content) {
        byte[] digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance(MD5);
            int ilen = content.length;
            // Ceiling division that counts slices: 20000 bytes gives (19999 / 8192) + 1 = 3 slices
            // of 8192, 8192 and 3616 bytes. An empty array gives (-1 / 8192) + 1 = 1 slice of
            // length 0, which still yields the digest of no input.
            int loop = (ilen - 1) / READ_LIMITED + 1;
            for (int i = 0; i < loop; i++) {
                if (1 == loop) {//只有一块
                    digester.update(content, 0, ilen);
                } else if (loop - 1 == i) {//小于一块
                    digester.update(content, i * READ_LIMITED, (ilen - i * READ_LIMITED));
                } else {//每次一块
                    digester.update(content, i * READ_LIMITED, READ_LIMITED);
                }
            }

            digest = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    private static String toHexString(byte[] content) {
        StringBuilder sb = new StringBuilder(content.length * 2);
        for (int i = 0, ilen = content.length; i < ilen; i++) {
            // Masking before the shift keeps the sign bit of negative bytes out: byte 0xAB (-85)
            // gives 0xA0 >>> 4 = 10, so 'a', then the low nibble 0xB gives 'b'.
            sb.append(HEX_DIGITS_LOWER_CACE[(content[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS_LOWER_CACE[content[i] & 0xf]);
        }

        return sb.toString();
    }

    public static String getFileMD5(String filePath) {
        File file = new File(filePath);
        String s = null;
        // Directories and paths that don't exist skip hashing and return null.
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(MD5);
                FileInputStream in = new FileInputStream(file);
                int len;
                try {
                    while (true) {
                        len = in.read(buffer, 0, 1024);
                        if (len == -1) {
                            break;
                        }
                        digest.update(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure opening or reading the file returns null rather than a partial hash.
                return s;
            }

            //1代表正数
            BigInteger bi = new BigInteger(1, digest.digest());
            // Zero-padded to 32 digits, the same form as createMD5Strings.
            s = String.format("%032x", bi);
        }
        return s;
    }
}
