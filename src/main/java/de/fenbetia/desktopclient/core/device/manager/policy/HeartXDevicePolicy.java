/*
 * Policy for ECG exam settings that uses GTMECGV1Adapter. initAdapter builds the adapter with a
 * new USBApprovalHandler, points it at the application temp directory and initializes it. It then
 * stores the adapter in the inherited field and returns it.
 */
package de.fenbetia.desktopclient.core.device.manager.policy;

import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.dc.ecg.gtm.GTMECGV1Adapter;
import de.fenbetia.dc.ecg.gtm.USBApprovalHandler;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.job.EcgExamSettingsMapper;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;

import jakarta.inject.Singleton;

import java.io.IOException;

@Singleton
public class HeartXDevicePolicy extends AbstractDevicePolicy<GTMECGV1Adapter, EcgExamSettings> {
	private final FileUtils fileUtils;

	public HeartXDevicePolicy(EcgExamSettingsMapper mapper, FileUtils fileUtils) {
		super(mapper);
		this.fileUtils = fileUtils;
	}

	@Override
	public GTMECGV1Adapter initAdapter(DeviceManager manager) throws PlatformSupport.UnsupportedPlatformException, IOException {
		logger.info("Initializing GTMECGV1Adapter");

		// Each call replaces any earlier adapter in the field.
		adapter = new GTMECGV1Adapter(manager, new USBApprovalHandler());

		adapter.tmpDir(fileUtils.getTempDirectory()).init();

		return adapter;
	}

	@Override
	public String getName() {
		// Translated display name that replaces the base's key-based name, so it works even before
		// initAdapter has run.
		return I18n.$("Holter");
	}
}
