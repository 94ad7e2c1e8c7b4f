/*
 * Issues serial numbers 1, 2, 3 and onward from one shared counter.
 */
package org.galrizo.lib.util;

public class SegPackageUtil {

	private static int serialNumber=1;
	
	public static synchronized int getSerialNumber(){
		return serialNumber++;
	}
}
