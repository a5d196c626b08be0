/*
 * Serves as an RxJava error consumer that StartUpManager installs globally; each received
 * throwable has its message written to the error log.
 */
package de.fenbetia.desktopclient.ui.application.effect.startup;

import io.reactivex.rxjava3.functions.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the messages of errors passed to it.
 *
 */
public class ErrorHandler implements Consumer<Throwable> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandler.class);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept( Throwable throwable ) throws Throwable {
		LOGGER.error(throwable.getMessage());
	}
}
