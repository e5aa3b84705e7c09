/*
 * Takes MEGA SDK log callbacks and throws every message away.
 */
package com.nortevia.cineathome;

import nz.mega.sdk.MegaLoggerInterface;

public class AndroidLogger implements MegaLoggerInterface{

	@Override
	public void log(String time, int loglevel, String source, String message)  {
	}
}
