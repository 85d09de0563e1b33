/*
 * Four statuses, each paired with a fixed public integer code from 1 to 4.
 */
package com.obrovio.data.services.inspector;

public enum PackageUrlStatus {
	Success(1),
	Running(2),
	Error(3),
	NotFound(4);
	
	public int value;
	
	PackageUrlStatus(int value){
		this.value = value;
	}
}
