/*
 * Throws a RuntimeException when Utils.DEV_ENV is true; otherwise it returns normally.
 */
package com.belvivik.util;

public class CheckConfig {

	public static void main(String[] args) {

		if(Utils.DEV_ENV){
            throw new RuntimeException("DEV_ENV is set to "+Utils.DEV_ENV+" under Release build");
        }
	}

}
