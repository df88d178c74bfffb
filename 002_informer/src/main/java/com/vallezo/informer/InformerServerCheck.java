/*
 * Command-line tool that reads connection and login options from the arguments and a properties
 * file, builds two SOAP endpoint URLs, then runs a chain of calls against the server: read the
 * version from the info service, optionally log in, list the notification definitions for the
 * returned session, and log out. All state lives in instance fields: host, credentials, URLs and
 * session id. parseArgs must return true before executeChecks runs. Every request goes through
 * callWebService, which wraps the payload in a SOAP envelope, posts it, retries on 401 with added
 * credentials, and parses a 200 body into a DOM that the checks query with XPath.
 */
package com.vallezo.informer;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.defaultsources.PropertyDefaultSource;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InformerServerCheck {
	public static final String SOAPACTION_PROCESS_DOCUMENT = "\"urn:processDocument\"";
	/**
	 * Includes the literal double quotes, and is sent as the SOAPAction header on every request.
	 */
	public static final String SOAPACTION_ACTION = "\"urn:action\"";
	public static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAPENV_PREFIX = "soapenv";
	public static final String SOAPENV_ENVELOPE = "Envelope";
	public static final String SOAPENV_BODY = "Body";
	/**
	 * Set by parseArgs from the parsed options; meapath keeps its trailing slash so that relative
	 * service paths resolve beneath it.
	 */
	String host;
	String meapath;
	int port = -1;
	boolean isSSL = false;
	
	/**
	 * When set, every request carries a MAXAUTH header built from maxauthUser and maxauthPass,
	 * with or without the 401 retry path.
	 */
	boolean useMaxauth = false;
	String maxauthUser;
	String maxauthPass;
	
	/**
	 * Both URLs stay null until parseArgs succeeds; the login, profile and logout calls use
	 * notifyUrl, and the version call uses notifyInfoUrl.
	 */
	URL notifyUrl;
	URL notifyInfoUrl;
	
	String username = null;
	String password = null;
	String profile = null;
	/**
	 * Set only by a successful checkLogin, read by checkProfileNames and logoff, and cleared by
	 * logoff and at the start of executeChecks.
	 */
	String sessionId = null;
	
	boolean verbose = false;
	
	/**
	 * The checks run only when parseArgs returns true; any exception from either step is printed
	 * and the process simply ends.
	 */
	public static void main(String[] args) {
		try {
			InformerServerCheck check = new InformerServerCheck();		
			if(check.parseArgs(args)) {
				check.executeChecks();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false after printing the errors and usage when parsing fails or the port is out of
	 * range, and true once every field and URL is filled. Any other exception, such as a malformed
	 * URL, is printed and also yields false.
	 */
	public boolean parseArgs(String[] args) throws MalformedURLException {
		log("Parsing arguments");
		
		try{
			JSAP jsap = new JSAP();
	
			// Options missing from the command line may be filled from this properties file in the
			// working directory.
			jsap.registerDefaultSource(new PropertyDefaultSource("./servercheck.properties", false));
	
			FlaggedOption hostOpt = new FlaggedOption("host").setStringParser(JSAP.STRING_PARSER).setRequired(true).setShortFlag('h').setLongFlag("host");
			hostOpt.setHelp("The maximo host name.");
			jsap.registerParameter(hostOpt);
			
			FlaggedOption portOpt = new FlaggedOption("port").setStringParser(JSAP.STRING_PARSER).setRequired(false).setShortFlag('n').setLongFlag("port");
			portOpt.setHelp("The maximo port number.");
			jsap.registerParameter(portOpt);
			
			FlaggedOption userOpt = new FlaggedOption("user").setStringParser(JSAP.STRING_PARSER).setRequired(false).setShortFlag('u').setLongFlag("user");
			userOpt.setHelp("The informer user name.");
			jsap.registerParameter(userOpt);
			
			FlaggedOption passwordOpt = new FlaggedOption("password").setStringParser(JSAP.STRING_PARSER).setRequired(false).setShortFlag('p').setLongFlag("password");
			passwordOpt.setHelp("The informer user password.");
			jsap.registerParameter(passwordOpt);
			
			FlaggedOption profileOpt = new FlaggedOption("profile").setStringParser(JSAP.STRING_PARSER).setRequired(false).setShortFlag('f').setLongFlag("profile");
			profileOpt.setHelp("The informer profile.");
			jsap.registerParameter(profileOpt);
			
			// Declared required but given a default, so parsing still succeeds when the option is
			// absent and the path comes out as "/meaweb/".
			FlaggedOption meapathOpt = new FlaggedOption("meapath").setStringParser(JSAP.STRING_PARSER).setRequired(true).setShortFlag('m').setLongFlag("meapath").setDefault("/meaweb/");
			meapathOpt.setHelp("The mea web path.");
			jsap.registerParameter(meapathOpt);
			
			Switch sslOpt = new Switch("ssl").setShortFlag('l').setLongFlag("ssl"); 
			sslOpt.setHelp("Connect using SSL");
			jsap.registerParameter(sslOpt);
			
			Switch acceptAllSslCertsOpt = new Switch("acceptallsslcerts").setShortFlag('a').setLongFlag("acceptallsslcerts"); 
			acceptAllSslCertsOpt.setHelp("Accept all SSL certificates (Ignore SSL validation errors)");
			jsap.registerParameter(acceptAllSslCertsOpt);

			Switch useAppServerSecurityOpt = new Switch("maxauth").setLongFlag("maxauth"); 
			useAppServerSecurityOpt.setHelp("Use MAXAUTH authentication. This is used when 'mxe.appServerSecurity' is not used on the server. When this flag set, a special HTTP header is added.");
			jsap.registerParameter(useAppServerSecurityOpt);

			FlaggedOption maxauthUserOpt = new FlaggedOption("maxauthuser").setStringParser(JSAP.STRING_PARSER).setRequired(false).setLongFlag("maxauthuser");
			maxauthUserOpt.setHelp("The maxauth user name.");
			jsap.registerParameter(maxauthUserOpt);
			
			FlaggedOption maxauthPasswordOpt = new FlaggedOption("maxauthpassword").setStringParser(JSAP.STRING_PARSER).setRequired(false).setLongFlag("maxauthpassword");
			maxauthPasswordOpt.setHelp("The maxauth password.");
			jsap.registerParameter(maxauthPasswordOpt);
			
			Switch verboseOpt = new Switch("verbose").setShortFlag('v').setLongFlag("verbose");
			verboseOpt.setHelp("Verbose mode");
			jsap.registerParameter(verboseOpt);
			
			JSAPResult config = jsap.parse(args);
	
			isSSL = config.getBoolean("ssl");
			// An explicit port string is parsed. A non-numeric value becomes 0, which fails the
			// range check below; for example "--port abc" prints "Invalid port specified: abc".
			// With no port given, the default is 443 under --ssl and 80 otherwise.
			int port = 0;
			String portString = config.getString("port");
			if(portString != null) {
				try {
					port = Integer.parseInt(portString);
				} catch (NumberFormatException e) {
					port = 0; //on exception port should be 0
				}
			} else if(isSSL) {
				port = 443;
			} else {
				port = 80;
			}
	
			// Port errors and parse errors are reported together, followed by a single usage and
			// help block.
			if(!config.success() || port <= 0 || port > 65535){
				System.err.println();
				
				if((port <= 0 || port > 65535)){
					System.err.println("Invalid port specified: " + portString);
				}
	
				if (!config.success()) {
					// print out specific error messages describing the problems
					// with the command line, THEN print usage, THEN print full
					// help.
					for (Iterator<?> i = config.getErrorMessageIterator();
							i.hasNext();) System.err.println(i.next());
				}
				System.err.println();
				
				System.err.println("Usage: java " + InformerServerCheck.class.getName());
				System.err.println("                " + jsap.getUsage());
				System.err.println();
				System.err.println(jsap.getHelp());
				return false;
			}
	
			this.verbose = config.getBoolean("verbose");
			this.host = config.getString("host");
			this.meapath = config.getString("meapath");
			username = config.getString("user");
			password = config.getString("password");
			profile = config.getString("profile");
			useMaxauth = config.getBoolean("maxauth");
			maxauthUser = config.getString("maxauthuser");
			maxauthPass = config.getString("maxauthpassword");
			
			// Installs the JVM-wide HTTPS defaults before any connection is opened; if setup
			// fails, no checks run.
			if(config.getBoolean("acceptallsslcerts")) {
				if(!configureAcceptAllSSLCertificates()) {
					return false;
				}
			}
		
			
			//create the scheme to use for the connection
			String scheme = isSSL ? "https://" : "http://";
			
			System.out.println("meapath: " + this.meapath);
			
			URL baseUrl = new URL(scheme + host + ":" + port);
			URL meapathUrl = new URL(baseUrl, meapath);
			notifyUrl = new URL(meapathUrl, "services/NOTIFY");
			notifyInfoUrl = new URL(meapathUrl, "services/NOTIFYINFO");
			
			System.out.println("\tUsing URL: " + notifyUrl.toString());
	
			// Prompts only when a user name is given without a password. Without a console, such
			// as when input is redirected, the password is read as one plain line from standard
			// input and is echoed.
			if (username != null && username.length() > 0 && (password == null || password.length() == 0)) {
				Console c = System.console();
				if (c != null) {
					char[] passChars = c.readPassword("\tPassword: ");
					password = new String(passChars);
				} else {
					System.out.print("Password: ");
					BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				     
					try {
						password = br.readLine();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			// A blank or whitespace-only maxauth user falls back to the login user and password,
			// so a MAXAUTH header can still be built.
			if(useMaxauth){
				if(this.isNullOrEmpty(maxauthUser)){
					maxauthUser = username;
					maxauthPass = password;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The && chain short-circuits, so a check that returns false skips the later ones; the if body
	 * is empty by design of the chain. logoff is then reached on every normal return but not when
	 * a check throws, and it sends a logout only if a session was obtained.
	 */
	public void executeChecks() throws Exception {
		sessionId = null;
		if(
				checkVersion() &&
				checkLogin() &&
				checkProfileNames()
				) {
		}
		logoff();
		
		log("Checks Complete");
	}

	/**
	 * Returns true whenever any response document comes back, even if no version is found. It
	 * returns false only when callWebService yields null, that is, after a non-200 final status or
	 * an empty body.
	 */
	private boolean checkVersion() throws Exception {
		log("Performing Version Check");
		String input = "<max:notifyinfogetVersion xmlns:max=\"http://www.ibm.com/maximo\" />";
		Document result = callInfoWebService(input);
		if(result != null) {
			String expression = "//return";
			// String evaluation returns the text of the first return element, or an empty string
			// when there is none, so it is the length test that detects a missing version.
			Object version = executeXPath(result, expression);
			if(version != null && version.toString().length() > 0) {
				log("\tServer Version: " + version);
			} else {
				log("\tFailed to locate server version.");
				log(documentToString(result));
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs only when user, password and profile are all non-null; otherwise it returns true so
	 * that the chain continues. It also returns true when the server answers but authentication
	 * fails, in which case sessionId stays null and the later steps skip themselves.
	 */
	private boolean checkLogin() throws Exception {
		if(username != null && password != null && profile != null) {
			log("Performing Login Check");
			String inputTemplate = "<max:notifylogin xmlns:max=\"http://www.ibm.com/maximo\"><max:userName>%s</max:userName><max:password>%s</max:password><max:deviceName>ServerCheck</max:deviceName><max:deviceSerialNumber>Server-Check-Serial-Num</max:deviceSerialNumber><max:deviceOS>Java</max:deviceOS><max:compressionSupported>false</max:compressionSupported><max:extras>&lt;extras xmlns=\"http://www.vallezo.com/maximo/notify\"&gt;&lt;notification&gt;%s&lt;/notification&gt;&lt;/extras&gt;</max:extras></max:notifylogin>";
			// the profile sits inside already escaped XML, so it is escaped twice
			String input = String.format(inputTemplate, escapeXml(username), escapeXml(password), escapeXml(escapeXml(profile)));
			Document result = callWebService(input);
			if(result != null) {
				String expression = "//return";
				Object returnXml = executeXPath(result, expression);
				if(returnXml != null && returnXml.toString().length() > 0) {
					// The return element's text is itself an XML document, so it is parsed a
					// second time before authenticated and sessionid are read.
					Document returnDoc = documentFromString(returnXml.toString());
					Object authResult = executeXPath(returnDoc, "//authenticated");
					if(authResult != null) {
						log("\tLogin Result: " + authResult);
					}
					// executeXPath returns a String here, so only the exact text "true" counts as
					// logged in.
					if("true".equals(authResult)) {
						Object sessionid = executeXPath(returnDoc, "//sessionid");
						if(sessionid != null) {
							log("\tSession Id: " + sessionid);
							sessionId = sessionid.toString();
						}
					}
					return true;
				} else {
					log("\tFailed to log in.");
					log(documentToString(result));
				}
			}
		} else {
			//no login specified so say it's ok to continue
			return true;
		}
		return false;
	}

	/**
	 * & is replaced first so that the entities added afterwards are not escaped again; for example
	 * "a<b" becomes "a&lt;b", and escaping that again gives "a&amp;lt;b". A null argument throws,
	 * and checkLogin guards against that before calling.
	 */
	private String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Used only for verbose logging of outbound payloads; the parse produces a separate DOM, so
	 * masking it never alters the string that is sent.
	 */
	private String pprintXml(String xml) throws XPathExpressionException, TransformerException, IOException, SAXException, ParserConfigurationException {
		return pprintDoc(documentFromString(xml));
	}
	
	private String pprintDoc(Document doc) throws XPathExpressionException, TransformerException {
		StringWriter sw = new StringWriter();
		pprintDoc(sw, doc);
		return sw.toString();
	}
	
	/**
	 * Changes the given document in place. The path matches by local name, so any namespace prefix
	 * works, but only a password child of a root notifylogin element is masked.
	 */
	private void pprintDoc(StringWriter writer, Document doc) throws XPathExpressionException, TransformerException {
		// mask the login password before printing
		NodeList pwNodes = (NodeList) executeXPath(doc, "/*[local-name()='notifylogin']/*[local-name()='password']", true);
		
		for(int i = 0;i < pwNodes.getLength(); i++){
			pwNodes.item(i).setTextContent("******");
		}
		
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets a two-space indent for transformers that recognise this extension property; INDENT
		// alone leaves the width up to the implementation.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StreamResult result = new StreamResult(writer);
		Source source = new DOMSource(doc);
		transformer.transform(source, result);
	}

	private void printThing(StringWriter writer, Document doc, XPathExpression xPathExpression) throws XPathExpressionException {
		Object result = xPathExpression.evaluate(doc);
		writer.write(String.format("extract: (%s) %s\n\n", result.getClass(),result));
	}

    /**
     * Runs only with a session id and otherwise returns true. It returns false when the call
     * yields no document. Every notificationname element in the nested return document is listed.
     */
    private boolean checkProfileNames() throws Exception {
        if(sessionId != null) {
            log("Performing Registered Profiles Check");
            String inputTemplate = "<max:notifygetNotificationDefinitions xmlns:max=\"http://www.ibm.com/maximo\"><max:sessionId>%s</max:sessionId></max:notifygetNotificationDefinitions>";
            String input = String.format(inputTemplate, sessionId);
            Document result = callWebService(input);
            if(result != null) {
                String expression = "//return";
                Object returnXml = executeXPath(result, expression);
                if(returnXml != null) {
                    Document returnDoc = documentFromString(returnXml.toString());
                    // documentFromString returns null for empty return text, which is reported
                    // here as no registered profiles.
                    if (returnDoc != null) {
                      NodeList names = (NodeList) executeXPath(returnDoc, "//notificationname", true);
                      if (names != null) {
                        log("\tRegistered Profiles: ");
                        for(int i=0; i<names.getLength(); i++) {
                          log("\t\t" + names.item(i).getTextContent());
                        }
                      }
                    } else {
                      log("\tUser is not registered for any profiles");
                    }
                    return true;
                } else {
                    log("\tFailed to get profile names.");
                    log(documentToString(result));
                }
            }
            return false;
        }
        return true;
    }
	
	/**
	 * The logout response is ignored, and the session id is cleared even if the call returns null,
	 * so a second logoff sends nothing.
	 */
	private void logoff() throws Exception {
		if(sessionId != null) {
			log("Logging Out");
			String inputTemplate = "<max:notifylogout xmlns:max=\"http://www.ibm.com/maximo\"><max:sessionId>%s</max:sessionId></max:notifylogout>";
			String input = String.format(inputTemplate, sessionId);
			callWebService(input);
			sessionId = null;
		}
	}
	
	private Document callWebService(final String xmlInput) throws Exception{
		return callWebService(xmlInput, notifyUrl);
	}
	
	private Document callInfoWebService(final String xmlInput) throws Exception{
		return callWebService(xmlInput, notifyInfoUrl);
	}
	
	/**
	 * Each pass of the loop opens a fresh connection. The first try sends no credentials apart
	 * from the optional MAXAUTH header. A 401 with credentials retries with a Basic header, and a
	 * second 401 retries with the Basic header dropped and a default Authenticator installed
	 * instead. A third 401, or any other non-200 status, ends the loop and returns null. A 200
	 * returns the parsed body.
	 */
	private Document callWebService(final String xmlInput, URL serviceUrl) throws Exception{
		HttpURLConnection conn = null;
		if(verbose) {
			log("Outbound message:\n" + pprintXml(xmlInput));
		}
		String data = wrapContentInSoapEnvelope(xmlInput);
		
		boolean addBasicCredentials = false;
		// Credentials count only when both the user name and the password are non-empty; without
		// them a 401 never triggers a retry.
		boolean haveCredentials = (username != null && username.length() > 0 && 
									password != null && password.length() > 0);
		boolean addFormCredentials = false;
		
		// Starts true only to enter the loop; each pass clears it, and only the two 401 escalation
		// branches set it again.
		boolean error = true;
		while(error) {
			error = false;
			try {
				conn = (HttpURLConnection) serviceUrl.openConnection();
			} catch (IOException e) {
				log("Failed to connect web service");
				throw e;
			}
	
			try {
				// set the request properties appropriately so that the server knows what we're sending
				conn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.addRequestProperty("SOAPAction", SOAPACTION_ACTION);
				conn.addRequestProperty("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
				conn.addRequestProperty("Cache-Control", "no-cache");
				conn.addRequestProperty("Pragma", "no-cache");
				
				if (useMaxauth) {
					// The value is Base64 of "user:password", taken from the platform default
					// charset bytes. Line breaks are removed so the header value stays on one
					// line.
					String credentials = maxauthUser + ":" + maxauthPass;
					String encodedCredentials = Base64.encodeBase64String(credentials.getBytes());
					encodedCredentials = encodedCredentials.replaceAll("\n", "").trim();
					conn.setRequestProperty("MAXAUTH", encodedCredentials);
				}
				if (addBasicCredentials && haveCredentials && !addFormCredentials) {
					String credentials = username + ":" + password;
					String encodedCredentials = Base64.encodeBase64String(credentials.getBytes());
					encodedCredentials = encodedCredentials.replaceAll("\n", "");
					conn.setRequestProperty("Authorization", "Basic " + encodedCredentials);
				}
				if (addFormCredentials && haveCredentials) {
					// Authenticator.setDefault is JVM-wide, so this authenticator stays in place
					// for every later connection in the process. It reads the username and
					// password fields when the challenge arrives.
					Authenticator.setDefault (new Authenticator() {
				        protected PasswordAuthentication getPasswordAuthentication() {
				            return (new PasswordAuthentication(username, password.toCharArray()));
				        }
				    });
				}
		
				conn.setDoOutput(true);
				
				OutputStream netOutStream = conn.getOutputStream();
				try {
					OutputStreamWriter wr = new OutputStreamWriter(netOutStream, "UTF-8");
					try {
						wr.write(data);
						wr.flush();
					} finally {
						wr.close();
					}
				} finally {
					netOutStream.close();
				}
				
				// This call completes the request and reads the status line; the body is read
				// afterwards from the input or error stream, depending on the status.
				int responseCode = conn.getResponseCode();
				System.out.println("Response Code was " + responseCode);
				if(responseCode == HttpURLConnection.HTTP_OK) {
					String returnedStr = connReadToString(conn);
					if(verbose) {
						log("\tResponse message: " + returnedStr);
					}
					return documentFromString(returnedStr);
				} else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					if (!addBasicCredentials && haveCredentials) {
						log("\tAdding basic credentials");
						error = true;
						addBasicCredentials = true;
					} else if (addBasicCredentials && haveCredentials && !addFormCredentials) {
						log("\tAdding form credentials");
						error = true;
						addFormCredentials = true;
					} else {
						log("Received Response Code: " + responseCode);
						if(verbose) {
							String returnedStr = connErrToString(conn);
							log("\tResponse message: " + returnedStr);
						}
					}
				} else {
					log("Received Response Code: " + responseCode);
					if(verbose) {
						String returnedStr = connErrToString(conn);
						log("\tResponse message: " + returnedStr);
					}
				}
			} catch (IOException e) {
				System.err.println("\t" + e.getMessage());
				// conn is never null here, because openConnection either assigned it or threw
				// outside this try; reading the error body can itself throw and replace the
				// original exception.
				System.err.println("\tResponse message: " + connErrToString(conn));
				throw e;
			} catch (Exception e){
				log("Error calling web service");
				throw e;
			}
			finally {
				// Runs on every pass, including retries, so each attempt uses its own connection.
				conn.disconnect();
			}
		}

		// Reached only when the loop ends without a 200 response, which callers treat as a failed
		// check.
		return null;
	}
	
	private boolean isNullOrEmpty(String str){
		return str == null || str.trim().isEmpty();
	}

	private String connReadToString(HttpURLConnection conn) throws IOException {
		String returnedStr;
		InputStream netInStream = conn.getInputStream();
		try {
			returnedStr = streamToString(netInStream);
		} finally {
			netInStream.close();
		}
		return returnedStr;
	}

	/**
	 * getErrorStream returns null when the server sent no error body, which is shown as "(No
	 * message)".
	 */
	private String connErrToString(HttpURLConnection conn) throws IOException {
		String returnedStr;
		InputStream netInStream = conn.getErrorStream();
		if(netInStream == null) {
			returnedStr = "(No message)";
		} else {
			try {
				returnedStr = streamToString(netInStream);
			} finally {
				netInStream.close();
			}
		}
		return returnedStr;
	}

	/**
	 * Reads line by line and joins the lines without separators, so line breaks inside text nodes
	 * are lost; bytes are decoded with the platform default charset.
	 */
	private String streamToString(InputStream inStream) throws IOException {
		String returnedStr;
		BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
		try {
			StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = rd.readLine()) != null) {
		        sb.append(line);
		    }
		    returnedStr = sb.toString();
		} finally {
			rd.close(); 
		}
		return returnedStr;
	}

	/**
	 * Uses the SOAP 1.1 envelope namespace with the "soap" prefix; the payload is inserted as is,
	 * so it must already be well-formed XML.
	 */
	private String wrapContentInSoapEnvelope(String xmlContent) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + xmlContent + "</soap:Body></soap:Envelope>";
	}
	
	private void log(String message) {
		System.out.println(message);
	}

	private Object executeXPath(Document doc, String xpathExpression) throws XPathExpressionException {
		return executeXPath(doc, xpathExpression, false);
	}
		
	/**
	 * Builds a new factory and compiles the expression on every call. In string mode it returns a
	 * String (the text of the first match, or an empty string), and in node-set mode it returns a
	 * NodeList that callers cast to.
	 */
	private Object executeXPath(Document doc, String xpathExpression, boolean isNodeSet) throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		XPathExpression xPathExpression = xPath.compile(xpathExpression);
		
		if (isNodeSet){
			return xPathExpression.evaluate(doc, XPathConstants.NODESET);
		} else {
			return xPathExpression.evaluate(doc);
		}
	}
	
	/**
	 * Returns null for null or empty input, which callers read as no response, rather than
	 * throwing.
	 */
	private Document documentFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		if(xml != null && xml.length() > 0) {
			InputSource is = new InputSource(new StringReader(xml));
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE, so no external entities can be resolved
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			return docBuilder.parse(is);
		}
		return null;
	}
	
	/**
	 * Serialises the whole DOM with indentation; used to dump responses that lack the expected
	 * elements.
	 */
	private String documentToString(Document doc) throws TransformerFactoryConfigurationError, TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
		return result.getWriter().toString();
	}
	
	/**
	 * Disables SSL certificate checking for new HttpsURLConnection instances unless
	 * overridden by HttpsURLConnection.setDefaultSSLSocketFactory(SSLSocketFactory)
	 * and HttpsURLConnection.setDefaultHostnameVerifier(HostnameVerifier)
	 * 
	 * @return true if there was no error
	 */
	private boolean configureAcceptAllSSLCertificates(){
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {    
			// Returns null instead of an array of issuers.
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
	
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}
	
			// An empty body means no server certificate chain is ever rejected.
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
	
		try {
			// Null key managers mean that no client certificate is offered during the handshake.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory()); //Set the security context (prevent certificate trust exceptions from causing HTTP connection errors)
				
			// Create all-trusting host name verifier to go with the sslcontext
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

			// Only connections created after this call pick up the new defaults, which is why
			// parseArgs calls this before any request. Either exception below makes the method
			// return false.
			HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid); // Prevents javax.net.ssl.SSLException: hostname in certificate didn't match Exception
			return true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} 
		return false;
	}
}
