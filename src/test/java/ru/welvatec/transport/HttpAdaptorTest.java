/*
 * Tests `HttpAdaptor` against a loopback JDK `HttpServer`. Each context on that server stands for
 * one kind of answer: XML, plain text, gzip in another code page, HTML, malformed XML, or an echo
 * of the request. The server is started once and its random port is stored in `base`. The result
 * type follows the first argument: a `Doc` instance yields a parsed `Doc`, and a `String` yields
 * the body text. Every failure, whether an HTTP status, a content type, parsing or I/O, is
 * expected to surface as `HttpExchangeException`.
 */
package ru.welvatec.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.welvatec.exceptions.HttpExchangeException;
import ru.welvatec.utils.XmlUtils;
import ru.welvatec.xml.Doc;

class HttpAdaptorTest {

    private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><name>Иван</name></doc>";
    private static HttpServer server;
    private static String base;
    /**
     * The adaptor is created through an anonymous subclass, with no members overridden.
     */
    private final HttpAdaptor adaptor = new HttpAdaptor() {
    };

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port. A backlog of 0 leaves the queue size to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xml", ex -> reply(ex, 200, "application/xml; charset=UTF-8", DOC));
        server.createContext("/text", ex -> reply(ex, 200, "text/plain", "привет"));
        // The body is gzipped and encoded in windows-1251, and the header names that charset. The
        // client must both decompress and decode by the header to get the same text.
        server.createContext("/gzip", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 makes `HttpServer` send the body chunked, since its size is not known
            // in advance.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = new GZIPOutputStream(ex.getResponseBody())) {
                os.write("привет".getBytes(Charset.forName("windows-1251")));
            }
        });
        // An HTML reply is expected to be rejected, with its body included in the exception
        // message.
        server.createContext("/html", ex -> reply(ex, 200, "text/html", "<p>нет</p>"));
        // The body is an unclosed tag, so unmarshalling into `Doc` fails.
        server.createContext("/bad", ex -> reply(ex, 200, "application/xml", "<doc>"));
        // Sends back the request body with the request's own `Content-Type`. A post therefore
        // reads back what it sent.
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestHeaders().getFirst("Content-Type"),
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The length is the UTF-8 byte count rather than the character count. Each Cyrillic letter
     * takes two bytes.
     */
    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    void getReadsXmlOrText() throws Exception {
        // Passing a `Doc` makes the response parse as XML into `Doc`. Passing an empty `String`
        // returns the body as text.
        assertEquals("Иван", adaptor.doHttpGet(new Doc(), base + "/xml").name);
        assertEquals("привет", adaptor.doHttpGet("", base + "/text"));
        assertEquals("привет", adaptor.doHttpGet("", base + "/gzip"));
    }

    @Test
    void postSendsBodyAndReadsXml() throws Exception {
        Doc res = adaptor.doHttpPost(new Doc(), base + "/echo", ContentType.APPLICATION_XML,
                XmlUtils.obj2Xml(new Doc("Пётр", null)));
        assertEquals("Пётр", res.name);
    }

    @Test
    void errorsEndInHttpExchangeException() throws Exception {
        // `HttpServer` answers 404 for a path with no context. Both the status and the message
        // must carry the code.
        HttpExchangeException notFound = assertThrows(HttpExchangeException.class,
                () -> adaptor.doHttpGet(new Doc(), base + "/missing"));
        assertEquals(404, notFound.getStatus().getStatusCode());
        assertTrue(notFound.getMessage().contains("404"), notFound.getMessage());

        HttpExchangeException html = assertThrows(HttpExchangeException.class,
                () -> adaptor.doHttpGet("", base + "/html"));
        assertTrue(html.getMessage().contains("<p>нет</p>"), html.getMessage());

        // The empty text body is echoed nowhere. The reply `<doc>` cannot be unmarshalled, so the
        // cause is the `JAXBException`.
        HttpExchangeException bad = assertThrows(HttpExchangeException.class,
                () -> adaptor.doHttpPost(new Doc(), base + "/bad", ContentType.TEXT_PLAIN,
                        new ByteArrayInputStream(new byte[0])));
        assertInstanceOf(JAXBException.class, bad.getCause());

        int closedPort;
        // A socket is bound to a free port and then closed. Nothing listens there afterwards, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpExchangeException refused = assertThrows(HttpExchangeException.class,
                () -> adaptor.doHttpGet(new Doc(), "http://127.0.0.1:" + closedPort + "/xml"));
        // A refused connection is wrapped with the `IOException` as its cause.
        assertInstanceOf(IOException.class, refused.getCause());
    }
}
