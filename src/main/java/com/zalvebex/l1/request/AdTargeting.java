/*
 * Contract for attaching targeting data to an ad request: custom key-value pairs, keywords, birth
 * year and gender.
 */
package com.zalvebex.l1.request;

public interface AdTargeting {
	
	void addCustomParameter(String key, String value);
	
	void setKeywords(String value);
	void setYearOfBirth(int value);
    void setGender(String value);
}
