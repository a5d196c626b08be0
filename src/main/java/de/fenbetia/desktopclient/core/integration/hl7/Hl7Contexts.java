/*
 * Builds HAPI contexts for HL7 parsing, with a cached thread pool, no message validation and
 * in-memory message id generation; callers such as the order reader create one per thread and
 * reuse it.
 */
package de.fenbetia.desktopclient.core.integration.hl7;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.util.idgenerator.InMemoryIDGenerator;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import java.util.concurrent.Executors;

/** Creates HAPI {@link HapiContext} instances with the client's conventions applied. */
public final class Hl7Contexts {

    /**
     * Private so the class is only used through its static factory method.
     */
    private Hl7Contexts() {
    }

    /**
     * Creates a context with validation switched off and message ids drawn from an in-memory
     * counter.
     */
    public static HapiContext newContext() {
        // Each call creates a new context with its own cached thread pool, so callers should keep
        // the result rather than calling this per message.
        final HapiContext context = new DefaultHapiContext(Executors.newCachedThreadPool());
        context.setValidationContext(ValidationContextFactory.noValidation());
        context.getParserConfiguration().setIdGenerator(new InMemoryIDGenerator());
        return context;
    }
}
