/*
 * Sends errors of the plug-in through AutomaticErrorReporting to an HTTP server on the loopback
 * interface. The server records each request body as a ticket and answers with an id and key
 * numbered by how many tickets it has recorded. Before all tests, the tracker URL system property
 * is set to point at this server, and ServiceLocator is given a class loader that swaps its bean
 * definitions for errorreporting-services.xml. After all tests, the loader, the property and the
 * server are restored or stopped. Each test inspects the last recorded ticket, which is the one
 * its own submit sent.
 */
package cern.fesa.control.errorreporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.errorreporting.AutomaticErrorReporting;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.epp.logging.aeri.core.IProblemState;
import org.eclipse.epp.logging.aeri.core.ProblemStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Errors of the plug-in reported as tickets to an issue tracker on this machine.
 */
class AutomaticErrorReportingTest {

    private static final String URL_SETTING = "fesa.issueTracker.url";

    /**
     * A CopyOnWriteArrayList, because the handler adds tickets on threads of the HTTP server while
     * the tests read them from the test thread.
     */
    private static final List<String> TICKETS = new CopyOnWriteArrayList<>();
    private static HttpServer tracker;
    private static String trackerUrl;

    @BeforeAll
    static void startTracker() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the URL is built. A
        // backlog of 0 leaves the queue length to the system default.
        tracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tracker.createContext("/rest/api/2/issue", exchange -> {
            TICKETS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // For example, the third ticket is answered with {"id":"3","key":"FESA-3"}.
            byte[] answer = ("{\"id\":\"" + TICKETS.size() + "\",\"key\":\"FESA-" + TICKETS.size() + "\"}").getBytes(StandardCharsets.UTF_8);
            // Status 201, with the body length given up front, so the response body is exactly the
            // answer bytes.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        tracker.start();
        trackerUrl = "http://localhost:" + tracker.getAddress().getPort() + "/rest/api/2/issue";
        // Set before any service is built, because the services read their settings when
        // ServiceLocator builds its context.
        System.setProperty(URL_SETTING, trackerUrl);
        // setClassLoader also closes any context already built, so the next getService reads the
        // redirected definitions. Only the name ServiceLocator.DEFINITIONS is swapped; every other
        // resource resolves through the parent loader.
        ServiceLocator.setClassLoader(new ClassLoader(AutomaticErrorReportingTest.class.getClassLoader()) {
            @Override
            public URL getResource(final String name) {
                return super.getResource(ServiceLocator.DEFINITIONS.equals(name) ? "control/errorreporting/errorreporting-services.xml" : name);
            }
        });
        // Fixes the language of the plug-in messages, because the state message is searched for
        // text.
        Messages.setLocale(Locale.ENGLISH);
    }

    @AfterAll
    static void stopTracker() {
        // Restoring the plug-in loader also drops the context that was built from the test
        // definitions.
        ServiceLocator.setClassLoader(ServiceLocator.class.getClassLoader());
        System.clearProperty(URL_SETTING);
        tracker.stop(0);
    }

    @Test
    void errorOfThePluginBecomesATicketOfItsProject() throws IOException {
        IStatus status = new Status(IStatus.ERROR, "fesa.plugin.ui", "Could not read \"Power\\Supply.design\"",
                new FesaException("Premature end of file"));
        AutomaticErrorReporting reporting = new AutomaticErrorReporting();
        // Before anything is submitted, interested is expected to report the problem as
        // UNCONFIRMED.
        assertEquals(ProblemStatus.UNCONFIRMED, reporting.interested(status, null, new NullProgressMonitor()).getStatus());

        IProblemState state = reporting.submit(status, null, new NullProgressMonitor());

        assertEquals(ProblemStatus.UNCONFIRMED, state.getStatus());
        String ticket = TICKETS.get(TICKETS.size() - 1);
        // The state message must carry the key the server returned, FESA- followed by the ticket
        // count.
        assertTrue(state.getMessage().contains("FESA-" + TICKETS.size()), state.getMessage());
        assertTrue(ticket.contains("\"project\":{\"key\":\"FESA\"}"), ticket);
        assertTrue(ticket.contains("\"components\":[{\"name\":\"fesa-plugin\"}]"), ticket);
        assertTrue(ticket.contains("\"priority\":{\"name\":\"P2\"}"), ticket);
        // In the JSON body the quote is sent as \" and the backslash as \\. The Java literal
        // doubles each backslash again.
        assertTrue(ticket.contains("\"summary\":\"Could not read \\\"Power\\\\Supply.design\\\"\""), ticket);
        // The description holds the stack trace, with its newline and tab escaped as \n\t.
        assertTrue(ticket.contains("cern.fesa.model.exception.FesaException: Premature end of file\\n\\tat "), ticket);
    }

    @Test
    void missingRightsReportOfLabUtilsGoesToTheClusterTeam() throws IOException {
        // the error that AutomaticErrorReportProduction.report logs when LabUtils cannot create a directory
        String message = "Directory /opt/fesa/PowerSupply could not be created. Missing appropriate rights.";
        IStatus status = new Status(IStatus.ERROR, "fesa.plugin.ui", message, new FesaException(message));

        new AutomaticErrorReporting().submit(status, null, new NullProgressMonitor());

        String ticket = TICKETS.get(TICKETS.size() - 1);
        // A report about missing rights to create a directory goes to project CSCOIN and component
        // acc-clus instead of FESA and fesa-plugin, and its summary is the unchanged message.
        assertTrue(ticket.contains("\"project\":{\"key\":\"CSCOIN\"}"), ticket);
        assertTrue(ticket.contains("\"components\":[{\"name\":\"acc-clus\"}]"), ticket);
        assertTrue(ticket.contains("\"summary\":\"" + message + "\""), ticket);
    }

    @Test
    void ticketRefusedByTheTrackerIsNotSubmitted() {
        AutomaticErrorReportingManager manager = new AutomaticErrorReportingManager();
        // No context is registered for /rest/api/2/unknown, so the HTTP server itself answers 404
        // and the handler never records a ticket.
        manager.setTrackerUrl(trackerUrl.replace("/issue", "/unknown"));

        ErrorReportingUtilities.ReportResult result = manager.reportNewIssue("summary", "description", "P2", "FESA", "fesa-plugin");

        assertFalse(result.isSubmitted());
        // A refused ticket is not treated as submitted, and its message carries the HTTP status.
        assertTrue(result.getMessage().contains("HTTP 404"), result.getMessage());
    }
}
