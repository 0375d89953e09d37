/*
 * One process-wide static string that any code can set and read; it is null until assigned.
 */
package com.norsato.tcm.util;

public class Config {
	/** message_number of the last version answer */
	public static String msgNum;
}
