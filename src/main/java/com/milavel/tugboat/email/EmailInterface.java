/*
 * Contract for sending either a text body or a Throwable's report to a recipient list, with a
 * pluggable logger.
 */
package com.milavel.tugboat.email;

import org.apache.log4j.Logger;

public interface EmailInterface
{
	public void send(String recipients, String fromEmail, String subject, String message);

	public void send(String recipients, String fromEmail, String subject, Throwable throwable);
	
	public void setLogger(Logger logger);
}
