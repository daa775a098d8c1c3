/*
 * Request body for validatePassword; its username and password are read only through the two
 * getters.
 */
package com.raldefen.confluence.plugins.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class PasswordValidationDTO {
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
