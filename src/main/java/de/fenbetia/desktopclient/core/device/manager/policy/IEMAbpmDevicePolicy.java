/*
 * Policy for ABPM exam settings that uses IEMBPV1Adapter. Its adapter is given the device manager
 * together with the manager's own connection approval handler, and no separate handler is created.
 */
package de.fenbetia.desktopclient.core.device.manager.policy;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.job.AbpmExamSettingsMapper;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import jakarta.inject.Singleton;

@Singleton
public class IEMAbpmDevicePolicy extends AbstractDevicePolicy<IEMBPV1Adapter, AbpmExamSettings> {
    public IEMAbpmDevicePolicy(AbpmExamSettingsMapper mapper) {
        super(mapper);
    }

    @Override
    public IEMBPV1Adapter initAdapter(DeviceManager manager) throws PlatformSupport.UnsupportedPlatformException {
        logger.info("Initializing IEMBPV1Adapter");

		adapter = new IEMBPV1Adapter(manager, manager.getConnectionApprovalHandler());

		// The adapter is initialized before it is returned; no temp directory is configured for
		// this device type.
		adapter.init();

        return adapter;
    }

	@Override
    public String getName() {
        return I18n.$("ABPM");
    }
}
