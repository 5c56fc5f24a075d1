/*
 * Pairs a user with a user count, both held in public fields that any caller can change.
 */
package de.landevex.apps.bitbucket.ium.impl;

import com.atlassian.bitbucket.user.ApplicationUser;

public class CurrentUser {
	public ApplicationUser user;
	public int noOfUsers;
	
	public CurrentUser(ApplicationUser user, int noOfUsers) {
		super();
		this.user = user;
		this.noOfUsers = noOfUsers;
	}
	
	
}
