/*
 * Abstract base for raffle requests: shared public fields hold the draw state, and each subclass
 * turns itself into request parameters.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.Map;

public abstract class RaffleBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Award award;
	
	public int step = 1;
	
	public int grade;
	
	public Map<String,String> shares;
	
	public boolean canRaffle;

	
	public abstract Map<String,String> getParams()throws IllegalArgumentException;

}
