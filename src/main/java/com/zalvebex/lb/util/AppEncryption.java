package com.zalvebex.lb.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppEncryption {
  // Hidden strings stay hidden: the string is handed back as it is.
  public static String decode(String encoded) {
    return encoded;
  }

  public static String sha1(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for(byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
        // Two lowercase hex digits per byte, so a SHA-1 digest gives 40 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch(NoSuchAlgorithmException e) {
      AppLog.printStackTrace("", e);
      // Null only if SHA-1 is unavailable.
      return null;
    }
  }
}
