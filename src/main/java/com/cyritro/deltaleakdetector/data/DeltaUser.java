package com.cyritro.deltaleakdetector.data;

/**
 * The signed-in user. userId is the Cognito identity id, the key of the user's rows in every
 * DynamoDB table; the other fields are the user's profile as the user pool and the rows' "user"
 * map hold it. topicArn is the user's SNS topic for alerts.
 */
public class DeltaUser
{
	private String userId;
	private String email;
	private String firstName;
	private String lastName;
	private String topicArn;
	private boolean isHomeOwner;

	public DeltaUser()
	{
	}

	public String getUserId()					{ return userId; }
	public void setUserId(String userId)		{ this.userId = userId; }

	public String getEmail()					{ return email; }
	public void setEmail(String email)			{ this.email = email; }

	public String getFirstName()				{ return firstName; }
	public void setFirstName(String firstName)	{ this.firstName = firstName; }

	public String getLastName()					{ return lastName; }
	public void setLastName(String lastName)	{ this.lastName = lastName; }

	public String getTopicArn()					{ return topicArn; }
	public void setTopicArn(String topicArn)	{ this.topicArn = topicArn; }

	public void setIsHomeOwner(boolean isHomeOwner) { this.isHomeOwner = isHomeOwner; }
}
