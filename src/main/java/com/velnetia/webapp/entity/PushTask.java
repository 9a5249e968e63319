package com.velnetia.webapp.entity;

import org.litepal.crud.DataSupport;

/**
 * 已接收的推送任务: one row per push task id already handled (QgPushReceiver drops repeats).
 */
public class PushTask extends DataSupport {
	private String taskId;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
