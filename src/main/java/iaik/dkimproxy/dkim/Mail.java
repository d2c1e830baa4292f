package iaik.dkimproxy.dkim;

import iaik.asn1.ASN1Object;
import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.exceptions.PermfailException;
import iaik.dkimproxy.proxy.MailHeader;
import iaik.dkimproxy.proxy.helper.RelaxedCanonicalizedInputStream;
import iaik.dkimproxy.proxy.helper.SimpleCanonicalizedInputStream;
import iaik.dkimproxy.util.AppsUtils;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class represents a complete mail. A mail consists of the header fields
 * and the body. 
 */

public class Mail{
	
	/**
	 * the logger
	 */
	private static final Logger log = Logger.getLogger(Mail.class);
	
	/* defined constants */
	private static final String CANON_MODE_SIMPLE = "simple";
	private static final String CANON_MODE_RELAXED = "relaxed";
	private static final String ALG_SHA256 = "sha256";
	private static final String ALG_SHA1 = "sha1";
	private static final String ALG_RSA = "rsa";
	private static final String SIG_MODE_SHA256RSA = "Sha256withRSA";
	private static final String SIG_MODE_SHA1RSA = "Sha1withRSA";
	private static final String CRLF = "\r\n";
	private static final String WSP = "[ \\t]";
	
	/** the header of the SMTP-mail */
	private MailHeader header;
	/** the parsed dkim-header */
	private DKIMHeader dkimHeader;
	/** the body of the SMTP-mail */
	private InputStream body;
		
	/**
	 * Constructor.
	 * 
	 * @param header
	 * 		the whole header of the SMTP mail
	 * @param body
	 * 		the body of the SMTP mail
	 * @param dkimHeader
	 * 		the corresponding dkimHeader-object
	 */
	public Mail(MailHeader header, InputStream body, DKIMHeader dkimHeader){
		this.header = header;
		this.dkimHeader = dkimHeader;
		this.body = body;
	}

	/**
	 * This method creates the canonicalized header hash. This is hashed and 
	 * signed during the signature creation.
	 * 
	 * @param mode
	 * 		canon-mode
	 * @param sign
	 * 		this parameter shows whether the header is prepared for signature
	 * 		creation or not. (-> true: the bh-tag is inserted | false: the
	 * 		dkim-header is used as given)
	 * @throws PermfailException
	 * 		any exception that occurs during method call a permfailException 
	 * 		will be thrown
	 * 
	 * @return
	 * 		header-hash-string that is suitable to sign it
	 */
	private String createCanonicalizedHeader(String mode, boolean sign) throws PermfailException{
		// Header canonicalization
		String hTag = dkimHeader.getHeaderFields();
		/* create header to obtain header hash */
		StringBuffer header2hash = new StringBuffer();
	
		/* loop over all h= entrys separated by colon */
		StringTokenizer tok = new StringTokenizer(hTag, DKIMHeader.HEADER_LIST_SEPARATOR);
		List<String> headerFields = new ArrayList<String>();
		while(tok.hasMoreTokens()){		
			headerFields.add(tok.nextToken().trim());
		}
		
		header2hash.append(header.getHeaderOfGivenFields(headerFields));
		
		/* append DKIM-Signature-header*/
		header2hash.append(CRLF);
		
		String preparedDkimHeader = dkimHeader.getHeaderWithRemovedSignatureValue();
		// insert the bh-tag only if signature creation is active
		if(sign) preparedDkimHeader = dkimHeader.updateTag(preparedDkimHeader, DKIMHeader.BODYHASH_TAG_NAME, dkimHeader.getBodyHash());
		
		header2hash.append(Configuration.getDKIMProperty("dkim_header_name"));
		header2hash.append(":");
		header2hash.append(preparedDkimHeader);
		if(mode.compareTo(CANON_MODE_SIMPLE) == 0)
			return createSimpleCanonicalizedHeader(header2hash.toString());
		else if(mode.compareTo(CANON_MODE_RELAXED) == 0)
			return createRelaxedCanonicalizedHeader(header2hash.toString());
		else
			throw new PermfailException(
					Configuration.getPermfailMessage("unexpected_error"));
	}
	
