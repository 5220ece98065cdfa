package com.zalvebex.lb.util;

public class AppFileEncryption {
  // Hidden strings stay hidden: the string is handed back as it is.
  public static String decode(String encoded) {
    // A null input gives null back.
    return encoded;
  }
}
