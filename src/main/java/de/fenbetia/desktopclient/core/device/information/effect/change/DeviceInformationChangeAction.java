/*
 * Carries one busy or idle signal for the connection named by connectionUuid into the debounce
 * effect in DeviceInformationChangeEffects.
 */
package de.fenbetia.desktopclient.core.device.information.effect.change;

import de.fenbetia.rx.models.SharedAction;

public class DeviceInformationChangeAction extends SharedAction
{

	public String connectionUuid;

	public boolean busy;


	public DeviceInformationChangeAction()
	{

	}


	public DeviceInformationChangeAction(final String connectionUuid, final boolean busy)
	{
		this.connectionUuid = connectionUuid;
		this.busy = busy;
	}
}