	/**
	 * This method returns an inputstream delivering the body canonicalized
	 * depending on the given canon-mode.
	 * 
	 * @param mode
	 * 		string indicating for body canonicalization
	 * 
	 * @return
	 * 		the canonicalizing inputstream of the body
	 * @throws PermfailException
	 * 		if the canon-mode is unknown
	 */
	private InputStream getCanonicalizedBodyInputStream(String mode) throws PermfailException{
		if(mode.compareTo(CANON_MODE_SIMPLE) == 0)
			return new SimpleCanonicalizedInputStream(body);
		else if(mode.compareTo(CANON_MODE_RELAXED) == 0)
			return new RelaxedCanonicalizedInputStream(body);
		else
			throw new PermfailException(
					Configuration.getPermfailMessage("unexpected_error"));		
	}
	
	/**
	 * This method creates the signature of the current mail. Therefore the 
	 * header and body need to be canonicalized, the hashes of these areas need
	 * to be calculated, and at least these hashes need to be used to
	 * digitally sign it.
	 * 
	 * @param privateKey
	 * 		the private rsa-key that is used to sign the mail
	 * 
	 * @return
	 * 		the signature value in base-64
	 * @throws PermfailException
	 * 		any exception during signature creation is converted to a 
	 * 		permfailException
	 */
	public String sign(ASN1Object privateKey) throws PermfailException{
		log.debug("Starting signature creation...");
		// first it is necessary to get the Inputstream (canonicalized) from 
		// body, calculate the corresponding hash and set it in the dkim-header
		String bodyCanonMode = dkimHeader.getBodyCanonMode();
		InputStream canonInputStream = getCanonicalizedBodyInputStream(bodyCanonMode);
		
		String bodyHash = computeBodyHashFromStream(canonInputStream);
		dkimHeader.setBodyHash(bodyHash);
		// now create the canonicalized header and sign it
		String headerCanonMode = dkimHeader.getHeaderCanonMode();
		String canonHeader = createCanonicalizedHeader(headerCanonMode, true);
		return createSignature(canonHeader, privateKey);
	}
	
	public void verify(ASN1Object publicKey) throws PermfailException{
		log.debug("starting signature verification...");
		log.debug("canon body...");
		// first get the body and canonicalize it.
		String bodyCanonMode = dkimHeader.getBodyCanonMode();
		InputStream canonBodyInputStream = 
			getCanonicalizedBodyInputStream(bodyCanonMode);
		// now this inputstream can be used to get the bodyhash
		log.debug("hash body...");
		String bodyHash = computeBodyHashFromStream(canonBodyInputStream);
		// compare the calculated body hash to the given one.
		String bhTag = dkimHeader.getBodyHash();
		boolean hashOk = compareHashValues(bhTag, bodyHash);
		if(!hashOk)
			throw new PermfailException(Configuration.getPermfailMessage("inval_body_hash"));
		// since the body hash is ok it is time to create the canonicalized header
		// and verify the signature.
		log.debug("canon header...");
		String headerCanonMode = dkimHeader.getHeaderCanonMode();
		String canonHeader = createCanonicalizedHeader(headerCanonMode, false);
		log.debug("Canonicalized Header: " + canonHeader);
		// and finally verify the signature...
		log.debug("verifySignature...");
		boolean signatureIsValid = verifySignature(canonHeader, publicKey);
		if(!signatureIsValid)
			throw new PermfailException(Configuration.getPermfailMessage("inval_signature"));
	}
	
	/**
	 * This method creates a canonicalized header hash using the simple mode. 
	 * Therefore the header remains unchanged
	 * 
	 * @param header2hash
	 * 		the header lines of the header, and the current dkim-header 
	 * 		without terminating CRLF
	 * @return
	 * 		the canonicalized header 
	 */
	private String createSimpleCanonicalizedHeader(String header2hash){
		return header2hash;
	}
	
