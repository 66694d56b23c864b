/*
 * Holds one row of the apk table as a mutable bean, with the row id and an Integer pypid.
 */
package com.priroto.player.db;

public class Apk {

	private long _id;
	private Integer pypid;
	
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		_id = id;
	}
	public Integer getPypid() {
		return pypid;
	}
	public void setPypid(Integer pypid) {
		this.pypid = pypid;
	}
}
