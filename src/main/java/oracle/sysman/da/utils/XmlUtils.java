package oracle.sysman.da.utils;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XSLT transforms and XSD validation with the JDK.
 */
public class XmlUtils {
	/**
	 * The errors found by the last validateXml call.
	 */
	public static StringBuilder validatedError = new StringBuilder();

	/**
	 * Transforms the xml file with the xsl file into the out file.
	 */
	public void xsl(String xml, String xsl, String out) {
		try {
			TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xsl)))
					.transform(new StreamSource(new File(xml)), new StreamResult(new File(out)));
		} catch (Exception e) {
			// Failures are only printed to stderr and the method returns normally.
			System.err.println("ERROR: " + e.getMessage());
		}
	}

	/**
	 * Validates the xml file against the xsd file, collecting every error in
	 * validatedError.
	 * 
	 * @param verbose
	 *            print each error as it is found
	 * @return true when the file is valid
	 * @throws Exception
	 *             when a file cannot be read
	 */
	public static boolean validateXml(String xml, String xsd, boolean verbose) throws Exception {
		// Replaced on each call, so it holds only this file's errors.
		validatedError = new StringBuilder();
		Validator validator = javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new File(xsd)).newValidator();
		validator.setErrorHandler(new ErrorHandler() {
			// Warnings are neither collected nor make the file invalid.
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) {
				String line = "Line " + e.getLineNumber() + ": " + e.getMessage();
				validatedError.append(line + "\n");
				if (verbose)
					System.out.println(line);
			}

			// Collected like an error, then rethrown to stop validation. The catch below takes it,
			// and the result is still false.
			public void fatalError(SAXParseException e) throws SAXException {
				error(e);
				throw e;
			}
		});
		// Read failures are not SAXParseException and reach the caller, as the throws clause says.
		try {
			validator.validate(new StreamSource(new File(xml)));
		} catch (SAXParseException e) {
			// already collected by fatalError
		}
		// Valid means no error was reported, not merely that validate returned.
		return validatedError.length() == 0;
	}
}
