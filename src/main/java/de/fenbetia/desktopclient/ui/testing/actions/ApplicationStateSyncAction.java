/*
 * Carries a snapshot of job, device, cable and client configuration state as a SharedAction. The
 * store constructor reads the current values from the Store, the builder assembles them from
 * explicit values, and the no-argument constructor leaves every field null. syncId is set by no
 * constructor or builder method and must be assigned directly.
 */
package de.fenbetia.desktopclient.ui.testing.actions;

import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.core.cable.CableState;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ApplicationStateSyncAction extends SharedAction {
    public List<Job> jobs;
    public String selectedJobId;
    public List<Device> devices;
    public Set<String> connectedCables;
    public ClientConfiguration clientConfiguration;

    public String syncId;

    public ApplicationStateSyncAction() {
    }

    public ApplicationStateSyncAction(final Store store) {
        final JobState jobState = store.getValue(JobState.class);
        // The job list is copied into a new ArrayList, so later changes to the state's collection
        // do not alter this snapshot.
        this.jobs = new ArrayList<>(jobState.getEntities());
        // When no job is selected the id stays null rather than failing on getId.
        this.selectedJobId = jobState.getSelected() != null ? jobState.getSelected().getId() : null;
        // Devices are copied the same way as jobs.
        this.devices = new ArrayList<>(store.getValue(DeviceState.class).getEntities());
        // The cable set is stored as returned, without a copy.
        this.connectedCables = store.getValue(CableState.class).getConnectedCables();
        this.clientConfiguration = store.getValue(ClientConfigurationState.class).getConfig();
    }

    /**
     * Stores the given references as they are; any value the builder never received arrives here
     * as null.
     */
    private ApplicationStateSyncAction(final List<Job> jobs, final String selectedJobId, final List<Device> devices, final Set<String> connectedCables, final ClientConfiguration clientConfiguration) {
        this.jobs = jobs;
        this.selectedJobId = selectedJobId;
        this.devices = devices;
        this.connectedCables = connectedCables;
        this.clientConfiguration = clientConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Job> jobs;
        private String selectedJobId;
        private List<Device> devices;
        private Set<String> connectedCables;
        private ClientConfiguration clientConfiguration;

        public Builder jobs(List<Job> jobs) {
            this.jobs = jobs;
            return this;
        }

        public Builder selectedJobId(String selectedJobId) {
            this.selectedJobId = selectedJobId;
            return this;
        }

        public Builder devices(List<Device> devices) {
            this.devices = devices;
            return this;
        }

        public Builder connectedCables(Set<String> cables) {
            this.connectedCables = cables;
            return this;
        }

        public Builder clientConfiguration(ClientConfiguration config) {
            this.clientConfiguration = config;
            return this;
        }

        /**
         * The built action has syncId null until it is set directly on the result.
         */
        public ApplicationStateSyncAction build() {
            return new ApplicationStateSyncAction(this.jobs, this.selectedJobId, this.devices, this.connectedCables, this.clientConfiguration);
        }
    }

}
