/*
 * Shared by the jobs of one driver operation: the connection they run on.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CommandExecutionContext {

    private final IEMMobDeviceConnection deviceConnection;
}
