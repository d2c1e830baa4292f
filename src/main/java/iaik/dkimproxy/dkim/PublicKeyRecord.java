package iaik.dkimproxy.dkim;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.exceptions.PermfailException;
import iaik.dkimproxy.util.AppsUtils;
import iaik.dkimproxy.util.SyntaxChecker;
import iaik.utils.Util;

import java.net.IDN;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * PublicKeyRecord is responsible for loading data from a DNS-record to process
 * it in order to extract and prepare relevant information on the public key that belongs to the 
 * DKIM signature header that was be provided upon creating of an instance of class PublicKeyRecord
 */
public class PublicKeyRecord {

	/**
	 * The logger instance to use
	 */
	private static final Logger log = Logger.getLogger(PublicKeyRecord.class);
	
	/**
	 * Constant defining the domain part part of any relevant DNS-query
	 */
	private static final String DKIM_DNS_DOMAIN = "_domainkey";
	
	/**
	 * Constants for parsing of the retrieved tag-value list from the DNS-record
	 */
	private static final String TAG_LIST_SEPARATOR = "\\;";
	private static final String TAG_LIST_ASSIGNATION = "=";
	
	
	/**
	 * Constant for the "s" (all serivce types) key record tag to be parsed 
	 */
	private static final String SERVICETYPE_TAG_SEPARATOR = ":";
	private static final String SERVICETYPE_WILDCARD = "*";
	
	/**
	 * Constant for the "t" (flags) key record tag to be parsed
	 */
	private static final String FLAGS_TAG_SEPARATOR = ":";
	private static final String FLAGS_TAG_TESTING = "y";
	private static final String FLAGS_TAG_NOSUBDOMAIN = "s";
	
	/**
	 * Constants for the key record tag-names respectively
	 */
	private static final String VERSION_TAG_NAME 				= "v";
	private static final String GRANULARITY_TAG_NAME 			= "g";
	private static final String HASHALG_TAG_NAME 				= "h";
	private static final String KEYTYPE_TAG_NAME 				= "k";
	private static final String NOTES_TAG_NAME 					= "n";
	private static final String PUBKEY_TAG_NAME 				= "p";
	private static final String SERVICETYPE_TAG_NAME 			= "s";
	private static final String FLAGS_TAG_NAME 					= "t";
	
	/**
	 * Constant for the query-method to be used for retrieving the public key
	 */
	private static final String QUERY_DEFAULT = "dns/txt";
	
	/**
	 * The map holding the key record tag-name value pairs as strings (as returned 
	 * by querying the DNS servers) 
	 */
	private HashMap<String, String> recordTags;
	
	/**
	 * The prepared DKIM header holding the necessary information on the public key record and 
	 * in order to retrieve it from the DNS needed for verification purposes
	 */
	private DKIMHeader dkimHeader;
	
	/**
	 *  the holder for the publickey ASN.1
	 */
	private ASN1Object publicKey;
	
	/**
	 * Creates an instance of PublicKeyRecord - will throw an exception in if the key retrieval 
	 * and evaluation fails
	 * @param header the prepared DKIM header from which public key record relevant values will be extracted 
	 * @throws PermfailException thrown in case of problems in the retrieval or evaluation of the key
	 */
	public PublicKeyRecord(DKIMHeader header) throws PermfailException {
		this.dkimHeader = header;
		this.recordTags = new HashMap<String, String>();
		
		this.retrievePublicKey(); //also parses the tags of the received key record
		//validate the parsed tags against the record syntax and the values given in the header
		this.validateKeyRecord();
		this.publicKey = this.createPublicKeyFromTagList();
		
	}
	
	/**
	 * Executes a query using the relevant information from the DKIM header provided upon
	 * instantiation of the PublicKeyRecord
	 * This function works only without DNSSec for now 
	 * @return true if a DNS-record was returned successfully, else false
	 * @throws NamingException in case of accessing problems so that DNS query returns no result
	 */
	private boolean queryPublicKeyFromDNSviaTXT() throws NamingException {
		try {
			//Initialize relevant parameters from the header and changes them a little if necessary
			String domain = this.dkimHeader.getDomain().trim();
			String selector = this.dkimHeader.getSelector().trim();
			
			//prepare the query
			String query = selector + "." + DKIM_DNS_DOMAIN + "." + domain;
			Lookup l = new Lookup(query, Type.TXT, DClass.IN);
			l.setResolver (new SimpleResolver(Configuration.getDNSServerName()));
			l.run();
	
			if (l.getResult() != Lookup.SUCCESSFUL) {
				return false;
			}else {
				String dnsResponse = l.getAnswers()[0].rdataToString();
				log.debug("DNS-Response: " + dnsResponse);
				
				//Remove quotation marks and whitespace
				dnsResponse = dnsResponse.replaceAll("\"", "");
				dnsResponse = dnsResponse.replaceAll("\\s", "");
				
				log.debug("prepared dns-response: " + dnsResponse);
				
				//check the received tag-value list, if it is well-formed
				if (!SyntaxChecker.checkTagValueList(dnsResponse)) {
					return false;
				}
				this.recordTags = AppsUtils.parseTagList(dnsResponse, TAG_LIST_SEPARATOR, TAG_LIST_ASSIGNATION);
				if (this.recordTags.get(VERSION_TAG_NAME) != null) {//version tag is optional but if it exists must be declared first
					if (dnsResponse.startsWith("v=")) {
						return true;
					}else {
						return false;
					}
				}else {
					return true;
				}
			}
		} catch (TextParseException e) {
			return false;
		} catch (UnknownHostException e1) {
			return false;
		}
	}
	
