/*
 * Validates and persists changes to the client configuration. apply takes the configuration
 * currently held in the store, requires a permission set for it, merges the request over it
 * limited to the writable fields, validates the merged result and upserts it only when valid.
 * verdictOn runs the same merge and validation without permission check or write, so a caller can
 * preview the outcome. The store supplies both the current configuration and the permissions,
 * while the repository is only ever written to.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.depositbox.CrudRepository;
import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.core.entity.ClientConfigurationMerger;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionState;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

import java.io.IOException;
import java.util.Set;

@Component
public class ClientConfigurationChangeService {

	private final ClientConfigurationMerger merger;
	private final ClientConfigurationValidator validator;
	private final CrudRepository<ClientConfiguration, String> repository;
	private final Store store;

	/**
	 * Sealed, so a switch over Written and Rejected covers every outcome of apply without a
	 * default branch.
	 */
	public sealed interface ApplyResult {

		record Written(ClientConfiguration configuration) implements ApplyResult {}

		record Rejected(ValidationResult problems) implements ApplyResult {}

	}

	public ClientConfigurationChangeService(ClientConfigurationMerger merger, ClientConfigurationValidator validator, CrudRepository<ClientConfiguration, String> repository, Store store) {
		this.merger = merger;
		this.validator = validator;
		this.repository = repository;
		this.store = store;
	}

	/**
	 * Merges the given {@link ClientConfiguration} into the persisted one and writes the result to the repository if it is valid.
	 * If the merged {@link ClientConfiguration} is invalid, it is rejected and not written.
	 * @param requested the requested configuration
	 * @param writableFields the fields that may be taken over from the requested configuration
	 * @return {@link ApplyResult.Written} with the written configuration or {@link ApplyResult.Rejected} with the validation problems
	 * @throws DirtyWriteException if the repository rejects the write
	 * @throws IOException if writing fails
	 */
	public ApplyResult apply(ClientConfiguration requested, Set<String> writableFields) throws DirtyWriteException, IOException {
		var persisted = persisted();
		// Runs before merging, so a missing permission set ends the call with
		// IllegalStateException, which is not part of the declared throws.
		requirePermissionSetFor(persisted);
		var prospective = merger.merge(persisted, requested, writableFields);
		// The writable fields are passed on to the validator along with the merged configuration,
		// the same way verdictOn does it.
		var verdict = verdictOnMerged(prospective, writableFields);
		// A rejected merge returns before write, so the repository is left untouched.
		if (!verdict.isValid()) return new ApplyResult.Rejected(verdict);
		write(prospective);
		return new ApplyResult.Written(prospective);
	}

	/**
	 * Public and unchecked: it skips both the permission check and validation that apply performs
	 * before calling it.
	 */
	public void write(ClientConfiguration configuration) throws DirtyWriteException, IOException {
		repository.upsert(configuration);
	}

	private void requirePermissionSetFor(ClientConfiguration configuration) {
		EntityPermissionState permissions = store.getValue(EntityPermissionState.class);
		// A missing permission state and a state with no entry for this configuration are treated
		// alike and both throw.
		if (permissions == null || permissions.find(configuration).isEmpty())
			throw new IllegalStateException("No permission set for ClientConfiguration present in state.");
	}

	/**
	 * Checks if a given {@link ClientConfiguration}, merged into the persisted one, is valid.
	 * @param requested to be checked
	 * @param writableFields the fields that may be taken over from the requested configuration
	 * @return a {@link ValidationResult} (might be valid or invalid)
	 */
	public ValidationResult verdictOn(ClientConfiguration requested, Set<String> writableFields) {
		// Reads persisted() afresh on each call, so two calls can judge against different bases if
		// the store changed in between.
		return verdictOnMerged(merger.merge(persisted(), requested, writableFields), writableFields);
	}

	private ValidationResult verdictOnMerged(ClientConfiguration merged, Set<String> fields) {
		return validator.validate(merged, fields);
	}

	public ClientConfiguration persisted() {
		// Comes from the store's ClientConfigurationState, not from the repository.
		return store.getValue(ClientConfigurationState.class).getConfig();
	}

}
