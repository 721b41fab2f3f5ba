/*
 * Sends one file as a SOAP attachment to a web service and writes a plain-text summary of the
 * reply. main reads the command-line arguments and sets the static flags that choose the test or
 * production endpoint. It then calls connect, which builds a fixed envelope carrying a username
 * token, attaches the file, posts the message and fills strReturns[0] with the confirmation
 * number, timestamp and first error found. main writes that text to the output file and, only
 * after that succeeds, writes "done" to a companion file. Copies of the request and reply go to
 * the temp directory while bSaveLog is set.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Submit {

    /**
     * Read by connect to decide whether the request and reply are saved as XML files; main only
     * ever sets it to true.
     */
    static boolean bSaveLog = true;
    /**
     * Chooses the test endpoint over the production one in connect, so it must be set before
     * connect is called.
     */
    static boolean bTestWSDL = false;

    /**
     * Reads the whole file but appends lines without their line breaks, so "a\nb" comes back as
     * "ab"; a missing or unreadable file is only printed and yields whatever was read so far,
     * possibly "".
     */
    public static String ReadTextFile(String strFilePath){
    	
    	File file = new File(strFilePath);
    	
        StringBuffer contents = new StringBuffer();
          
        BufferedReader reader = null;

        try 
        {
        	reader = new BufferedReader(new FileReader(file));
        	String text = null;
        	
        	//reading line
        	while((text = reader.readLine()) != null)
        	{
        		contents.append(text);
        	}
        }
        catch(FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if(reader != null)
        		{
        			reader.close();
        		}
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        return contents.toString();
        
    }

    /**
     * An exception while opening the stream, such as a missing directory, propagates to the
     * caller; a failure during write is printed and returns false, and the stream is closed in
     * either case. Text is encoded in the platform default charset.
     */
    public static boolean WriteTextFile(String strFilePath, String strText) throws IOException{
        Writer out = new OutputStreamWriter(new FileOutputStream(strFilePath));
        try
        {
        	out.write(strText);
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        	return false;
        }
        finally
        {
        	out.close();
        }
        return true;
    }

    // Escapes characters that are special in XML text content
    static String escapeXml(String strText){
        // "&" is replaced first so the ampersands added by the later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;". Quotes are left alone, which is enough for
        // element text.
        return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Arguments:
    //  args[0]    username, or "WAC"
    //  args[1]    password, or the username when args[0] is "WAC"
    //  args[2]    file to attach
    //  args[3]    output text file
    //  args[4]    optional "debug" to use the test service

    public static void main(String[] args) {

        String strContentFile = "";
        String strOutput = "";

        // Fewer than four arguments ends the process with status 1 before anything is written.
        if(args.length < 4)
        	System.exit(1);

        // A fifth argument other than "debug" leaves both flags at their initial values, so the
        // production endpoint is used.
        if(4 == args.length)
        	bTestWSDL = false;
        else if(5 == args.length && args[4].equals("debug"))
        {
        	bSaveLog = true;
        	bTestWSDL = true;
        }

        //different meaning if it is WAC protocol
        String uid = args[0];
        String pwd = "";
        // With "WAC" the second argument becomes the username and an empty password is sent.
        if(uid.equalsIgnoreCase("WAC"))
        {
        	uid = args[1];
        	pwd = "";
        }
        else
        {
        	pwd = args[1];
        }

        strContentFile = args[2];
        strOutput = args[3];
        // A one-element array lets connect hand back its text, which is either the parsed summary
        // or a "Submitting Error:" message.
        String[] strReturns = new String[1];

        // The boolean result is ignored; failures reach the output only through the text in
        // strReturns[0].
        connect(uid, pwd, "2012", strContentFile, strReturns);

        try
        {
        	// The "-1" file is written only after the result file succeeds; if either write
        	// throws, the message is printed and the process exits with status 3.
        	WriteTextFile(strOutput, strReturns[0]);
        	WriteTextFile(strOutput + "-1", "done");
        }
        catch (Exception e)
        {
        	System.out.println(e.getMessage());
        	System.exit(3);
        }

        System.exit(0);
    }

    /**
     * Returns true once any reply is received, whatever it contains, and false only when building,
     * sending or reading the message throws.
     */
    public static boolean connect(String uid, String pwd, String type, String filePath, String[] strReturns) {
    	
    	String strWebService = "";
    	// The chosen URL serves both as the call target and as the SOAPAction header value.
    	if(bTestWSDL)
    		strWebService = System.getProperty("t2ws.test.url", "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl");    		
    	else
    		strWebService = System.getProperty("t2ws.url", "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl");
    	    	
        // The username and password are upper-cased and then escaped before going into the header;
        // the body holds only an empty fileReturn element, since the file travels as an
        // attachment.
        String xmlString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
                + " <soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n"
                + " <soap-env:Header>\r\n"
                + " <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\r\n"
                + " <wsse:UsernameToken>\r\n"
                + " <wsse:Username>" + escapeXml(uid.toUpperCase()) + "</wsse:Username>\r\n"
                + " <wsse:Password>" + escapeXml(pwd.toUpperCase()) + "</wsse:Password>\r\n"
                + " </wsse:UsernameToken>\r\n"
                + " </wsse:Security>\r\n"
                + " </soap-env:Header>\r\n"
                + " <soap-env:Body>\r\n"
                + "   <tgif:fileReturn xmlns:tgif=\"http://www.cra-arc.gc.ca/xmlns/tgif\" />\r\n"
                + " </soap-env:Body>\r\n"
                + " </soap-env:Envelope>";
        
        String strTempDir = System.getProperty("java.io.tmpdir");
        
        try {
        	
            MessageFactory mf = MessageFactory.newInstance();

            SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(xmlString.getBytes()));

            SOAPPart sp = smsg.getSOAPPart();

            // Getting the envelope makes the SOAP part be parsed, so malformed envelope text fails
            // here and is reported through the catch at the end.
            SOAPEnvelope se = sp.getEnvelope();

            se.getBody();

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            
            docBuilderFactory.setNamespaceAware(true);

            docBuilderFactory.newDocumentBuilder();
            
            File file = new File(filePath);
        	// The attachment's content type comes from the FileDataSource, which derives it from
        	// the file name.
        	DataHandler dh = new DataHandler(new FileDataSource(file));

            AttachmentPart attachment = smsg.createAttachmentPart(dh);

            smsg.addAttachmentPart(attachment);
            
            // saveChanges must follow adding the attachment so the message's MIME headers describe
            // the multipart structure before they are read and sent.
            smsg.saveChanges();
            
            MimeHeaders mimeHeaders=smsg.getMimeHeaders();

            mimeHeaders.setHeader("SOAPAction", strWebService);
        	
            // Makes the directory end with the file separator before file names are appended, so
            // "/tmp" becomes "/tmp/" and "C:\Temp" "C:\Temp\"; a value already ending in it is kept.
            if(!strTempDir.isEmpty())
            {
            	if(strTempDir.charAt(strTempDir.length()-1) != File.separatorChar)
            		strTempDir = strTempDir + File.separatorChar;
            }
            
        	// The log write has its own try so that failing to save the copy only prints a trace
        	// and does not stop the submission.
        	if(bSaveLog)
        	{
        		try{
        		
        			ByteArrayOutputStream out = new ByteArrayOutputStream();
        			smsg.writeTo(out);
        			String strMsg = new String(out.toByteArray());

        			WriteTextFile(strTempDir + "t2request.xml", strMsg);
        		
        		}catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        	
        	// Set before the connection is created so the secure connection opened by the call
        	// does not send the server name extension.
        	System.setProperty("jsse.enableSNIExtension", "false");
            SOAPConnectionFactory scf=SOAPConnectionFactory.newInstance();

            SOAPConnection conn = scf.createConnection();

            // Blocks until the service replies; a transport or SOAP-level failure throws into the
            // catch at the end. The connection is closed either way.
            SOAPMessage response;
            try
            {
            	response = conn.call(smsg, strWebService);
            }
            finally
            {
            	conn.close();
            }
            
        	if(bSaveLog)
        	{
        		try{
        		
        			ByteArrayOutputStream out = new ByteArrayOutputStream();
        			response.writeTo(out);
        			String strMsg = new String(out.toByteArray());
        		
        			WriteTextFile(strTempDir + "t2response.xml", strMsg);
        		
        		}catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}

            // Extract the content of the reply
            SOAPBody body = response.getSOAPPart().getEnvelope().getBody();

            // getElementsByTagName matches the qualified name as written, so these lookups find
            // only elements that use the "tgif" prefix.
            NodeList lsTimestamp = body.getElementsByTagName("tgif:TimestampDateTime");
            // Reset first so the appended summary does not begin with the array's initial null.
            strReturns[0] = "";

            //if there is any error, just output the first error

            NodeList lsConfirmation = body.getElementsByTagName("tgif:ConfirmationNumber");
            if (lsConfirmation.getLength()>0) {
              Element el = (Element)lsConfirmation.item(0);
              // An element with no text child makes getFirstChild return null; the resulting
              // exception is caught below and replaces the whole result with a "Submitting Error:"
              // message.
              strReturns[0] += "Confirmation Number: "+el.getFirstChild().getNodeValue();
              strReturns[0] += "\r\n";
            }
            if (lsTimestamp.getLength()>0) {
              Element el = (Element)lsTimestamp.item(0);
              // The 'T' between the date and time parts of the timestamp is replaced with a space.
              strReturns[0] += "Date: "+el.getFirstChild().getNodeValue().replace('T',' ');
              strReturns[0] += "\r\n";
            }
            // Unprefixed names are tried first, and the "tgif"-prefixed names only when none are
            // found, for each list independently.
            NodeList lsErrorCode = body.getElementsByTagName("ErrorCode");
            NodeList lsMessage = body.getElementsByTagName("EnglishMessageText");
            int nErrorCodes = lsErrorCode.getLength();
            int nMessages = lsMessage.getLength();
            if (0==nErrorCodes) {
              lsErrorCode = body.getElementsByTagName("tgif:ErrorCode");
              nErrorCodes = lsErrorCode.getLength();
            }
            if (0==nMessages) {
              lsMessage = body.getElementsByTagName("tgif:EnglishMessageText");
              nMessages = lsMessage.getLength();
            }
            // Only the first ErrorCode and first EnglishMessageText elements are used; their child
            // nodes are paired by index, so with three code nodes and two message nodes the third
            // code is printed without a message.
            if (nErrorCodes>0 && nMessages>0) {
              Element el = (Element)lsErrorCode.item(0);
              NodeList list = el.getChildNodes();
              Element el2 = (Element)lsMessage.item(0);
              NodeList list2 = el2.getChildNodes();
              for (int i=0;i<list.getLength();i++) {
                Node item = list.item(i);
                strReturns[0] += "Error Code: "+item.getNodeValue();
                strReturns[0] += "\r\n";
                if (i < list2.getLength()) {
                  Node item2 = list2.item(i);
                  strReturns[0] += "Error Message: "+item2.getNodeValue();
                  strReturns[0] += "\r\n";
                }
              }
              // Both paths return true, so a reply carrying an error still counts as success and
              // only the text tells them apart.
              return true;
            }

            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	
            // The exception message replaces any partial summary built before the failure.
            strReturns[0] = "Submitting Error: "+e.getMessage();
        }

        return false;
    }
}