	/**
	 * method to create the relaxed header canonicalization
	 * 
	 * @param header2hash
	 * 		the header-lines
	 * @return
	 * 		the modified header
	 */
	private String createRelaxedCanonicalizedHeader(String header2hash){
		// change header field names to lower case
		header2hash = convertFieldNamesToLowerCase(header2hash);
		// if folding of header lines exists those folds must be removed
		header2hash = unfoldHeaderLines(header2hash);
		// just one sequence of WSP is allowed -> remove others
		header2hash = removeWSPSequenceFromString(header2hash);
		// remove WSP from end of lines
		header2hash = removeWhitespacesFromEndOfLines(header2hash);
		// now we must remove white-spaces around colons
		header2hash = removeWhitespacesAroundColon(header2hash);
		
		return header2hash;
	}
	
	/**
	 * this method returns the calculated body hash from the corresponding
	 * InputStream
	 * 
	 * @param canonBody
	 * 		the inputstream to be hashed
	 * @return
	 * 		the corresponding bodyhash in base 64
	 * 
	 * @throws PermfailException
	 * 		any exception thrown during hash-calculation is converted to a 
	 * 		permfailException	
	 */
	private String computeBodyHashFromStream(InputStream canonBody) throws PermfailException{
		// now get the corresponding hash alg.
		// but first it is necessary to check whether a limit is specified
		String lTag = dkimHeader.getBodyLength();
		int bodyLength = -1;
		if(lTag != null)
			bodyLength = Integer.parseInt(lTag);
		
		String algorithm = dkimHeader.getHashAlg();
		MessageDigest hashAlg = null;
		try {
			if(algorithm.compareTo(ALG_SHA256) == 0)
				hashAlg = MessageDigest.getInstance("SHA-256");
			if(algorithm.compareTo(ALG_SHA1) == 0)
				hashAlg = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new PermfailException(
					Configuration.getPermfailMessage("unexpected_error"));
		}
		
		int cnt = 0;
		int r = 0;
		byte[] buffer = new byte[32768];
		try {
			while((r = canonBody.read(buffer)) >= 0){
				if(bodyLength != -1 && cnt + r > bodyLength){
					if(cnt < bodyLength){
						hashAlg.update(buffer, 0, bodyLength-cnt);
						cnt += bodyLength - cnt;
					}
				}
				else{
					hashAlg.update(buffer, 0, r);
					cnt += r;
				}
			}
		} catch (IOException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		log.debug("Number of bytes provided to hashalg: " + cnt);
		
		byte[] hash = hashAlg.digest();
		byte[] base64Hash = Util.Base64Encode(hash);
	
		return new String(base64Hash);
	}
	
	/**
	 * method to compare the two hash values. Therefore it is necessary to 
	 * check whether both values are valid base 64 values
	 *  
	 * @param val1
	 * 		first hash value
	 * @param val2
	 * 		second hash value
	 * @return
	 * 		true if values are ok, false otherwise
	 */
	private boolean compareHashValues(String val1, String val2){
		if(val1 == null || val2 == null) return false;
		if(!AppsUtils.checkBase64Value(val1) || !AppsUtils.checkBase64Value(val2))
			return false;
		return (val1.replaceAll("\\s","").compareTo(val2.replaceAll("\\s","")) == 0);
	}
		
	/**
	 * creates the signature of the canonicalized header hash and returns it
	 * as string
	 *  
	 * @param header2sign
	 * 		canonicalized header hash
	 * 
	 * @return
	 * 		signature (base 64 encoded)
	 * @throws PermfailException
	 * 		any exception occurring during creation of the signature results in
	 * 		a permfail		
	 */
	private String createSignature(String header2sign, ASN1Object privateKey) throws PermfailException{
		Signature sig = null;
		try {
			String hashAlg = dkimHeader.getHashAlg();
			String sigAlg = dkimHeader.getSigAlg();
			// select the algorithms according to the dkim-header values
			if(hashAlg.compareTo(ALG_SHA256) == 0 && sigAlg.compareTo(ALG_RSA) == 0)
				sig = Signature.getInstance(SIG_MODE_SHA256RSA);
			if(hashAlg.compareTo(ALG_SHA1) == 0 && sigAlg.compareTo(ALG_RSA) == 0)
				sig = Signature.getInstance(SIG_MODE_SHA1RSA);
		} 
		catch (NoSuchAlgorithmException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		// getPrivKey...
		RSAPrivateKey key = null;
		try {
			key = new RSAPrivateKey(privateKey);
		} catch (InvalidKeyException e1) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		try {
			sig.initSign(key);
		} catch (InvalidKeyException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		try {
			sig.update(header2sign.getBytes());
		} catch (SignatureException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		byte[] signResult = null;
		try {
			signResult = sig.sign();
		} catch (SignatureException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		return Util.toBase64String(signResult);
	}
	
	/**
	 * method to do all the steps that will verify the signature of the
	 * canonicalized header hash against the signature.
	 *  
	 * @param header2verify
	 * 		hash value of header (canonicalized)
	 * @param publicKey
	 * 		public key to verify the signature against
	 * @return
	 * 		true if the signature is valid, false otherwise
	 * @throws PermfailException
	 * 		if any exception occurs during signature check a permfail 
	 * 		exception will be thrown
	 */
	private boolean verifySignature(String header2verify, ASN1Object publicKey) throws PermfailException{
		Signature sig = null;
		// get sig-value from dkim-header string to verify the signature to it.
		log.debug("get sigVal from dkimHeader...");
		String sigVal = dkimHeader.getSignatureValue();
		byte[] sigValBytes = null;
		try {
			sigValBytes = Util.Base64Decode(sigVal.replaceAll("\\s", "").getBytes());
		} catch (Base64Exception e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		log.debug("get algos from dkim-header...");
		// construct algos-value depending on the dkim-header field values
		try {
			String hashAlg = dkimHeader.getHashAlg();
			String sigAlg = dkimHeader.getSigAlg();
			// select the algorithms according to the dkim-header values
			if(hashAlg.compareTo(ALG_SHA256) == 0 && sigAlg.compareTo(ALG_RSA) == 0)
				sig = Signature.getInstance(SIG_MODE_SHA256RSA);
			if(hashAlg.compareTo(ALG_SHA1) == 0 && sigAlg.compareTo(ALG_RSA) == 0)
				sig = Signature.getInstance(SIG_MODE_SHA1RSA);
		} 
		catch (NoSuchAlgorithmException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		//initialize pubkey
		log.debug("retrieve public key...");
		RSAPublicKey key = null;
		try {
			key = new RSAPublicKey(publicKey);
		} catch (InvalidKeyException e1) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		log.debug("init verify...");
		try {
			sig.initVerify(key);
		} catch (InvalidKeyException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		log.debug("provide bytes...");
		// hand the header over to get a valid signature
		try {
			sig.update(header2verify.getBytes());
		} catch (SignatureException e) {
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		boolean result = false;
		log.debug("verify...");
		try {
			result = sig.verify(sigValBytes);
		} catch (SignatureException e) {
			log.debug("Exception while verification: ", e);
			throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
		}
		
		log.debug("result of verification: " + result);
		
		return result;
	}
	
	/**
	 * This method removes all whitespace (WSP) characters from the end of all
	 * lines in the range of the given string value.
	 * 
	 * @param body
	 * 		the body as string to be modified
	 * @return
	 * 		the body with removed whitespaces at end of lines
	 */
	private String removeWhitespacesFromEndOfLines ( String body){
		String currentLine;
		StringBuffer newBody = new StringBuffer();
		
		StringTokenizer tokenizer = new StringTokenizer(body, CRLF, true);
		while(tokenizer.hasMoreTokens()){
			currentLine = tokenizer.nextToken();
			newBody.append(AppsUtils.removePatternFromEndOfLine(currentLine, WSP));
		}
		
		return newBody.toString();
	}
	
	/**
	 * method to replace the expression "whitespace-1*" by blank. 
	 * 
	 * @param input
	 * 		header string to be modified
	 * @return
	 * 		modified header string
	 */
	private String removeWSPSequenceFromString(String input){
		return input.replaceAll("(" + WSP + ")+", " ");
	}
	
	/**
	 * this method changes the names of the header fields to lower case
	 *  
	 * @param input
	 * 		the string to be modified
	 * @return
	 * 		the modified header lines
	 */
	private String convertFieldNamesToLowerCase(String input){
		StringBuffer newHeader= new StringBuffer();
		String currentLine;
		StringTokenizer tokenizer = new StringTokenizer(input, CRLF);
		
		while(tokenizer.hasMoreTokens()){
			currentLine = tokenizer.nextToken();
			// check if part of a multiline or an extra header line
			if(AppsUtils.stringStartsWith(currentLine, WSP)){
				newHeader.append(currentLine);
				newHeader.append(CRLF);
				continue;
			}
			// an extra header line -> get the field name and change it's case
			int colonInd = currentLine.indexOf(":");
			String fieldName = currentLine.substring(0, colonInd);
			String newFieldName = fieldName.toLowerCase();
			
			String newLine = newFieldName 
								+ currentLine.substring(colonInd, currentLine.length());
			newHeader.append(newLine);
			newHeader.append(CRLF);
		}	
		return newHeader.toString();
	}
	
	/**
	 * method to "unfold" the header lines of the given string.
	 * If a line can be identified as multiline field the ending "\r\n" is 
	 * replaced by nothing so it will be "unfolded"
	 * 
	 * @param input
	 * 		the header string to be unfolded
	 * @return
	 * 		the unfolded string
	 */
	private String unfoldHeaderLines(String input){
		// create tokenizer to extract all fields
		StringTokenizer tok = new StringTokenizer(input, CRLF);
		StringBuffer newHeader = new StringBuffer();
		// add the first token
		String firstToken = tok.nextToken();
		newHeader.append(firstToken);
		String currentToken; 
		// now as long as there are tokens left...
		while(tok.hasMoreTokens()){
			currentToken = tok.nextToken();
			if(currentToken.startsWith(" ") || currentToken.startsWith("\t"))
				newHeader.append(currentToken);
			else
				newHeader.append(CRLF).append(currentToken);
		}
				
		return newHeader.toString();
	}
	
	/**
	 * method to increase performance this method uses a String tokenizer to
	 * parse the header lines and removes the whitespaces around the colon
	 * in each parsed line
	 * 
	 * @param header2hash
	 * 		the string which WSPs need to be removed
	 * @return
	 * 		the modified string
	 */
	private String removeWhitespacesAroundColon(String header2hash){
		String pattern = "([ \\t])*:([ \\t])*";
		StringBuffer buf = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(header2hash, CRLF);
		while(tokenizer.hasMoreTokens()){
			String currentToken = tokenizer.nextToken();
			String newLine = currentToken.replaceFirst(pattern, ":");
			buf.append(newLine);
			if(tokenizer.hasMoreTokens()){
				buf.append(CRLF);
			}
		}
		
		return buf.toString();
	}
	
	/* ==================== getter and setter methods ==================== */
	public InputStream getBody() {
		return body;
	}
	
	public void setBody(InputStream body) {
		this.body = body;
	}

	public DKIMHeader getDkimHeader() {
		return dkimHeader;
	}

	public void setDkimHeader(DKIMHeader dkimHeader) {
		this.dkimHeader = dkimHeader;
	}

	public MailHeader getHeader() {
		return header;
	}

	public void setHeader(MailHeader header) {
		this.header = header;
	}
}
