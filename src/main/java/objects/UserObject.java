/*
 * Keeps a user's identifier, display name, profile picture URL and cash amount as mutable fields
 * with direct accessors and no validation.
 */
package objects;

public class UserObject {
	private String objectId;
	private String name;
	private String profilePicUrl;
	/**
	 * A plain int that starts at 0 and accepts any value, including negatives.
	 */
	private int userCash;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String aobjectId) {
		this.objectId = aobjectId;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}

	public void setProfilePicUrl(String aprofilePicUrl) {
		this.profilePicUrl = aprofilePicUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String aname) {
		this.name = aname;
	}

	public int getUserCash() {
		return userCash;
	}

	public void setUserCash(int userCash) {
		this.userCash = userCash;
	}

}
