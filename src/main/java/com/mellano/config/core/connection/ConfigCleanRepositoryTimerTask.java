/*
 * Timer task that evicts idle entries from the shared connection repository.
 */
package com.mellano.config.core.connection;

import java.util.TimerTask;

public class ConfigCleanRepositoryTimerTask extends TimerTask
{
	public void run() {
		ConfigConnectionRepository.getInstance().cleanRepository();
	}
}
