package org.litepal.crud;

import java.util.List;

/**
 * Stand-in for LitePal's ClusterQuery, written from this app's calls (QgPushReceiver):
 * DataSupport.where(...).limit(n).find(cls).
 */
public class ClusterQuery {
	private String[] conditions;
	private String limit;

	ClusterQuery(String[] conditions) {
		this.conditions = conditions;
	}

	public ClusterQuery limit(int value) {
		limit = String.valueOf(value);
		return this;
	}

	public <T> List<T> find(Class<T> modelClass) {
		return DataSupport.find(modelClass, conditions, limit);
	}
}
