/*
 * Checks an Hl7Settings object and gathers every problem it finds instead of stopping at the
 * first. validate runs seven independent checks, each starting from an empty ValidationResult, and
 * folds their results together with merge. Each problem carries one of the FIELD_ property paths,
 * a translated message and a stable code, so a form can mark the offending field. All fields are
 * static constants, so one instance holds no per-call state and can serve any number of calls.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

import de.fenbetia.desktopclient.configuration.PathValidator;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;

import io.avaje.inject.Component;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@Component
public class Hl7ConfigurationValidator {

    public static final String FIELD_IMPORT_DIRECTORY = "hl7Settings.fileDrop.importDirectory";
    public static final String FIELD_EXPORT_DIRECTORY = "hl7Settings.fileDrop.exportDirectory";
    public static final String FIELD_QUARANTINE_DIRECTORY = "hl7Settings.fileDrop.quarantineDirectory";
    public static final String FIELD_DOCUMENT_REFERENCE_DIRECTORY = "hl7Settings.fileDrop.documentReferenceDirectory";
    public static final String FIELD_DOCUMENT_MODE = "hl7Settings.documentMode";
    public static final String FIELD_SENDING_APPLICATION = "hl7Settings.sendingApplication";
    public static final String FIELD_SENDING_FACILITY = "hl7Settings.sendingFacility";
    public static final String FIELD_RECEIVING_APPLICATION = "hl7Settings.receivingApplication";
    public static final String FIELD_RECEIVING_FACILITY = "hl7Settings.receivingFacility";
    public static final String FIELD_FALLBACK_CHARSET = "hl7Settings.fallbackCharset";
    public static final String FIELD_ACCEPTED_MESSAGE_TYPES = "hl7Settings.acceptedMessageTypes";
    /**
     * Problems about missing examination codes are reported under the ABPM codes path, even though
     * the check also accepts ECG codes.
     */
    public static final String FIELD_MODALITY_CODES = "hl7Settings.abpmServiceCodes";
    public static final String FIELD_HL7_VERSION = "hl7Settings.hl7Version";

    /**
     * Must match the whole string: three capitals, a caret, then a capital followed by two
     * capitals or digits. For example "ORM^O01" passes, while "orm^o01" and "ORM^O1" fail.
     */
    private static final Pattern MESSAGE_TYPE_PATTERN = Pattern.compile("[A-Z]{3}\\^[A-Z][A-Z0-9]{2}");

    public ValidationResult validate(Hl7Settings settings) {
        ValidationResult result = ValidationResult.builder().build();
        result = merge(result, validateTransport(settings));
        result = merge(result, validateMessageIdentity(settings));
        result = merge(result, validateDocumentMode(settings));
        result = merge(result, validateCharset(settings));
        result = merge(result, validateMessageTypes(settings));
        result = merge(result, validateVersion(settings));
        result = merge(result, validateModalityRouting(settings));
        return result;
    }

    private ValidationResult validateTransport(Hl7Settings settings) {
        // A switch expression over the enum must cover every constant, so adding a transport fails
        // compilation until it gets a case here. A null transport throws NullPointerException.
        return switch (settings.getTransport()) {
            case FILE_DROP -> validateFileDrop(settings);
        };
    }

    /**
     * Only the three directories every file drop needs are checked here. The document reference
     * directory depends on the document mode and is checked in validateDocumentReference.
     */
    private ValidationResult validateFileDrop(Hl7Settings settings) {
        Hl7FileDropSettings fileDrop = settings.getFileDrop();
        ValidationResult result =
                new PathValidator(FIELD_IMPORT_DIRECTORY, fileDrop.getImportDirectory()).validate();
        result = merge(result, new PathValidator(FIELD_EXPORT_DIRECTORY, fileDrop.getExportDirectory()).validate());
        return merge(result, new PathValidator(FIELD_QUARANTINE_DIRECTORY, fileDrop.getQuarantineDirectory()).validate());
    }

    private ValidationResult validateDocumentMode(Hl7Settings settings) {
        // An incompatible pair yields a problem rather than the exception requireCompatible would
        // throw. In that case the reference directory is not checked at all.
        if (Hl7TransportPolicy.isCompatible(settings.getTransport(), settings.getDocumentMode())) {
            return merge(ValidationResult.builder().build(), validateDocumentReference(settings));
        }
        return withProblem(
                ValidationResult.builder().build(),
                FIELD_DOCUMENT_MODE,
                I18n.$("This transport requires the embedded document mode."),
                "hl7.documentmode.transport.incompatible");
    }

    private ValidationResult validateDocumentReference(Hl7Settings settings) {
        // Embedded documents need no directory, so only REFERENCE mode validates one.
        if (settings.getDocumentMode() != Hl7DocumentMode.REFERENCE) {
            return ValidationResult.builder().build();
        }
        return new PathValidator(
                FIELD_DOCUMENT_REFERENCE_DIRECTORY,
                settings.getFileDrop().getDocumentReferenceDirectory()).validate();
    }

    private ValidationResult validateMessageIdentity(Hl7Settings settings) {
        ValidationResult result = ValidationResult.builder().build();
        result = requireText(result, FIELD_SENDING_APPLICATION,
                settings.getSendingApplication(), "hl7.sendingapplication.missing");
        result = requireText(result, FIELD_SENDING_FACILITY,
                settings.getSendingFacility(), "hl7.sendingfacility.missing");
        result = requireText(result, FIELD_RECEIVING_APPLICATION,
                settings.getReceivingApplication(), "hl7.receivingapplication.missing");
        return requireText(result, FIELD_RECEIVING_FACILITY,
                settings.getReceivingFacility(), "hl7.receivingfacility.missing");
    }

    /**
     * Null, empty and whitespace-only values all count as missing. Each missing field adds its own
     * problem with its own code, and all of them share one message.
     */
    private static ValidationResult requireText(ValidationResult result, String field, String value, String code) {
        if (StringUtils.isBlank(value)) {
            return withProblem(result, field, I18n.$("Please complete this required field."), code);
        }
        return result;
    }

    /**
     * Charset.forName throws IllegalArgumentException, or a subclass of it, for a null, illegal or
     * unsupported name, so this one catch covers all three cases.
     */
    private ValidationResult validateCharset(Hl7Settings settings) {
        try {
            Charset.forName(settings.getFallbackCharset());
            return ValidationResult.builder().build();
        } catch (IllegalArgumentException e) {
            return withProblem(
                    ValidationResult.builder().build(),
                    FIELD_FALLBACK_CHARSET,
                    I18n.$("This character set is not supported."),
                    "hl7.charset.unsupported");
        }
    }

    private ValidationResult validateMessageTypes(Hl7Settings settings) {
        // An absent or empty list returns at once, so the format check below never sees it.
        if (settings.getAcceptedMessageTypes() == null || settings.getAcceptedMessageTypes().isEmpty()) {
            return withProblem(
                    ValidationResult.builder().build(),
                    FIELD_ACCEPTED_MESSAGE_TYPES,
                    I18n.$("Please select at least one message type."),
                    "hl7.messagetypes.empty");
        }
        // Entries are trimmed first, so " ORM^O01 " passes, while a null entry becomes an empty
        // string that fails. However many entries are bad, only one problem is reported.
        boolean malformed =
                settings.getAcceptedMessageTypes().stream()
                        .anyMatch(type -> !MESSAGE_TYPE_PATTERN.matcher(StringUtils.trimToEmpty(type)).matches());
        if (malformed) {
            return withProblem(
                    ValidationResult.builder().build(),
                    FIELD_ACCEPTED_MESSAGE_TYPES,
                    I18n.$("A message type must be written as CODE^EVENT, for example ORM^O01."),
                    "hl7.messagetypes.malformed");
        }
        return ValidationResult.builder().build();
    }

    private ValidationResult validateVersion(Hl7Settings settings) {
        // A null version becomes an empty string rather than throwing, and surrounding spaces are
        // ignored before the lookup.
        if (Hl7Settings.SUPPORTED_INBOUND_VERSIONS.contains(StringUtils.trimToEmpty(settings.getHl7Version()))) {
            return ValidationResult.builder().build();
        }
        return withProblem(
                ValidationResult.builder().build(),
                FIELD_HL7_VERSION,
                I18n.$("This HL7 version is not supported."),
                "hl7.version.unsupported");
    }

    private ValidationResult validateModalityRouting(Hl7Settings settings) {
        // Orders can be routed when either the ABPM or the ECG codes are non-blank; only both
        // being blank is a problem.
        if (StringUtils.isBlank(settings.getAbpmServiceCodes())
                && StringUtils.isBlank(settings.getEcgServiceCodes())) {
            return withProblem(
                    ValidationResult.builder().build(),
                    FIELD_MODALITY_CODES,
                    I18n.$("Please configure at least one examination code so incoming orders can be routed."),
                    "hl7.modality.codes.empty");
        }
        return ValidationResult.builder().build();
    }

    private static ValidationResult withProblem(
            ValidationResult result, String propertyPath, String message, String code) {
        return result.withProblem(
                ValidationProblem.builder().propertyPath(propertyPath).message(message).code(code).build());
    }

    /**
     * Builds a fresh result holding the problems of both inputs. This lets every check start from
     * an empty result and still add up to one combined result.
     */
    private static ValidationResult merge(ValidationResult first, ValidationResult second) {
        return ValidationResult.builder()
                .problems(first.getProblems().plus(second.getProblems()))
                .build();
    }
}
