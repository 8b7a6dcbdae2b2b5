/*
 * Carries one user's port and password; Gson writes serverPort under the key server_port.
 */
package com.lanraren.kikit.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the manager's add command takes it, e.g. {"server_port":8388,"password":"..."}.
 */
public class ShadowSocksUser {

	@SerializedName("server_port")
	private Integer serverPort;

	private String password;
}
