package com.dortevel.tactrick.app;

/**
 * The VK account the VK sign-in gave: its user id and access token.
 */
public class VkAccount {
	public String access_token;
	public long user_id;
}
