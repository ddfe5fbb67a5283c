package com.cyritro.deltaleakdetector.cloud.requests;

/**
 * What a sign-up asks the user pool for: the new user's names, e-mail (also the username) and
 * password. RegisterModel posts it with CognitoEvent.CREATE_USER.
 */
public class CreateUserRequest
{
	private final String firstName;
	private final String lastName;
	private final String email;
	private final String password;

	public CreateUserRequest(String firstName, String lastName, String email, String password)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
	}

	public String getFirstName()	{ return firstName; }
	public String getLastName()		{ return lastName; }
	public String getEmail()		{ return email; }
	public String getPassword()		{ return password; }
}
