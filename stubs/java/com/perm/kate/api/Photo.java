// Stand-in for the VK API library's Photo (not served): a saved photo, named as a wall attachment.
package com.perm.kate.api;

public class Photo {

	/** "photo" + owner_id + "_" + pid */
	public String id;
}
