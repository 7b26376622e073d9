/*
 * Copies a Profile's user name and full name once; getName returns the full name, not userName.
 */
package result;

import webdav.Profile;

public final class UserInfo
{
	public final String userName;
	public final String fullName;

	public UserInfo(Profile info)
	{
		userName = info.userName;
		fullName = info.fullName;
	}

	public final String getName()
	{
		return fullName;
	}
}
