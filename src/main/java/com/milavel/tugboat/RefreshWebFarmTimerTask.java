/*
 * Runs as a timer job that refreshes the web farm for its host through WebFarmHelper; on any
 * Throwable it prints the trace, then emails the failure message to fixed recipients and only
 * prints any error from sending.
 */
package com.milavel.tugboat;

import com.milavel.tugboat.email.EmailClient;

import java.util.TimerTask;

class RefreshWebFarmTimerTask extends TimerTask {
	public RefreshWebFarmTimerTask(String host) {
		this.host = host;
		}

	public void run() {
		try
			{ WebFarmHelper.updateWebFarm(this.host); }
		catch(Throwable t) {
			t.printStackTrace();

			try
				{
				String sender = "webtimer.noreply@company.example";
				String message = t.getMessage();
				EmailClient eClient = new EmailClient();
				eClient.send(
						"admin.one@company.example;admin.two@company.example",
						sender,
						"RefreshWebFarmTimerTask Failed",
						message);
				}
			catch(Throwable e)
				{ e.printStackTrace(); }
			}
		}

	private String host = null;
	}
