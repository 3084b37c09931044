/*
 * Holds one sync update: its kind, whether it succeeded, and, for progress updates, a current and
 * a maximum count; the two-argument constructor leaves both counts at zero.
 */
package com.quatalor.sync.model;

public class SyncEvent {
	private Status mStatus;
	private Type mType;
	
	private long mProgress;
	private long mMaxProgress;
	
	public enum Type {
		UPLOAD, DOWNLOAD, AUTH, PROGRESS
	}
	
	public enum Status {
		SUCCESS, FAIL
	}
	
	public SyncEvent(final Type type, final Status status) {
		mType = type;
		mStatus = status;
	}
	
	public SyncEvent(final Type type, final Status status, long prog, long max) {
		mStatus = status;
		mProgress = prog;
		mMaxProgress = max;
		mType = type;
	}
	
	/**
	 * Returns the empty string for every type except PROGRESS, so events of other types yield no
	 * text.
	 */
	public String getProgressText() {
		String retVal = "";
		if(mType == Type.PROGRESS){
			retVal = "Syncing your profile with Dropbox";
		}
		return retVal;
	}
	
	public Status getStatus() {
		return mStatus;
	}
	
	public void setStatus(final Status status) {
		mStatus = status;
	}
	
	public long getProgress() {
		return mProgress;
	}

	/**
	 * The int argument widens into the long field, so values set here stay within int range.
	 */
	public void setProgress(final int progress) {
		this.mProgress = progress;
	}

	public long getMaxProgress() {
		return mMaxProgress;
	}

	public void setMaxProgress(final int maxProgress) {
		this.mMaxProgress = maxProgress;
	}

	public Type getType() {
		return mType;
	}

	public void setType(final Type type) {
		mType = type;
	}
}
