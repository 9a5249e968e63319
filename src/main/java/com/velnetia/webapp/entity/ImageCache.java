/*
 * Plain data holder for one cached image record: an integer id, a key, size and net strings, a
 * source url and a cache url. Values are set by the full constructor or the setters, and read back
 * through getters, toString or convertToJson.
 */
package com.velnetia.webapp.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache {
	private Integer id;
	private String imgKey;
	private String imgSize;
	private String imgNet;
	private String url;
	private String cacheUrl;

	public ImageCache() {
	}

	public ImageCache(Integer id, String imgKey, String imgSize, String imgNet,
			String url, String cacheUrl) {
		super();
		this.id = id;
		this.imgKey = imgKey;
		this.imgSize = imgSize;
		this.imgNet = imgNet;
		this.url = url;
		this.cacheUrl = cacheUrl;
	}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}


	public String getImgKey() {
		return imgKey;
	}

	public void setImgKey(String imgKey) {
		this.imgKey = imgKey;
	}

	public String getImgSize() {
		return imgSize;
	}

	public void setImgSize(String imgSize) {
		this.imgSize = imgSize;
	}

	public String getImgNet() {
		return imgNet;
	}

	public void setImgNet(String imgNet) {
		this.imgNet = imgNet;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCacheUrl() {
		return cacheUrl;
	}

	public void setCacheUrl(String cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	@Override
	public String toString() {
		return "ImageCache [id=" + id + ", imgKey=" + imgKey + ", imgSize="
				+ imgSize + ", imgNet=" + imgNet + ", url=" + url
				+ ", cacheUrl=" + cacheUrl + "]";
	}

	/**
	 * Builds a JSONObject with one key per field, each named after its field. A null field removes
	 * or omits its key in org.json, so unset fields are simply absent. A JSONException is
	 * swallowed and whatever was filled so far is returned.
	 */
	public JSONObject convertToJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("imgKey", imgKey);
			obj.put("imgSize", imgSize);
			obj.put("imgNet", imgNet);
			obj.put("url", url);
			obj.put("cacheUrl", cacheUrl);
		} catch (JSONException e) {
		}
		return obj;
	}
}
