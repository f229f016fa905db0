/*
 * Sends plain-text mail through JavaMail to a semicolon-separated recipient list and appends the
 * environment name, taken from system properties, to the subject. The Throwable overload turns a
 * stack trace into text and passes it to the String overload, which does all the sending. Any
 * failure is logged through the optional injected logger, or printed to standard error when no
 * logger was set, and never reaches the caller.
 */
package com.milavel.tugboat.email;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailClient implements EmailInterface
{
	public void send(String recipients, String fromEmail, String subject, String message)
	{
		try
		{
			// A null or empty recipient string sends nothing and raises nothing.
			if(null != recipients && recipients.length() > 0)
			{						
				// Two entries joined by ";" give two TO addresses, and a trailing ";" adds no
				// empty entry because split drops trailing empty strings.
				String[] recipientList = recipients.split(";");
				
				Properties properties = new Properties();			
				properties.put("mail.smtp.host", "relay.mailhost.example");
				
				Session session = Session.getDefaultInstance(properties, null);
				
				Message msg = new MimeMessage(session);
				InternetAddress addressFrom = new InternetAddress(fromEmail);
				msg.setFrom(addressFrom);
				
				InternetAddress[] addressTo = new InternetAddress[recipientList.length];
			 	for (int i = 0; i < recipientList.length; i++)
			 	{
			 		addressTo[i] = new InternetAddress(recipientList[i]);
			 	}
			 	
			 	msg.setRecipients(Message.RecipientType.TO, addressTo);	
			 	
			 	// The "environment" property is used first, with "active.level" as the fallback.
			 	// Subject "Build" with environment "qa" becomes "Build for qa environment", and
			 	// with neither property set it becomes "Build for null environment".
			 	String environment = System.getProperty("environment");
			 	
			 	if(null == environment)
			 	{
			 		environment = System.getProperty("active.level");				
			 	}
			 	
			 	subject = subject + " for " + environment + " environment";
				msg.setSubject(subject);
							
				msg.setContent(message, "text/plain");
				
				Transport.send(msg);
			}
		}
		catch(Exception e)
		{
			if(null != logger)
			{
				logger.error(e.getMessage(), e);
			}
			else
			{	
				e.printStackTrace();
			}
		}
	}
	
	public void send(String recipients, String fromEmail, String subject, Throwable throwable)
	{
		// The throwable must be non-null, because printStackTrace runs before any guard. Closing
		// the writer flushes it into the buffer before toString reads it.
		OutputStream errorOut = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(errorOut);
		throwable.printStackTrace(writer);
		writer.close();
		
		send(recipients, fromEmail, subject, errorOut.toString()); 
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
			
	private Logger logger = null;
}
