package iaik.dkimproxy.dkim;

import iaik.asn1.ASN1Object;
import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.exceptions.PermfailException;
import iaik.dkimproxy.proxy.MailHeader;
import iaik.dkimproxy.proxy.Rfc822Header;
import iaik.dkimproxy.proxy.helper.MailInputStream;
import iaik.dkimproxy.util.AppsUtils;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This abstract class is base class for classes implementing
 * verification for ESMTP and SMTP.
 */
public abstract class DKIMVerifyer { 
	
	/**
	 * the logger 
	 */
	private static final Logger log = Logger.getLogger(DKIMVerifyer.class);
	
	/**
	 * this method is the central verification method. It will init the 
	 * verification process.
	 * 
	 * @param server_in
	 * 			the input stream from the STMP client
	 * @param client_out
	 * 			the output stream to the SMTP client
	 * @param serverAddress
	 * 			the address used for the "Received" line
	 * @throws Throwable
	 * 		if an error occurs
	 */
	public void verifyMessage(LineInputStream server_in, LineOutputStream client_out, InetAddress serverAddress) throws Throwable { 
		log.debug("In verifyMessage()..");
		Mail email = null;
		StringBuffer statInfo = new StringBuffer();
		// log verification start
		statInfo.append(AppsUtils.getTimeStamp() + ": Starting new verification\n");
		MailHeader headers = new MailHeader();
		// a message may carry several signatures, each of them is kept
		headers.addAllowMultiple(Configuration.getDKIMProperty("dkim_header_name"));
		// add the "Received" line at first to the IN headers
		headers.add(MailHeader.HEADER_RECEIVED,AppsUtils.getReceivedLine(serverAddress, false));
		// read the header data from the mail
		headers.readFrom(server_in);
		// check whether signature exist
		Vector<Rfc822Header> dkimHeaders = headers.getAll(Configuration.getDKIMProperty("dkim_header_name"), true);
		boolean signatureExists = dkimHeaders.size() > 0; 
		
		// create temporarly placed copy of mail body to be able to process it
		// more then once
		String tmpFileName = AppsUtils.getRandomNumberAsString() + ".txt";
		log.debug("tmpfilename: " + tmpFileName);
		File bodyTmpFile = new File("tmp/" + tmpFileName);
		try (FileOutputStream fos = new FileOutputStream(bodyTmpFile)) {
			AppsUtils.copyStream(server_in, fos);
		}
		InputStream bodyIn = new FileInputStream(new File("tmp/" + tmpFileName));
		// verification must be Mail-class related
		// iterate over all dkim-header to be sure to find a valid signature
		
		Iterator<Rfc822Header> it = dkimHeaders.iterator();
		int dkimHeaderCounter = 0;
		boolean validSignatureFound = false;
		// the message of the last error. This allows to show only one error msg
		// if no valid signature was found
		String recentError = null;
		while(it.hasNext()){
			Rfc822Header dkimHeader = it.next();
			// every signature reads the body from its start
			bodyIn.close();
			bodyIn = new FileInputStream(bodyTmpFile);
			DKIMHeader currentHeader = new DKIMHeader(dkimHeader, headers, dkimHeaderCounter, bodyIn);
			dkimHeaderCounter++;
			// now check if all necessary tags are available
			ASN1Object publicKey = null;
			try {
				currentHeader.validateFields();
			} catch (PermfailException e) {
				// set the recent error
				recentError = e.getMessage();
				// the check of this signature failed: go to the next one
				continue;
			}
			try {
				// retrieve the public-key. Also this method checks whether the 
				// given fields are valid or not.
				PublicKeyRecord pubKeyRec = new PublicKeyRecord(currentHeader);
				publicKey = pubKeyRec.getPublicKey();
			} catch (PermfailException e) {
				// set the recent error
				recentError = e.getMessage();				
				continue;
			}		
			// call verification method from mail
			email = new Mail(headers, bodyIn, currentHeader);
			try {
				email.verify(publicKey);
			} catch (PermfailException e) {
				// set the recent error
				recentError = e.getMessage();
				continue;
			}
			// if the message arrives here all checks were done without any fail
			log.debug("VALID SIGNATURE FOUND!");
			validSignatureFound = true;
			break;
		}
		
		String headerName = Configuration.getDKIMProperty("eval_result_header_name");
		String resultOk = Configuration.getDKIMProperty("eval_result_ok"); 
		String resultFail = Configuration.getDKIMProperty("eval_result_fail");
		String resultNeutral = Configuration.getDKIMProperty("eval_result_neutral");
		// add a header with the result
		if(!signatureExists){
			// set the header to "neutral"...
			log.debug("adding result header...neutral");
			headers.add(headerName,resultNeutral);
			// log no dkim signature detected
			statInfo.append(AppsUtils.getTimeStamp() + ": No DKIM signature found.\n");
		}
		else if(validSignatureFound){
			log.debug("adding result header...ok");
			headers.add(headerName,resultOk);
			// log successfull verification
			statInfo.append(AppsUtils.getTimeStamp() + ": DKIM signature successfully verified.\n");
			// write signed domain if possible
			if(email != null && email.getDkimHeader() != null && email.getDkimHeader().getDomain() != null)
				statInfo.append(AppsUtils.getTimeStamp() + ": Signed domain: " + email.getDkimHeader().getDomain() + "\n");
		}
		else {
			log.debug("adding result header...failed");
			headers.add(headerName, (resultFail + " - " + recentError));
			// log failed verification
			statInfo.append(AppsUtils.getTimeStamp() + ": DKIM signature verification failed - " + recentError + "\n");
			// write signed domain if possible
			if(email != null && email.getDkimHeader() != null && email.getDkimHeader().getDomain() != null)
				statInfo.append(AppsUtils.getTimeStamp() + ": Signed domain: " + email.getDkimHeader().getDomain() + "\n");		
		}
		
		// log verification end
		statInfo.append(AppsUtils.getTimeStamp() + ": Verification finished. \n\n");
		
		// write the statistic info the the log
		AppsUtils.appendStatInfo(statInfo.toString());
		
		// now write the header to the client
		log.debug("writing headers to client...");
		headers.writeTo(client_out);
		log.debug("done.");
		client_out.println();
		// now write the mail content from temporarily stored file 
		File bodyFile = new File("tmp/" + tmpFileName);
		FileInputStream storedBody = new FileInputStream( bodyFile);
		AppsUtils.copyStream(storedBody, client_out);
		// close all streams used for verification
		bodyIn.close();
		storedBody.close();
		// remove the temporarly stored mail content
		bodyFile.delete();	
		client_out.println();
	}
	
	/**
	 * the in- and output streams differ for SMTP and ESMTP. This method 
	 * returns the correct methods of both. 
	 * 
	 * @param in
	 * 		the original inputstream
	 * @return
	 * 		the mail stream that reads until "." was reached
	 */
	protected LineInputStream getMailInputStream(LineInputStream in) {
		return new MailInputStream(in);
	}

	public abstract void printEndDelimiter(LineOutputStream out) throws IOException;

}
