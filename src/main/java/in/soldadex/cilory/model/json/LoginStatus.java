/*
 * Holds a login check result: a status string and a list of matching user profiles.
 */
package in.soldadex.cilory.model.json;

import java.util.Collections;
import java.util.List;

public class LoginStatus {

	private String status;
	/**
	 * Collections.emptyList() cannot be changed, so adding to getMatches() throws
	 * UnsupportedOperationException until Gson or setMatches supplies another list.
	 */
	private List<UserProfile> matches = Collections.emptyList();

	public List<UserProfile> getMatches() {
		return matches;
	}

	public String getStatus() {
		return status;
	}

	public void setMatches(List<UserProfile> matches) {
		this.matches = matches;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
