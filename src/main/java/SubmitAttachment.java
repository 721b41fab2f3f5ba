/*
 * Sends a caller-supplied SOAP envelope with any number of file attachments to a web service and
 * writes the complete reply as text. main reads the arguments, sets the static flags choosing the
 * test or production endpoint and calls connect. connect reads the content file, splits it on "|"
 * into the envelope and attachment paths, builds and posts the message, and puts the serialized
 * reply or an error message into strReturns[0]. main writes that to the output file and then
 * writes "done" to a companion file. Request and reply copies are saved in the temp directory with
 * the application type in their names.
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
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class SubmitAttachment {

    /**
     * Controls whether connect saves request and reply copies; main only ever sets it to true.
     */
    static boolean bSaveLog = true;
    /**
     * Set in main before connect reads it to choose the endpoint.
     */
    static boolean bTestWSDL = false;

    /**
     * Lines are joined without separators, so an envelope or path list spread over several lines
     * is read as one line; a missing file is only printed and yields "".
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
     * Opening errors propagate to the caller, write errors are printed and return false, and the
     * platform default charset is used.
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

    public static void main(String[] args) {

        String strContentFile = "";
        String strOutput = "";

        // Fewer than three arguments exits with status 1; the arguments are the content file, the
        // output file, the application type and an optional "debug".
        if(args.length < 3)
        	System.exit(1);

        // Any fourth argument other than "debug" keeps the production endpoint.
        if(3 == args.length)
        	bTestWSDL = false;
        else if(4 == args.length && args[3].equals("debug"))
        {
        	bSaveLog = true;
        	bTestWSDL = true;
        }

        strContentFile = args[0];
        strOutput = args[1];
        String strAppType = args[2];
        
        String[] strReturns = new String[1];

        // The result is ignored; the output file receives either the reply text or the error
        // message.
        connect(strAppType, strContentFile, strReturns);

        try
        {
        	WriteTextFile(strOutput, strReturns[0]);
        	// "done" is written only after the output file; a write that throws prints its message
        	// and exits with status 3.
        	WriteTextFile(strOutput + "-1", "done");
        }
        catch (Exception e)
        {
        	System.out.println(e.getMessage());
        	System.exit(3);
        }

        System.exit(0);
    }

    public static boolean connect(String strAppType, String filePath, String[] strReturns) {
    	
    	String strWebService = "";
    	if(bTestWSDL)
    		strWebService = System.getProperty("t2ws.test.url", "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl");    		
    	else
    		strWebService = System.getProperty("t2ws.url", "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl");
    	
        // The file holds the SOAP envelope followed by "|"-separated attachment paths
        String strContents = ReadTextFile(filePath);
        
        // The pipe is escaped because split takes a regular expression. "<env/>|a.pdf|b.pdf" gives
        // three entries, the envelope and two paths; trailing empty entries from a final "|" are
        // dropped, and an envelope containing "|" would be cut at that point.
        String[] strarrTransfer = strContents.split("\\|");
        
        // When the file could not be read the envelope is "", which fails once parsed inside the
        // try and is reported as a submitting error.
        String xmlString = strarrTransfer[0];
        
        String strTempDir = System.getProperty("java.io.tmpdir");
        
        try {
        	
            MessageFactory mf = MessageFactory.newInstance();

            SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(xmlString.getBytes()));

            SOAPPart sp = smsg.getSOAPPart();

            SOAPEnvelope se = sp.getEnvelope();

            se.getBody();

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            
            docBuilderFactory.setNamespaceAware(true);

            docBuilderFactory.newDocumentBuilder();
            
            // Index 0 is the envelope, so paths start at 1; a file with no "|" adds no attachment.
            for(int i = 1 ; i < strarrTransfer.length ; i++)
            {
                File file = new File(strarrTransfer[i]);
            	DataHandler dh = new DataHandler(new FileDataSource(file));

                AttachmentPart attachment = smsg.createAttachmentPart(dh);
                
                smsg.addAttachmentPart(attachment);
            }

            // Called after every attachment is added so the MIME headers describe the final
            // message.
            smsg.saveChanges();
            
            MimeHeaders mimeHeaders=smsg.getMimeHeaders();

            mimeHeaders.setHeader("SOAPAction", strWebService);
        	
            // Appends the file separator unless present, so "/tmp" becomes "/tmp/" and "C:\Temp"
            // "C:\Temp\" before the log names are added.
            if(!strTempDir.isEmpty())
            {
            	if(strTempDir.charAt(strTempDir.length()-1) != File.separatorChar)
            		strTempDir = strTempDir + File.separatorChar;
            }
            
        	if(bSaveLog)
        	{
        		try{
        		
        			ByteArrayOutputStream out = new ByteArrayOutputStream();
        			smsg.writeTo(out);
        			String strMsg = new String(out.toByteArray());

        			// The application type in the name keeps logs of different types apart, for
        			// example "t2request-A.xml" and "t2request-B.xml".
        			WriteTextFile(strTempDir + "t2request-" + strAppType + ".xml", strMsg);
        		
        		}catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        	
        	// Set before the connection is created so the secure connection does not send the
        	// server name extension.
        	System.setProperty("jsse.enableSNIExtension", "false");
            SOAPConnectionFactory scf=SOAPConnectionFactory.newInstance();

            SOAPConnection conn = scf.createConnection();

            // Blocks until the reply arrives; failures throw into the catch at the end. The
            // connection is closed either way.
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
        		
        			WriteTextFile(strTempDir + "t2response-" + strAppType + ".xml", strMsg);
        		
        		}catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}

            // Return the whole reply as text
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole reply is serialized without inspecting any element, so a reply reporting
            // an error still returns true.
            response.writeTo(out);
            strReturns[0] = new String(out.toByteArray());
            
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	
            // The exception message becomes the result and connect returns false.
            strReturns[0] = "Submitting Error: "+e.getMessage();
        }

        return false;
    }
}
