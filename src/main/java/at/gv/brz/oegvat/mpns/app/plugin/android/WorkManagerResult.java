/*
 * Holds the outcome of one work item, made of an id, a final state and a details text, and
 * converts it to and from a single string. toString writes a fixed layout and fromString parses
 * that layout back with PATTERN_FROM_STRING, so the two must change together.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkManagerResult implements Serializable {

	private String id;
	/**
	 * The defaults keep a fresh result non-null, with state UNKOWN and empty details.
	 */
	private STATE workManagerFinalState = STATE.UNKOWN;
	private String resultDetails = "";

	public WorkManagerResult(){
		// A random UUID string gives each new result its own id.
		this.id = UUID.randomUUID().toString();
	}

	protected WorkManagerResult(String id) {
		this.id = id;
	}

	private WorkManagerResult(String id, @NonNull STATE workManagerFinalState, String resultDetails) {
		this.id = id;
		this.workManagerFinalState = workManagerFinalState;
		this.resultDetails = resultDetails;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public STATE getWorkManagerFinalState() {
		return workManagerFinalState;
	}

	public void setWorkManagerFinalState(STATE workManagerFinalState) {
		if (workManagerFinalState == null) {
			throw new IllegalArgumentException("STATE must not be null");
		}

		this.workManagerFinalState = workManagerFinalState;
	}

	public String getResultDetails() {
		return resultDetails;
	}

	public void setResultDetails(String resultDetails) {
		this.resultDetails = resultDetails;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WorkManagerResult that = (WorkManagerResult) o;
		return Objects.equals(id, that.id) &&
				workManagerFinalState == that.workManagerFinalState &&
				Objects.equals(resultDetails, that.resultDetails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, workManagerFinalState, resultDetails);
	}

	@Override
	public String toString() {
		return "WorkManagerResult{" +
				"id='" + id + '\'' +
				", workManagerFinalState=" + workManagerFinalState +
				", resultDetails='" + resultDetails + '\'' +
				'}';
	}

	/**
	 * The id must be non-empty and free of single quotes, the state free of commas, and the
	 * details free of single quotes. For example, details "it's" produce text this pattern cannot
	 * match, so fromString throws. Null details print as null and parse back as the string "null".
	 */
	static final Pattern PATTERN_FROM_STRING = Pattern.compile("WorkManagerResult\\{id='([^']+)', workManagerFinalState=([^,]+), resultDetails='([^']*)'}");
	public static WorkManagerResult fromString(String value) {
		Matcher matcher = PATTERN_FROM_STRING.matcher(value);
		// Uses find() rather than matches(), so the layout may be surrounded by other text.
		if (!matcher.find()) {
			throw new IllegalArgumentException("Unable to create WorkManagerResult for given argument: " + value);
		}

		try {
			// An unknown state name makes valueOf throw, and that is rethrown as
			// IllegalArgumentException. A null value throws NullPointerException earlier, outside
			// this try.
			return new WorkManagerResult(matcher.group(1), STATE.valueOf(matcher.group(2)), matcher.group(3));
		}catch (Exception e) {
			throw new IllegalArgumentException("Unable to create WorkManagerResult for given argument: " + e.getMessage());
		}
	}

	enum STATE {
		UNKOWN, SUCCESS, FAILURE
	}
}
