/*
 * Empty placeholder class with only a no-argument constructor and no state.
 */
package com.melmerix.p1;

public class Info {

	public Info() {
		
	}

}
