/*
 * Models one reported item of three kinds, built only through the three factories, and renders it
 * in the "{o:a|...}" form. Events and values are finalized at construction, while an action stays
 * unfinalized until updateEndTime records its end, so a caller can check isFinalized before
 * storing or sending it.
 */
package com.elnetec.apm.uem.mobile.android;

/**
 * One reported event, action or value: "{o:a|k:<e, a or v>|n:<name>|t:<tag id of an action>|p:
 * <parent tag id>|s:<time>|e:<end time of an action>|v:<value>}". Times are the session's running
 * milliseconds.
 */
class CustomSegment {

	private final char mKind;
	private final String mName;
	private final long mTagId;
	private final long mParentTagId;
	private final long mTime;
	private long mEndTime;
	private int mValue;
	private boolean mFinalized;

	private CustomSegment(char kind, String name, long time, long tagId, long parentTagId) {
		mKind = kind;
		mName = name;
		mTime = time;
		mTagId = tagId;
		mParentTagId = parentTagId;
		// Only kind 'a' starts unfinalized.
		mFinalized = kind != 'a';
	}

	public static CustomSegment createNamedEvent(String name, long time, long parentTagId) {
		// Named events and values carry tag id 0, which toString never writes for them.
		return new CustomSegment('e', name, time, 0, parentTagId);
	}

	public static CustomSegment createCustomValue(String name, long time, int value, long parentTagId) {
		CustomSegment seg = new CustomSegment('v', name, time, 0, parentTagId);
		seg.mValue = value;
		return seg;
	}

	public static CustomSegment createActionEvent(String name, long startTime, long tagId,
			long parentTagId) {
		return new CustomSegment('a', name, startTime, tagId, parentTagId);
	}

	public void updateEndTime(long endTime) {
		mEndTime = endTime;
		mFinalized = true;
	}

	public String getName() {
		return mName;
	}

	public long getTagId() {
		return mTagId;
	}

	public boolean isFinalized() {
		return mFinalized;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{o:a|k:").append(mKind).append("|n:").append(mName);
		if (mKind == 'a')
			sb.append("|t:").append(mTagId);
		// An action with tag 7, parent 0, start 100 and end 250 renders as
		// "{o:a|k:a|n:<name>|t:7|p:0|s:100|e:250}"; before updateEndTime it shows "e:0".
		sb.append("|p:").append(mParentTagId).append("|s:").append(mTime);
		if (mKind == 'a')
			sb.append("|e:").append(mEndTime);
		if (mKind == 'v')
			sb.append("|v:").append(mValue);
		return sb.append('}').toString();
	}
}