	/**
	 * Invokes all verification functions necessary to ensure that all tags of the key record 
	 * are well-formed and their values are conforms to the current settings and DKIM header
	 * @throws PermfailException
	 */
	private void validateKeyRecord() throws PermfailException {
		this.verifyVersionTag();
		this.verifyGranularityTag();
		this.verifyHashAlgorithmTag();
		this.verifyKeyTypeTag();
		this.verifyNoteTag();
		this.verifyPublicKeyTag();
		this.verifyServiceType();
		this.verifyFlags();
	}
	
		
	private ASN1Object createPublicKeyFromTagList() {
		//returns null if the key data cannot be DER-decoded
		byte[] key = null;
		ASN1Object pubkey = null;
		String pVal = this.recordTags.get(PUBKEY_TAG_NAME).trim();
		//decode the string value of the p-tag as base64
		key = Util.decodeByteArray(pVal);
		// create the ASN.1 object out of the DER-encoded key
		try {
			pubkey = DerCoder.decode(key);
		} catch (CodingException e) {
			return null;
		}
		return pubkey;
	} 
	
	/**
	 * Verifies the version tag v (if existing)
	 * @throws PermfailException in case of the tag is existing but not well formed or not supported
	 */
	private void verifyVersionTag() throws PermfailException {
		String vTag = this.recordTags.get(VERSION_TAG_NAME);
		if (vTag == null) { //no version-tag specified => no error
			return;
		}
		
		vTag = vTag.trim();
		if (!SyntaxChecker.checkKeyRecordVersion(vTag)) { //Version tag is not well-formed => Error
			throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
		}
		
		//Check if the version is supported by the current implementation
		boolean versionOk = false;
		Collection supportedVersions = Configuration.getConfigValuesOfCategory("DKIM/supported_values/key_record_versions");
		for (Iterator it = supportedVersions.iterator(); it.hasNext();) {
			String currentVersion = (String) it.next();
			if (currentVersion.compareTo(vTag) == 0) {
				versionOk = true;
			}
		}
		if (!versionOk) { //if not supported => error
			throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
		}
	}
	
	/**
	 * Verifies the granularity tag g 
	 * @throws PermfailException in case of failure
	 */
	private void verifyGranularityTag() throws PermfailException {
		String gTag = this.recordTags.get(GRANULARITY_TAG_NAME);
		if (gTag != null) {
			gTag = gTag.trim();
			//Step one: check if the specified gTag is well-formed
			if (!SyntaxChecker.checkKeyRecordGranularity(gTag)) {
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
			
			//Step two: Verify if the provided identity (if present) matches the key granularity
			String iTag = this.dkimHeader.getIdentifier();
			if (iTag == null) {
				return;
			}
			String gTagRegEx = granularityToRegex(gTag);
			//Compile regular expression
			Pattern pat = Pattern.compile(gTagRegEx);
			//Compare the compiled regEx with the local part of the identity
			Matcher matcher = pat.matcher(iTag.substring(0, iTag.indexOf(DKIMHeader.IDENTITY_TAG_SEPARATOR)));
			if (!matcher.matches()) {
				throw new PermfailException(Configuration.getPermfailMessage("inapp_key")); //Inappropriate key for the provided header
			}
		}
		
	}
	
	/**
	 * Builds a regular expression from a granularity value in which '*' matches
	 * any sequence of characters and all other characters match literally
	 * @param gTag the granularity value
	 * @return the regular expression
	 */
	private static String granularityToRegex(String gTag) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int idx;
		while ((idx = gTag.indexOf('*', start)) >= 0) {
			if (idx > start) {
				sb.append(Pattern.quote(gTag.substring(start, idx)));
			}
			sb.append(".*");
			start = idx + 1;
		}
		if (start < gTag.length()) {
			sb.append(Pattern.quote(gTag.substring(start)));
		}
		return sb.toString();
	}
	
