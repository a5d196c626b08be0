/*
 * Prints the HTML report to PDF with headless Chromium, so the report's scripts (the Plotly charts)
 * run before printing. The HTML and the assets it links root-absolute are served to Chromium by a
 * short-lived HTTP server bound to the loopback address only; the HTML sits under a random path.
 * The PDF title comes from the page title, page numbers from the template's @page rules.
 */
package de.fenbetia.desktopclient.core.report.renderer;

import de.fenbetia.desktopclient.core.report.Report;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.report.exception.ReportRenderingException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.avaje.inject.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

@Component
public class PdfReportRenderer implements ReportRenderer {

    /**
     * Debian's Chromium unless the system property names another executable.
     */
    private static final String CHROMIUM = System.getProperty("flow.report.chromium", "/usr/bin/chromium");
    /**
     * Classpath root of the templates' assets, the same root the report viewer serves.
     */
    private static final String CONTENT_ROOT = "/de/fenbetia/desktopclient/core/report/jte";
    private static final long TIMEOUT_SECONDS = 120;

    private final HtmlReportRenderer htmlRenderer;

    public PdfReportRenderer(HtmlReportRenderer htmlRenderer) {
        this.htmlRenderer = htmlRenderer;
    }

    @Override
    public ReportService.ReportFormat getFormat() {
        return ReportService.ReportFormat.PDF;
    }

    @Override
    public <T> byte[] render(Report<T> report, ReportContext<T> context) throws ReportRenderingException {
        byte[] html = htmlRenderer.render(report, context);
        String page = "/" + UUID.randomUUID() + ".html";
        HttpServer server = null;
        Path dir = null;
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            server.createContext("/", exchange -> serve(exchange, page, html));
            server.start();
            URI url = new URI("http", null, loopback.getHostAddress(), server.getAddress().getPort(), page, null, null);

            dir = Files.createTempDirectory("flow-report");
            Path pdf = dir.resolve("report.pdf");
            Path log = dir.resolve("chromium.log");
            List<String> command = new ArrayList<>(List.of(CHROMIUM, "--headless", "--disable-gpu",
                    "--disable-background-networking", "--disable-component-update", "--no-first-run",
                    "--user-data-dir=" + dir.resolve("profile"), "--no-pdf-header-footer",
                    // virtual time lets the chart scripts finish before the page is printed
                    "--virtual-time-budget=10000", "--print-to-pdf=" + pdf, url.toString()));
            if ("root".equals(System.getProperty("user.name"))) {
                // Chromium refuses to start as root with its sandbox
                command.add(1, "--no-sandbox");
            }
            Process chromium = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            if (!chromium.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                chromium.destroyForcibly();
                throw new IOException("Chromium did not finish printing within " + TIMEOUT_SECONDS + " s");
            }
            if (chromium.exitValue() != 0 || !Files.isRegularFile(pdf) || Files.size(pdf) == 0) {
                throw new IOException("Chromium failed to print the report (exit " + chromium.exitValue() + "): " + Files.readString(log));
            }
            return Files.readAllBytes(pdf);
        } catch (IOException | URISyntaxException e) {
            throw new ReportRenderingException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ReportRenderingException(e);
        } finally {
            if (server != null) {
                server.stop(0);
            }
            if (dir != null) {
                FileUtils.deleteQuietly(dir.toFile());
            }
        }
    }

    /**
     * The report under its page path, any other path from the assets on the classpath; paths
     * with ".." are refused so nothing outside the asset root is served.
     */
    private static void serve(HttpExchange exchange, String page, byte[] html) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = "text/html; charset=UTF-8";
            if (path.equals(page)) {
                body = html;
            } else if (!path.contains("..")) {
                try (InputStream in = PdfReportRenderer.class.getResourceAsStream(CONTENT_ROOT + path)) {
                    body = in == null ? null : in.readAllBytes();
                }
                type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "application/octet-stream");
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
