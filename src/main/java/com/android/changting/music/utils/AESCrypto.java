/*
 * Encrypts text with AES under a fixed built-in key and returns it as one-line Base64. Any
 * failure, such as a bad key length, is printed and gives null.
 */
package com.android.changting.music.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 更新请求的 AES 加密（AES/ECB/PKCS5Padding，16 字节固定密钥），结果做 Base64 以便 POST。
 * 更新服务器用同一个密钥解密（stubs/host/server/UpdateServer.java 里复制了这个密钥）。
 */
public class AESCrypto {
	private static final String KEY = "ChangTingUpd@Key"; // 16 字节
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** 加密并 Base64 编码；失败返回 null */
	public static String encrypt(String content) {
		try {
			// The key's UTF-8 bytes become the AES key directly, so their count sets the key size.
			SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] result = cipher.doFinal(content.getBytes("UTF-8"));
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
