/*
 * Signs an outgoing mail with DKIM and relays it to the server. The headers are read off the
 * client stream and a Received line is added first. The body is buffered in a temporary file under
 * tmp/. A DKIM tag list is built from configuration with empty bh= and b= values. The Mail object
 * signs the message, and the resulting signature is written into b= of the original tag list
 * through DKIMHeader. The headers, a blank line, the stored body and a lone "." line then go to
 * server_out.
 */
package iaik.dkimproxy.dkim;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.MailHeader;
import iaik.dkimproxy.proxy.Rfc822Header;
import iaik.dkimproxy.proxy.helper.MailInputStream;
import iaik.dkimproxy.proxy.helper.MailOutputStream;
import iaik.dkimproxy.util.AppsUtils;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class DKIMSignator {
	
	private static final Logger log = Logger.getLogger(DKIMSignator.class);
	
	
	/**
	 * Modifys a given mail and inserts a valid DKIM signature.
	 * Note: the signed mail is written to server_out in this method!
	 * @param client_in the mail which should be signed.
	 * @param clientAddress the IP address of the connected client.
	 * @param server_out the underlying server socket to which the signed
	 *        mail is written
	 */
	public void signMessage(LineInputStream client_in, InetAddress clientAddress, LineOutputStream server_out) throws IOException {
		// mailIn wraps client_in, so the headers must be read from client_in before mailIn is
		// copied, because both draw on the same underlying stream.
		LineInputStream mailIn = this.getMailInputStream(client_in);
		
		MailHeader messageHeaders = new MailHeader();
		// The Received line is added before readFrom, so it comes ahead of the client's own
		// headers in messageHeaders.
		messageHeaders.add(MailHeader.HEADER_RECEIVED, AppsUtils.getReceivedLine(clientAddress, true));
		messageHeaders.readFrom(client_in);
		
		/* Write temporary body file for signing process */
		String tmpFileName = AppsUtils.getRandomNumberAsString() + ".txt";
		log.debug("signator - filename: " + tmpFileName);
		// The name is random so that concurrent sessions do not share a body file; the tmp/
		// directory is resolved against the working directory.
		final File bodyTmpFile = new File("tmp/"+tmpFileName);
		try (FileOutputStream fos = new FileOutputStream(bodyTmpFile)) {
			AppsUtils.copyStream(mailIn, fos);
		}
		
		// This stream feeds both the DKIMHeader and the Mail used for signing.
		final InputStream bodyIn = new FileInputStream(new File("tmp/"+tmpFileName));
		
		String tagList = buildTagList();
		
		Rfc822Header dkim = new Rfc822Header(Configuration.getDKIMProperty("dkim_header_name"));
		dkim.addLine(tagList);
		// Passing -1 makes dkimHeaderNumber + 1 equal zero, so DKIMHeader's header-list count
		// check compares against the full number of DKIM headers.
		DKIMHeader dkimHeader = new DKIMHeader(dkim, messageHeaders, -1, bodyIn);
		Mail email = new Mail(messageHeaders, bodyIn, dkimHeader);
			
		try {
			ASN1Object privateKey = getPrivateKeyFromFile();
			String sigVal = email.sign(privateKey);
			
			// The signature must be one unbroken token before it replaces the empty b= value in
			// the original tag list.
			sigVal = sigVal.replaceAll("\\s", "");
			
			dkimHeader.setSignatureValue(sigVal);
			
			String dkimSig = dkimHeader.getHeaderWithUpdatedFields();
			
			log.debug("created dkim-header: " + dkimSig);
			
			// add computed entry to the "other" header fields of the mail message:
			email.getHeader().add(Configuration.getDKIMProperty("dkim_header_name"), dkimSig);
			
		} catch (Throwable e) {
			log.error("Creating DKIM signature failed: " + e);
		}
		
	
		final MailOutputStream mailOut = new MailOutputStream(server_out);
		
		email.getHeader().writeTo(mailOut);
		mailOut.println();
		mailOut.flush();
		
		/* Write temporary body file to outputstream */
		File bodyFile = new File("tmp/"+tmpFileName);
		// A second stream on the same file is opened, so the output does not depend on where
		// signing left bodyIn.
		FileInputStream storedBody = new FileInputStream(bodyFile);
		
		AppsUtils.copyStream(storedBody, mailOut);
		bodyIn.close();
		storedBody.close();
		bodyFile.delete();
		
		// The lone "." ends the SMTP DATA section, so it is written to server_out directly.
		server_out.println(".");
		server_out.flush();
	}
	
	
	
	
	/**
	 * Returns a MailInputStream object which is stripped by a header-part.
	 * @param in the stream which should be wrapped into a MailInputStream.
	 * @return a MailInputStream object which contains the stripped mail
	 *         from in.
	 */
	protected LineInputStream getMailInputStream(LineInputStream in){
		return new MailInputStream(in);
	}
	
	
	
	/**
	 * Builds the tag list with a leading space, and only the h value has no trailing ";". Example:
	 * "v=1; a=rsa-sha256; d=example.com; c=relaxed/simple; s=sel; bh=; b=; h=From:To".
	 */
	private String buildTagList(){
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(" ");
		
		String version = Configuration.getDKIMSignatureValue("version");		
		String algorithm = Configuration.getDKIMSignatureValue("algorithm");
		String domain = Configuration.getDKIMSignatureValue("domain");
		String canon = Configuration.getDKIMSignatureValue("canon");
		String selector = Configuration.getDKIMSignatureValue("selector");
		String headerfields = Configuration.getDKIMSignatureValue("headerfields");
		
		String useLTag = Configuration.getDKIMSignatureValue("use_body_length_tag");
		String useTTag = Configuration.getDKIMSignatureValue("use_timestamp_tag");
		String useXTag = Configuration.getDKIMSignatureValue("use_expiration_tag");
		
		String bodylength = Configuration.getDKIMSignatureValue("bodylength");
		String expiration = Configuration.getDKIMSignatureValue("expiration");
		String time = AppsUtils.getCurrentTimeInSeconds();

		strbuf.append(	DKIMHeader.VERSION_TAG_NAME 	+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + version		+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
						DKIMHeader.ALGORITHM_TAG_NAME 	+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + algorithm		+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
						DKIMHeader.DOMAIN_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + domain			+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
						DKIMHeader.CANON_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + canon			+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " ");
		// The l, t and x tags are each included only when their flag equals "true", ignoring case.
		// Any other value, such as "yes", leaves the tag out.
		strbuf.append(useLTag.equalsIgnoreCase("true") ? (
				      DKIMHeader.LENGTH_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + bodylength	+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " ") : "");
					
		strbuf.append(useTTag.equalsIgnoreCase("true") ? (
				      DKIMHeader.TIMESTAMP_TAG_NAME 	+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + time			+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " ") : "");
			
		strbuf.append(useXTag.equalsIgnoreCase("true") ? (
				      DKIMHeader.EXPIRATION_TAG_NAME 	+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + expiration	+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " ") : "");

		// bh= and b= stay empty here and are filled in later through updateTag.
		strbuf.append(DKIMHeader.SELECTOR_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + selector		+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
					  DKIMHeader.BODYHASH_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + ""			+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
					  DKIMHeader.SIGDATA_TAG_NAME 		+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + ""			+ DKIMHeader.TAG_LIST_SEPARATOR 	+ " " +
					  DKIMHeader.HEADERLIST_TAG_NAME 	+ DKIMHeader.TAG_LIST_ASSIGNATION_SIGN + headerfields);
		
		return strbuf.toString();
		
	}
	
	/** reads private key from file and returns as asn1 representation */
	private ASN1Object getPrivateKeyFromFile() throws IOException, NoSuchAlgorithmException, GeneralSecurityException, CodingException {
		EncryptedPrivateKeyInfo read_key;
		try (InputStream is = new FileInputStream(new File(Configuration.getKeysDestProperty("private_key_destination")))) {
			read_key = new EncryptedPrivateKeyInfo(is);
		}
		// Decrypts the PKCS#8 structure with the configured password. Decryption must succeed
		// before getPrivateKeyInfo can return the key.
		read_key.decrypt(Configuration.getKeysProperty("private_key_pwd"));
		PrivateKey privKey = read_key.getPrivateKeyInfo();

		// The key's encoding is parsed back into an ASN1Object, the form that Mail.sign takes.
		return DerCoder.decode(privKey.getEncoded());
	}

}
