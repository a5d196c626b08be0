/*
 * Emitted by DeviceInformationChangeEffects once a connection has stayed idle for the debounce
 * delay, identified by its UUID.
 */
package de.fenbetia.desktopclient.core.device.information.effect.change;

import de.fenbetia.rx.models.SharedAction;

public class DeviceSignaledIdleAction extends SharedAction
{

	public String connectionUuid;


	public DeviceSignaledIdleAction()
	{

	}


	public DeviceSignaledIdleAction(final String connectionUuid)
	{
		this.connectionUuid = connectionUuid;
	}
}
