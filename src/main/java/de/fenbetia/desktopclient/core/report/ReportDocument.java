/*
 * Result of building a report: the report type name, the file name, the rendered bytes and, once
 * stored in the job's deposit box, the reference to that blob.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.depositbox.BlobFileReference;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportDocument {
    private String name;
    private String filename;
    private byte[] content;
    private BlobFileReference blobFileReference;
}
