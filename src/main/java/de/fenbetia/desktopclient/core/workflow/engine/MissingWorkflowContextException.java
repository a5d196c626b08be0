/*
 * Unchecked exception that WorkflowEngine throws when required context keys are absent; it carries
 * the workflow id and an immutable copy of every missing key.
 */
package de.fenbetia.desktopclient.core.workflow.engine;

import java.util.Set;

/**
 * Thrown when a workflow declares context requirements but the WorkflowContext does not provide {@link MissingWorkflowContextException#getMissingKeys()}
 */
public class MissingWorkflowContextException extends RuntimeException {

    private final String workflowId;
    private final Set<String> missingKeys;

    public MissingWorkflowContextException(String workflowId, Set<String> missingKeys) {
        // buildMessage is static because it runs inside the super call, before the fields are set.
        // For id "order" and keys [a, b] the message reads "Workflow 'order' requires context keys
        // [a, b] but they are missing from WorkflowContext".
        super(buildMessage(workflowId, missingKeys));
        this.workflowId = workflowId;
        this.missingKeys = Set.copyOf(missingKeys);
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Set<String> getMissingKeys() {
        return missingKeys;
    }

    private static String buildMessage(String workflowId, Set<String> missingKeys) {
        return String.format("Workflow '%s' requires context keys %s but they are missing from WorkflowContext",
                workflowId, missingKeys);
    }
}
