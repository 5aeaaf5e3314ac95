package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.Utilities.Sleep;
import COM.cymelia.dae.extensions.XML.XmlDocument;
import COM.cymelia.dae.extensions.XML.XmlDocumentFactory;
import COM.cymelia.dae.repository.RepositoryAccessException;
import COM.cymelia.dae.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.InputSource;

/**
* A base class for sending DocuShare XML methods
* Subclasses must implement:
*    - getOperationName()
*    - getInputXml()
*    - getMethodHeaders() if needed
*/
public abstract class DocuShareXmlMethod {
    private static final String msgBundle = "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

    protected static boolean debug = false;
    public static final void setDebug(boolean t) {
        debug = t;
    }
    public static final boolean getDebug() {
        return debug;
    }
    static {
        Debug.addDebuggableClass(DocuShareXmlMethod.class);
    }

    private static boolean traceTime = Boolean.getBoolean("COM.cymelia.dae.TraceTime");

    private DocuShareCommand docuShareCommand;
    private DocuShareAuthentication authentication;
    private String operation;
    private Locale locale;

    private String docuShareVersion = null;
    private String docuShareHandle = null;
    private XmlDocument xmlDocument = null;

    protected boolean expectXmlResponse = true;
    protected int maxAttempts = 2;

    DocuShareXmlMethod (DocuShareCommand docuShareCommand, String operation, Locale locale) {
        this.docuShareCommand = docuShareCommand;
        this.operation = operation;
        this.locale = locale;
    }
    protected void init (DocuShareAuthentication authentication) throws
        RepositoryException {
        Date start = null;
        if (debug || traceTime) {
            start = new Date();
        }
        this.authentication = authentication;
        int attempt = 1;
        while (attempt <= maxAttempts) {
            if (debug) {
                Log.logDebugMessage("attempt = " + attempt);
            }
            if (getXml(attempt, (attempt == maxAttempts))) {
                break;
            }
            authentication.clearURLConnectionAndAuthenticationSchemeCache();
            Sleep.sleep(2);
            ++attempt;
        }
        if (attempt > 1) {
            Log.logProgress("DocuShare retry loop required " + attempt + " ATTEMPTS." + " " + this);
        }
        if (debug || traceTime) {
            Log.logTraceTime(start, "DocuShare sent command and got response:" + this);
        }
    }
    DocuShareCommand getDocuShareCommand() {
        return docuShareCommand;
    }
    String getCommandUrl() {
        return docuShareCommand.getCommandUrl(operation);
    }
    String getMemberUrl() {
        return docuShareCommand.getMemberUrl();
    }
    Locale getLocale() {
        return locale;
    }
    String getDocuShareVersion() {
        return docuShareVersion;
    }
    String getDocuShareHandle() {
        return docuShareHandle;
    }
    XmlDocument getXmlDocument() {
        return xmlDocument;
    }
    public abstract String getOperationName();
    public abstract String getInputXml();
    public Iterator getMethodHeaders () {
        return new HashMap().entrySet().iterator();
    }
    protected RepositoryException operationException (DocuShareResponse response, String logMessage) {
        return operationException (response, logMessage, null);
    }
    protected RepositoryException operationException (DocuShareResponse response, String logMessage, Exception wrappedException) {
        String I18Nmsg = I18N.formatMessage(I18N.getMessage("Exception_Operation", msgBundle, getLocale()), getLocale(), getOperationName());
        if (response != null) {
            I18Nmsg = response.appendDocuShareMessage(I18Nmsg);
        }
        return (wrappedException == null) ? new RepositoryAccessException(I18Nmsg, logMessage) : new RepositoryAccessException(I18Nmsg, logMessage, wrappedException);
    }
    public String toString () {
        return "#<" +
               this.getClass().getName() +
               " commandUrl=" +
               getCommandUrl() +
               ">#";
    }
    private boolean getXml (int attempt, boolean logFailure) throws RepositoryException {
        DataOutputStream os = null;
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            if (debug) {
                Log.logDebugMessage("XML Request: " + this);
            }
            // Get the command url and setup the post parameter.
            String commandUrl = getCommandUrl();
            // Perform a POST
            urlConnection = authentication.getHttpURLConnection(commandUrl, "POST");
            String xmlReq = getInputXml();
            String contentLen = Integer.toString(xmlReq.length());
            urlConnection.setRequestProperty("Content-Length", contentLen);
            Iterator it = getMethodHeaders();
            while (it.hasNext()) {
               Map.Entry entry = (Map.Entry)it.next();
               urlConnection.setRequestProperty((String)entry.getKey(),(String)entry.getValue());
            }
            os = new DataOutputStream(urlConnection.getOutputStream());
            os.writeBytes(xmlReq);
            os.flush();
            DocuShareResponse response = new DocuShareResponse(urlConnection, authentication);
            if (response.isFailure()) {
                if (logFailure) {
                    throw operationException(response, "Failed on ATTEMPT #" + attempt + " " + response + " " + this);
                } else {
                    return (false);
                }
            }
            docuShareVersion = urlConnection.getHeaderField("DocuShare-Version");
            docuShareHandle = urlConnection.getHeaderField("DocuShare-handle");
            if (debug) {
                Log.logDebugMessage(
                    operation + " " + response +
                        " / DocuShare-Version=" + docuShareVersion +
                        " / DocuShare-Handle=" + docuShareHandle +
                        " " + this);
            }
            if (expectXmlResponse) {
                is = urlConnection.getInputStream();
                // Get the responses
                // Need to assign correct encoding for the DocuShare XML document.
                InputSource cis = new InputSource( debug ? getDebugXmlInputStream(is) : is );
                cis.setEncoding("windows-1252");
                xmlDocument = XmlDocumentFactory.makeXmlDocument(cis );
            }
        } catch (RepositoryException rex) {
            if (logFailure) {
                throw rex;
            } else {
                return (false);
            }
        } catch (Exception wrappedException) {
            if (logFailure) {
                throw operationException(null, "Failed on ATTEMPT #" + attempt + " " + this, wrappedException);
            } else {
                return (false);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return (true);
    }
    // For debugging purposes: To print out the XML response message to log file.
    private InputStream getDebugXmlInputStream (InputStream is) throws IOException {
        Log.logDebugMessage("Entering getDebugXmlInputStream");
        StringBuffer xmlString = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = null;
        do {
            line = in.readLine();
            if (line != null) {
                xmlString.append(line);
                xmlString.append('\n');
            }
        } while (line != null);
        in.close();
        Log.logDebugMessage("DocuShareXmlMethod Response=" + xmlString);
        return (new ByteArrayInputStream(xmlString.toString().getBytes()));
    }
}
