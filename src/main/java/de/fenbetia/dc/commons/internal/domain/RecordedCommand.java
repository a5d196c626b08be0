/*
 * A command exchange as written to a recording file: operation, bytes sent and received (as
 * unsigned values), the hash used and the files of follow-up exchanges.
 */
package de.fenbetia.dc.commons.internal.domain;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RecordedCommand {

    private final String operation;
    private final int[] commandAsArray;
    private final int[] responseAsArray;
    private String commandAsHex;
    private String[] followUpRecords;
    private int hashIndex;

    public RecordedCommand(String operation, int[] command, int[] response) {
        this.operation = operation;
        this.commandAsArray = command;
        this.responseAsArray = response;
    }
}
