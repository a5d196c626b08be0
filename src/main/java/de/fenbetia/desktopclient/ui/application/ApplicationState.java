/*
 * Immutable store state for the application that holds only whether the browser has crashed.
 * Lombok generates its builder, and Jackson rebuilds instances from JSON through that builder.
 */
package de.fenbetia.desktopclient.ui.application;

import de.fenbetia.rx.state.State;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = ApplicationState.ApplicationStateBuilderImpl.class)
@Getter
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = false)
public class ApplicationState extends State {

	@Builder.Default
	private final boolean browserCrashed = false;

	public static ApplicationState initialState() {
		return builder().build();
	}

	/**
	 * An empty prefix lets Jackson match JSON names such as browserCrashed directly to the
	 * generated builder setters.
	 */
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	static final class ApplicationStateBuilderImpl extends ApplicationStateBuilder<ApplicationState, ApplicationStateBuilderImpl> {


		@Override
		public ApplicationState build() {
			return new ApplicationState(this);
		}

	}

}
