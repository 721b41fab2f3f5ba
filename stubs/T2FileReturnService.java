/*
 * Local stand-in for the filing web service that Submit and SubmitAttachment post to, which can't
 * be reached from here; it is not the real service. A SOAP 1.1 service over plain HTTP on loopback:
 * it reads the username token and the attachments of each request and answers with a confirmation
 * number computed from the attachment bytes and the time of receipt, or with an error saying what
 * was missing. The password is not checked: sign-in is not rebuilt.
 *
 * Start (after mvn package): java -cp "target/lib/*" stubs/T2FileReturnService.java [PORT]
 * It prints the URL it serves; port 0 takes a free one.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class T2FileReturnService {

    static final String TGIF = "http://www.cra-arc.gc.ca/xmlns/tgif";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public static void main(String[] args) throws Exception {
        int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", nPort), 0);
        server.createContext("/", T2FileReturnService::handle);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange exchange) {
        try {
            Date dtReceived = new Date();
            MimeHeaders headers = new MimeHeaders();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                for (String strValue : header.getValue())
                    headers.addHeader(header.getKey(), strValue);
            SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());

            SOAPMessage reply = answer(request, dtReceived);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            reply.writeTo(out);
            exchange.getResponseHeaders().set("Content-Type", reply.getMimeHeaders().getHeader("Content-Type")[0]);
            exchange.sendResponseHeaders(200, out.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception e2) {
                // the reply was already under way
            }
        } finally {
            exchange.close();
        }
    }

    static SOAPMessage answer(SOAPMessage request, Date dtReceived) throws Exception {
        String strUser = "";
        SOAPHeader header = request.getSOAPPart().getEnvelope().getHeader();
        if (header != null) {
            NodeList users = header.getElementsByTagNameNS(WSSE, "Username");
            if (users.getLength() > 0)
                strUser = users.item(0).getTextContent().trim();
        }

        String strCode = null;
        String strText = null;
        int nAttachments = 0;
        CRC32 crc = new CRC32();
        Iterator<?> it = request.getAttachments();
        while (strCode == null && it.hasNext()) {
            byte[] bytes = ((AttachmentPart) it.next()).getRawContent().readAllBytes();
            nAttachments++;
            if (bytes.length == 0) {
                strCode = "E003";
                strText = "Attachment " + nAttachments + " is empty.";
            }
            crc.update(bytes);
        }
        if (strUser.isEmpty()) {
            strCode = "E001";
            strText = "The username is missing or empty.";
        } else if (nAttachments == 0) {
            strCode = "E002";
            strText = "No attachment was received.";
        }

        SOAPMessage reply = MessageFactory.newInstance().createMessage();
        SOAPElement result = reply.getSOAPBody().addChildElement("fileReturnResponse", "tgif", TGIF);
        if (strCode != null) {
            result.addChildElement("ErrorCode", "tgif").addTextNode(strCode);
            result.addChildElement("EnglishMessageText", "tgif").addTextNode(strText);
        } else {
            result.addChildElement("ConfirmationNumber", "tgif").addTextNode(String.format("%010d", crc.getValue()));
            result.addChildElement("TimestampDateTime", "tgif")
                .addTextNode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dtReceived));
        }
        reply.saveChanges();
        return reply;
    }
}
