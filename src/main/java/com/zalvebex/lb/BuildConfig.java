package com.zalvebex.lb;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.apptracker.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "3.1";
  public static final boolean DEBUG = false;

  // XOR-decodes from the last character backwards, alternating 0x59 and 6.
  public static String decodeString(String encrypted) {
    char decryptedDecodeString[] = encrypted.toCharArray();
    for (int i = decryptedDecodeString.length-1,j=0; i >= 0;j++) {
      decryptedDecodeString[i] = (char) (decryptedDecodeString[i--] ^ (j % 2 == 0 ? 0x59 : 6));
    }
    return new String(decryptedDecodeString);
  }
}
