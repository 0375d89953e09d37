/*
 * Keeps connection settings in static fields shared across the process and derives action strings
 * by adding a suffix to target.
 */
package com.norsato.tcm.domain;

public class Mqtt {

	private static String host;
	private static String port;
	private static String target;

	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		Mqtt.host = host;
	}

	public static String getPort() {
		return port;
	}

	public static void setPort(String port) {
		Mqtt.port = port;
	}

	public static String getTarget() {
		return target;
	}

	public static void setTarget(String target) {
		Mqtt.target = target;
	}
	
	/**
	 * With target "push" this gives "push.START". A null target gives "null.START".
	 */
	public static String getActionStart(){
		return new StringBuilder().append(target).append(".START").toString();
	}
	
	public static String getActionStop(){
		return new StringBuilder().append(target).append(".STOP").toString();
	}
	
	/**
	 * The keep-alive and reconnect actions are instance methods, unlike start and stop, but they
	 * read the same static target.
	 */
	public String getActionKeepalive(){
		return new StringBuilder().append(target).append(".KEEP_ALIVE").toString();
	}

	public String getActionReconnect(){
		return new StringBuilder().append(target).append(".RECONNECT").toString();
	}
}
