package com.velnetia.webapp.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album of the media store (bucket id, name, cover image, count) or one picture of it (id,
 * image path and its scaled copies).
 */
public class PhotoAlbum {
	private String bucketId;
	private String name;
	private int count;
	private int id;
	private String img;
	private String img_s;
	private String img_m;

	public PhotoAlbum(String bucketId, String name, String img, int count) {
		this.bucketId = bucketId;
		this.name = name;
		this.img = img;
		this.count = count;
	}

	public PhotoAlbum(int id, String img, String img_s) {
		this.id = id;
		this.img = img;
		this.img_s = img_s;
	}

	public String getBucketId() {
		return bucketId;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public String getImg() {
		return img;
	}

	public String getImg_s() {
		return img_s;
	}

	public String getImg_m() {
		return img_m;
	}

	public void setImg_m(String img_m) {
		this.img_m = img_m;
	}

	/**
	 * The picture's keys img, img_s and img_m; JSONObject.put drops a null value, so an unset
	 * copy is absent.
	 */
	public JSONObject convertToJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("img", img);
			obj.put("img_s", img_s);
			obj.put("img_m", img_m);
		} catch (JSONException e) {
		}
		return obj;
	}
}
