/*
 * A place that cannot be changed: the constructors set its fields, and there are only getters.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A place: coordinates plus a name (a store's address, or the city of the current fix).
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Double rather than double, so missing coordinates are null instead of 0. Unboxing a null
	 * coordinate throws a NullPointerException.
	 */
	private Double longitude;
	private Double latitude;
	private String name;

	/**
	 * The coordinates stay null.
	 */
	public Location(String name) {
		this.name = name;
	}

	public Location(Double longitude, Double latitude, String name) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
	}

	public Double getLongitude() {
		return longitude;
	}
	public Double getLatitude() {
		return latitude;
	}
	public String getName() {
		return name;
	}
}
