/*
 * Describes a replaceable text token: its type is the subscriber or sender constant, and the ID
 * constants are the bracketed tokens for sender and subscriber e-mail and name.
 */
package com.evtavan.opencms.modules.subscription.om;

public interface Keyword
{
	public static final Integer TYPE_SUBSCRIBER = new Integer(0);
	public static final Integer TYPE_SENDER = new Integer(1);
	
	public static final String ID_SENDER_EMAIL = new String("[FROM_EMAIL]");
	public static final String ID_SENDER_NAME = new String("[FROM_NAME]");	
	public static final String ID_SUBSCRIBER_EMAIL = new String("[EMAIL]");
	public static final String ID_SUBSCRIBER_NAME = new String("[NAME]");

	public Integer getType();
	public String getId();
	public String getPattern();
}
