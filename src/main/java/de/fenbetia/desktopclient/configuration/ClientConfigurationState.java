/*
 * Immutable store state holding one ClientConfiguration. Lombok's builder with toBuilder lets
 * reducers copy the state with a new configuration, and Jackson rebuilds it through the nested
 * builder class.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.state.State;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@SuperBuilder(toBuilder = true)
@JsonDeserialize(builder = ClientConfigurationState.ClientConfigurationStateBuilderImpl.class)
@Getter
@EqualsAndHashCode(callSuper = false)
public class ClientConfigurationState extends State {

	/**
	 * With the builder default, a state built without a config, as initialState does, gets a
	 * freshly built configuration instead of null.
	 */
	@Builder.Default
	private final ClientConfiguration config = ClientConfiguration.builder().build();

	public static ClientConfigurationState initialState() {
		return ClientConfigurationState.builder()
			.build();
	}

	/**
	 * An empty prefix lets Jackson map a JSON property such as "config" straight onto the builder
	 * method of the same name.
	 */
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	static final class ClientConfigurationStateBuilderImpl extends ClientConfigurationStateBuilder<ClientConfigurationState, ClientConfigurationStateBuilderImpl> {
		@Override public ClientConfigurationState build() {return new ClientConfigurationState(this);}
	}
}
