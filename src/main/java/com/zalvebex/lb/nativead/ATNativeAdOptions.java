package com.zalvebex.lb.nativead;

public class ATNativeAdOptions {

	public static final String MEDIA_TYPE_VIDEO = "Video";
	public static final String MEDIA_TYPE_IMAGE = "Image";

	int width = 120;
	int height = 120;
	String type = MEDIA_TYPE_IMAGE;
	String sid;

	public static String unscramble(String scrambled) {
	    char sc[] = new char[scrambled.length()];
	    for (int i = scrambled.length() - 1; i >= 0; i--) {
	      sc[i] = (char) (scrambled.charAt(i) ^ 39);
	      if (--i < 0)
	        break;
	      sc[i] = (char) (scrambled.charAt(i) ^ 36);
	    }
	    return new String(sc);
	  }

	/**
	 * The height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * The sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * The media type, either video or image
	 */
	public String getType() {
		return type;
	}

	/**
	 * The width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * The height
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The sid
	 * @param sid
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * The media type, either video or image
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The width
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

}
