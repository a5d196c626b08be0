/*
 * Scrubs device serial numbers from Sentry breadcrumbs before they are recorded, as
 * SentryDeviceContextDecorator does for events: the message and every text value of the data are
 * redacted in place, and the breadcrumb is always kept.
 */
package de.fenbetia.desktopclient.core.sentry;

import de.fenbetia.desktopclient.core.util.DeviceSerialRedactor;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.SentryOptions;

public class SentryBreadcrumbSanitizer implements SentryOptions.BeforeBreadcrumbCallback {

    @Override
    public Breadcrumb execute(Breadcrumb breadcrumb, Hint hint) {
        breadcrumb.setMessage(DeviceSerialRedactor.redact(breadcrumb.getMessage()));
        breadcrumb.getData().replaceAll((key, value) -> value instanceof String text ? DeviceSerialRedactor.redact(text) : value);
        return breadcrumb;
    }
}
