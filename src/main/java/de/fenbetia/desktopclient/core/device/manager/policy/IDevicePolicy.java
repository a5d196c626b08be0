/*
 * Contract between the device manager and one device family. A policy creates and holds the
 * family's adapter, reports which job types it handles, and turns a job into a device job
 * configuration.
 */
package de.fenbetia.desktopclient.core.device.manager.policy;

import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.internal.AbstractDeviceAdapter;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;

import java.io.IOException;

public interface IDevicePolicy<T extends AbstractDeviceAdapter> {
	/**
	 * In the shown implementations, adapter() returns null until this has run.
	 */
	T initAdapter(DeviceManager manager) throws PlatformSupport.UnsupportedPlatformException, IOException;

	boolean supports(JobType jobType);

	DeviceJobConfiguration jobConfig(Job job);

	T adapter();

	String getName();
}
