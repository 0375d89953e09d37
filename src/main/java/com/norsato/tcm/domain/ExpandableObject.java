/*
 * Generic serializable holder for expandable-list data: group titles in groupData, a list of child
 * lists in childData, and an optional flat list. Fields are set only by the constructors, and the
 * two-argument constructor leaves list null.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

public class ExpandableObject<E> implements Serializable{
	private static final long serialVersionUID = 1L;
	private  List<String> groupData;
	private  List<List<E>> childData;
	private List<E> list;
	
	public ExpandableObject(List<String> groupData,
			List<List<E>> childData, List<E> list) {
		super();
		this.groupData = groupData;
		this.childData = childData;
		this.list = list;
	}
	public ExpandableObject(List<String> groupData,
			List<List<E>> childData) {
		super();
		this.groupData = groupData;
		this.childData = childData;
	}
	
	public List<String> getGroupData() {
		return groupData;
	}
	public List<List<E>> getChildData() {
		return childData;
	}
	public List<E> getList() {
		return list;
	}
}