	/**
	 * Verifies the hash algorithm tag h
	 * @throws PermfailException in case of failure
	 */
	private void verifyHashAlgorithmTag() throws PermfailException {
		String hTag = this.recordTags.get(HASHALG_TAG_NAME);
		if (hTag != null) {
			hTag = hTag.trim();
			
			boolean syntaxOk = SyntaxChecker.checkKeyRecordHashAlgorithmTag(hTag);
			if (!syntaxOk) {
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
			StringTokenizer tok = new StringTokenizer(hTag, ":");
			
			Collection supportedVersions = Configuration.getConfigValuesOfCategory("DKIM/supported_values/key_record_hash_algs");
			boolean allAlgsKnown = true;
			
			while (tok.hasMoreTokens()) {
				String currentAlg = tok.nextToken().trim();
				boolean currentAlgKnown = false;
				for(Iterator it = supportedVersions.iterator(); it.hasNext();) {
					String currentVal = ((String)it.next()).trim();
					if (currentVal.compareTo(currentAlg) == 0) {
						currentAlgKnown = true;
					}
				}
				allAlgsKnown = allAlgsKnown && currentAlgKnown;
			}
			if (!allAlgsKnown) {
				throw new PermfailException(Configuration.getPermfailMessage("incomp_hash_alg"));
			}
			
			// Hash algorithm must match the one used while signing;
			String aTag = this.dkimHeader.getAlgorithm();
			String hashAlg = aTag.substring(aTag.indexOf(DKIMHeader.ALG_TAG_SEPARATOR)+1);
			StringTokenizer tokenizer = new StringTokenizer(hTag, ":");
			
			boolean hashAlgOk = false;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.trim().compareTo(hashAlg) == 0) {
					hashAlgOk = true;
				}
			}
			
			if (!hashAlgOk) {
				throw new PermfailException(Configuration.getPermfailMessage("inapp_hash_alg")); 
			}
		}
		
	}

	/**
	 * Verifies the key type tag k
	 * @throws PermfailException in case of failure
	 */
	private void verifyKeyTypeTag() throws PermfailException {
		String kTag = this.recordTags.get(KEYTYPE_TAG_NAME);
		if (kTag != null) {
			kTag = kTag.trim();
			
			boolean syntaxOk = SyntaxChecker.checkKeyRecordKeyType(kTag);
			if (!syntaxOk) { //Key-type is not well-formed => error
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
			
			//check if the specified key type is supported by the current implementation
			Collection supportedAlgs = Configuration.getConfigValuesOfCategory("DKIM/supported_values/key_record_algs");
			boolean algKnown = false;
			for (Iterator it = supportedAlgs.iterator(); it.hasNext();) {
				String currentAlg = ((String) it.next()).trim();
				if (currentAlg.compareTo(kTag) == 0) {
					algKnown = true;
				}
			}
			if (!algKnown) { //return error if unknown
				throw new PermfailException(Configuration.getPermfailMessage("incompatible_alg"));
			}
			
			//Both, key-type and alg tag in the DKIM-Signature header must match
			String aTag = this.dkimHeader.getAlgorithm();
			String alg = aTag.substring(0, aTag.indexOf(DKIMHeader.ALG_TAG_SEPARATOR));
			boolean kTagOk = false;
			if (alg.compareTo(kTag) == 0) {
				kTagOk = true;
			}
			if (!kTagOk) { //algorithms do not match => error
				throw new PermfailException(Configuration.getPermfailMessage("inapp_key_alg"));
			}
		}
	}
	
	/**
	 * Verifies the note tag n (if existing)
	 * @throws PermfailException
	 */
	private void verifyNoteTag() throws PermfailException {
		String nTag = this.recordTags.get(NOTES_TAG_NAME);
		if (nTag != null) {
			nTag = nTag.trim();
			
			boolean syntaxOk = SyntaxChecker.checkKeyRecordNote(nTag);
			if (!syntaxOk) { //note tag is ill-formed => error
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
		}
	}
	
	/**
	 * Verifies the public key tag p
	 * @throws PermfailException in case of failure
	 */
	private void verifyPublicKeyTag() throws PermfailException {
		String pTag = this.recordTags.get(PUBKEY_TAG_NAME);
		if (pTag != null) {
			pTag = pTag.trim();
			
			if (pTag.length() == 0) { //key has been revoked
				throw new PermfailException(Configuration.getPermfailMessage("key_revoked"));
			}
			
			if (!AppsUtils.checkBase64Value(pTag)) {
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
		} else {
			//if p tag is missing => syntax error, the key is not revoked.
			throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
		}
	}
	
	/**
	 * Verifies the service type tag s
	 * @throws PermfailException in case of failure
	 */
	private void verifyServiceType() throws PermfailException {
		String sTag = this.recordTags.get(SERVICETYPE_TAG_NAME);
		if (sTag != null) {
			sTag = sTag.trim();
			//syntax check for the specified s tag
			boolean syntaxOk = SyntaxChecker.checkKeyRecordServiceTypes(sTag);
			if (!syntaxOk) { //syntax error
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
			
			//check if at least one service type is supported
			Collection serviceTypes = Configuration.getConfigValuesOfCategory("DKIM/supported_values/key_record_service_types");
			StringTokenizer tok = new StringTokenizer(sTag, SERVICETYPE_TAG_SEPARATOR);
			boolean typeIsSupported = false;
			while (tok.hasMoreTokens()) {
				String current = tok.nextToken().trim();
				if (current.equalsIgnoreCase(SERVICETYPE_WILDCARD)) {
					typeIsSupported = true;
					break;
				}
				for (Iterator it = serviceTypes.iterator(); it.hasNext();) {
					if (((String)it.next()).trim().compareTo(current) == 0) {
						typeIsSupported = true;
					}
				}
			}
			if (!typeIsSupported) { //service type is not supported => error
				throw new PermfailException(Configuration.getPermfailMessage("incomp_service_type"));
			}
			
		}
	}
	
	/**
	 * Verifies the flags tag t 
	 * @throws PermfailException in case of failure
	 */
	private void verifyFlags() throws PermfailException {
		String tTag = this.recordTags.get(FLAGS_TAG_NAME);
		if (tTag != null) {
			tTag = tTag.trim();
			
			//check syntax of t tag value
			boolean syntaxOk = SyntaxChecker.checkKeyRecordFlags(tTag);
			if (!syntaxOk) { //syntax error
				throw new PermfailException(Configuration.getPermfailMessage("key_syntax_error"));
			}
			boolean flagsOk = true;
			StringTokenizer tok = new StringTokenizer(tTag, FLAGS_TAG_SEPARATOR);
			while(tok.hasMoreTokens()) {
				//We know about the following flags:
				//y - testing mode at this domain, do not treat failures as if DKIM is not implemented
				//s - no sub-domains may get signed
				String currentFlag = tok.nextToken().trim();
				if (currentFlag.compareTo(FLAGS_TAG_TESTING) == 0) {
					
				}
				if (currentFlag.compareTo(FLAGS_TAG_NOSUBDOMAIN) == 0) {
					String iTag = this.dkimHeader.getIdentifier();
					String dTag = this.dkimHeader.getDomain().trim();
					
					if (iTag != null) { //identifier present
						String iValDomain = IDN.toASCII(iTag.substring(iTag.indexOf(DKIMHeader.IDENTITY_TAG_SEPARATOR)+1));
						flagsOk = IDN.toASCII(dTag).compareTo(iValDomain) == 0;
					}
				}
			}
			if (!flagsOk) { //throw error
				throw new PermfailException(Configuration.getPermfailMessage("inval_identity")); 
			}
		}
	}
	
	/**
	 * Recieves the public key by different methods depending on the query-method-tag q of the
	 * given DKIM header.
	 * Until now, only receiving of the public key via DNS-TXT records is supported
	 * @throws PermfailException if a failure occurs and the key (or any key related to the given
	 * DKIM header) can not be loaded
	 */
	private void retrievePublicKey() throws PermfailException {
		boolean queryOk = false;
		
		String queryMethod = this.dkimHeader.getQueryMethod();
		if (queryMethod != null) {
			
			if (queryMethod.compareTo(QUERY_DEFAULT) != 0) {
				try {
					queryOk = this.queryPublicKeyFromDNSviaTXT();
				} catch (NamingException e) {
					throw new PermfailException(Configuration.getPermfailMessage("key_unavailable"));
				}
			}else {
				try {
					queryOk = this.queryPublicKeyFromDNSviaTXT();
				} catch (NamingException e) {
					throw new PermfailException(Configuration.getPermfailMessage("key_unavailable"));
				}
			}
		}else {
			try {
				queryOk = this.queryPublicKeyFromDNSviaTXT();
			} catch (NamingException e) {
				throw new PermfailException(Configuration.getPermfailMessage("key_unavailable"));
			}
		}
		
		if (!queryOk) {
			throw new PermfailException(Configuration.getPermfailMessage("key_unavailable"));
		}
		
	}

	/**
	 * Simple accessor-method retrieving the public key
	 * @return the public key that has been stored within this instance
	 */
	public ASN1Object getPublicKey() {
		return publicKey;
	}

	/**
	 * Sets the public key which is coded in ASN1-format
	 * @param publicKey
	 */
	public void setPublicKey(ASN1Object publicKey) {
		this.publicKey = publicKey;
	}
	
	
}
