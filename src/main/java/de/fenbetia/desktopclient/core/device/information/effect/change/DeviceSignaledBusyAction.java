/*
 * Emitted by DeviceInformationChangeEffects when a connection turns busy, carrying its UUID and a
 * device class, which that effect always sets to DeviceClass.MOB.
 */
package de.fenbetia.desktopclient.core.device.information.effect.change;

import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.rx.models.SharedAction;

public class DeviceSignaledBusyAction extends SharedAction
{

	public String connectionUuid;

	public DeviceClass deviceClass;


	public DeviceSignaledBusyAction()
	{
	}


	public DeviceSignaledBusyAction(final String connectionUuid, final DeviceClass deviceClass)
	{
		this.connectionUuid = connectionUuid;
		this.deviceClass = deviceClass;
	}
}
