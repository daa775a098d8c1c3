/*
 * JSON body for the lock-after-date endpoints. lockDate stays a string and is checked by
 * isDateValid before use; removal reads only username.
 */
package com.raldefen.confluence.plugins.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserLockingPolicyJSON {
	
	@JsonProperty
	private String username;
	
	@JsonProperty
	private String lockDate;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getLockDate() {
		return lockDate;
	}
	public void setLockDate(String lockDate) {
		this.lockDate = lockDate;
	}
}
