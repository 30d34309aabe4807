/*
 * Base for task results: a creation timestamp, an integer status where any nonzero value gets the
 * invalid-data error text, and text getters that turn a nonzero status into an ErrorMessages
 * message.
 */
package app.task;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.speedtest.model.ErrorMessages;

public abstract class TaskResult implements Serializable {

	private Date timestamp;
	private String description;
	/**
	 * PageLoadTask uses 999 for a result it cannot measure and 108 when the network is lost.
	 */
	private int status = 0;
	private boolean success = false;
	private String message = "";
	private String summary = "";

	/**
	 * Stamps the creation time; setTime can move it later.
	 */
	public TaskResult() {
		setTime(System.currentTimeMillis());
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public String getDetail() {
		return "";
	}

	public String getDisplayName() {
		return getDescription();
	}

	public int getCategory() {

		return 1;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorText() {
		if (getStatus() != 0) {
			return "无效数据";
		} else {
			return "";
		}
	}

	public void setStatus(int aStatus) {
		this.status = aStatus;
	}

	/**
	 * Empty for status 0; PageResult relies on that to show its own text for a valid result.
	 */
	public String getStatusName() {
		if(status!=0){
			return ErrorMessages.getMessage(this.status);
		}else {
			return "";
		}
		
	}

	/**
	 * Unlike getStatusName, asks ErrorMessages even for status 0.
	 */
	public String getStatusLabel() {
		return ErrorMessages.getMessage(this.status);
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * Same value as getStatus under another name.
	 */
	public int getResult() {
		return getStatus();
	}

	public void setTime(long aTime) {
		timestamp = new Date(aTime);
	}

	public abstract int getType();

	public int getTaskType() {
		return getType();
	}

	public String getAutoSeq() {
		return getMessage();
	}

	public String getTimeText() {
		// Built per call in the default locale, so the text follows the device's time zone and
		// locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return simpleDateFormat.format(timestamp);
	}

	public String getTestTime() {
		return getTimeText();
	}

	public String getEventTime() {
		return getTimeText();
	}

	public String getStatusText() {
		if (this.status!= 0) {
			return ErrorMessages.getMessage(this.status);
		} else {
			return "";
		}
	}

	public String getDescription() {
		return this.description;
	}
}
