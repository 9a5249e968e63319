package com.velnetia.webapp.entity;

/**
 * Tag of the page a WebViewQG shows: its url and the sign the page sets (setQgPageSign).
 */
public class QgPageTag {
	private String url;
	private String sign;

	public QgPageTag(String url, String sign) {
		this.url = url;
		this.sign = sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Equal when url and sign are both equal; null equals only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QgPageTag))
			return false;
		QgPageTag other = (QgPageTag) o;
		return (url == null ? other.url == null : url.equals(other.url))
				&& (sign == null ? other.sign == null : sign.equals(other.sign));
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	public String toString() {
		return url;
	}
}
