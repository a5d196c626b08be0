/*
 * Turns any PDF byte array into a PDF/A-2b document. It loads the bytes with PDFBox, sets the PDF
 * version, attaches an sRGB output intent from a bundled ICC profile, fills the Info dictionary,
 * mirrors it into XMP metadata and saves to a new byte array. Both public entry points feed one
 * internal routine, which owns the loaded document and closes it after saving. The Info dictionary
 * must be completed before the XMP packet is built, because the XMP values are read back from it.
 * I/O failures surface as PdfAConversionFailedException, while XMP failures are only logged.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;
import de.fenbetia.desktopclient.core.util.I18n;

import io.avaje.inject.Component;

import jakarta.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.type.TextType;
import org.apache.xmpbox.xml.XmpSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Component
public class PdfAConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfAConverter.class);

    //PDF/A conformance settings
    public static final float PDFA_VERSION = 1.7f;
    /**
     * Part 2 with conformance level B is written into the PDF/A identification schema, which
     * declares the file as PDF/A-2b.
     */
    public static final int PDFA_PART_VERSION = 2;
    public static final String PDFA_CONFORMANCE = "B";
    /**
     * One string serves as the output intent's info, output condition and condition identifier,
     * and it names the colour space of the embedded ICC profile.
     */
    public static final String S_RGB_IEC_61966_2_1 = "sRGB IEC61966-2.1";
    public static final String COLORRS_ORG_URL = "http://www.color.org";
    /**
     * Namespace, prefix and property name used to write the Producer as a pdf-prefixed property
     * inside the XMP packet, matching the Info dictionary entry.
     */
    public static final String ADOBE_NAMESPACE_URI = "http://ns.adobe.com/pdf/1.3/";
    public static final String ADOBE_NAMESPACE_PDF_PREFIX = "pdf";
    public static final String ADOBE_NAMESPACE_PRODUCER_ATTRIBUTE_NAME = "Producer";
    public static final String DOCUMENT_AUTHOR_INFORMATION = "Example Corp";
    /**
     * Classpath resource read as the ICC profile. It is opened together with the document and
     * closed by the same try block.
     */
    private static final String ICC_RESOURCE = "/export/pdf/sRGB.icc";

    /**
     * The creator string is the localized FLOW label, a space and the given version, so version
     * 3.1 gives the label followed by " 3.1". It ends up as both Creator and Producer.
     */
    public byte[] convertToPDFA(final byte[] inputPdf, final String applicationVersion) throws PdfAConversionFailedException {
        final var creator = I18n.$("FLOW") + " " + applicationVersion;
        return convertToPDFAInternal(inputPdf, creator, null);
    }

    /**
     * Runs the same conversion as convertToPDFA, but takes a caller-supplied creator string
     * instead of the localized one.
     */
    public byte[] convertToPDFAWithEmbeddedData(final byte[] inputPdf, final String creator,
        final byte[] rawDataToEmbed) throws PdfAConversionFailedException {
        return convertToPDFAInternal(inputPdf, creator, rawDataToEmbed);
    }

    private byte[] convertToPDFAInternal(final byte[] inputPdf, final String creator,
        final byte[] rawDataToEmbed) throws PdfAConversionFailedException {
        // Both resources close when the block ends, even on exceptions, so the save below must
        // happen inside the block while the document is still open.
        try (var document = Loader.loadPDF(inputPdf);
            var colorProfileStream = PdfAConverter.class.getResourceAsStream(ICC_RESOURCE)) {
            //Provide the PDF version targeted for PDF/A conformance
            document.setVersion(PDFA_VERSION);

            //Define the targeted color space
            final var outputIntent = new PDOutputIntent(document, colorProfileStream);
            // PDF/A requires an output intent that declares the colour space in which
            // device-dependent colours are rendered. The registry name refers to the registry of
            // that profile.
            outputIntent.setInfo(S_RGB_IEC_61966_2_1);
            outputIntent.setOutputCondition(S_RGB_IEC_61966_2_1);
            outputIntent.setOutputConditionIdentifier(S_RGB_IEC_61966_2_1);
            outputIntent.setRegistryName(COLORRS_ORG_URL);
            document.getDocumentCatalog().addOutputIntent(outputIntent);

            //Set the metadata of the pdf:
            final var metadata = new PDMetadata(document);
            // An empty metadata stream is attached first and is filled once the XMP packet has
            // been serialized.
            document.getDocumentCatalog().setMetadata(metadata);
            // Mutates the document's own Info dictionary in place, so the saved file carries the
            // author, creator and defaults set there.
            final var info = createDocumentInfo(document.getDocumentInformation(), DOCUMENT_AUTHOR_INFORMATION, creator);
            //Create the xmpBox and serialize it in the PDF metadata
            try {
                // Must run after createDocumentInfo, because it copies the title, author,
                // producer, creator tool and both dates from the updated Info.
                final var xmp = createXMPMetadata(info);
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    final var serializer = new XmpSerializer();
                    // The third argument true wraps the XMP in a packet header and trailer, and
                    // the resulting bytes are imported into the metadata stream.
                    serializer.serialize(xmp, baos, true);
                    metadata.importXMPMetadata(baos.toByteArray());
                }
            } catch (Exception e) {
                // Any failure while building or serializing the XMP is logged and the conversion
                // carries on, so the output may lack an XMP packet.
                LOGGER.error("Could not create XMP metadata.", e);
            }

            try (var os = new ByteArrayOutputStream()) {
                // CompressParameters of 0 disables object-stream compression, so objects are
                // written as plain indirect objects instead of being packed into object streams.
                document.save(os, new CompressParameters(0));

                return os.toByteArray();
            }
        } catch (IOException e) {
            // Errors from loading, reading the profile or saving are all wrapped in the checked
            // conversion exception, and the document is already closed at that point.
            throw new PdfAConversionFailedException(e);
        }
    }

    /**
     * Builds a fresh XMP packet from the given Info: the PDF/A identification, the Dublin Core
     * title and creator, a pdf Producer property, and the XMP basic creator tool and dates.
     */
    private XMPMetadata createXMPMetadata(final PDDocumentInformation info) throws BadFieldValueException {
        final var xmpMetadata = XMPMetadata.createXMPMetadata();

        //Write PDF/A identification
        final var pdfaid = new PDFAIdentificationSchema(xmpMetadata);
        xmpMetadata.addSchema(pdfaid);
        pdfaid.setPart(PDFA_PART_VERSION);
        pdfaid.setConformance(PDFA_CONFORMANCE);

        //Write metadata title
        DublinCoreSchema dcSchema = xmpMetadata.getDublinCoreSchema();
        // Reuses an existing Dublin Core schema or creates one, so the calls below never run on
        // null.
        if (dcSchema == null) {
            dcSchema = xmpMetadata.createAndAddDublinCoreSchema();
        }
        dcSchema.setTitle(info.getTitle());
        dcSchema.addCreator(info.getAuthor());

        //Set Producer property
        dcSchema.addNamespace(ADOBE_NAMESPACE_URI, ADOBE_NAMESPACE_PDF_PREFIX);
        // Producer is added as a custom text property in the pdf namespace so that the XMP and
        // Info Producer values agree, which PDF/A validation compares.
        final var pdfProducerProperty = new TextType(xmpMetadata, ADOBE_NAMESPACE_URI, ADOBE_NAMESPACE_PDF_PREFIX,
            ADOBE_NAMESPACE_PRODUCER_ATTRIBUTE_NAME, info.getProducer());
        dcSchema.addProperty(pdfProducerProperty);

        //Set other metadata
        XMPBasicSchema xmpBasicSchema = xmpMetadata.getXMPBasicSchema();
        if (xmpBasicSchema == null) {
            xmpBasicSchema = xmpMetadata.createAndAddXMPBasicSchema();
        }
        xmpBasicSchema.setCreatorTool(info.getCreator());
        // Neither date is null here, because createDocumentInfo has already filled missing ones
        // with the current time.
        xmpBasicSchema.setCreateDate(info.getCreationDate());
        xmpBasicSchema.setModifyDate(info.getModificationDate());

        return xmpMetadata;
    }

    /**
     * Set additional metadata. Some of them are necessary for full PDF/A conformance.
     *
     * @param info
     *     The original info from the pdf document
     * @param author
     *     The author responsible for the creation of the pdf
     * @param creator
     *     Usually the application that produced the pdf
     */
    private PDDocumentInformation createDocumentInfo(final PDDocumentInformation info, final String author, final String creator) {
        // The author is always overwritten with the fixed constant, and the creator fills both
        // Creator and Producer.
        info.setAuthor(author);
        info.setCreator(creator);
        info.setProducer(creator);

        // A null or empty title becomes "---", so the Dublin Core title written later always has a
        // value.
        if (StringUtils.isEmpty(info.getTitle())) {
            LOGGER.error("Pdf title info is empty. Setting '---' as default.");
            info.setTitle("---");
        }
        if (info.getCreationDate() == null) {
            LOGGER.warn("Pdf creation date info is empty. Setting it to now()");
            // Calendar.getInstance() returns the current time in the default zone. The two missing
            // dates are filled by separate calls, so they can differ by a few milliseconds.
            info.setCreationDate(Calendar.getInstance());
        }
        if (info.getModificationDate() == null) {
            LOGGER.warn("Pdf modification date info is empty. Setting it to now()");
            info.setModificationDate(Calendar.getInstance());
        }
        return info;
    }

    /**
     * Checked wrapper for any I/O failure during conversion. It extends the report rendering
     * exception so that reporting callers can catch a single type.
     */
    public static class PdfAConversionFailedException extends ReportRenderingException {

        public PdfAConversionFailedException(Throwable cause) {
            super(cause);
        }
    }
}
