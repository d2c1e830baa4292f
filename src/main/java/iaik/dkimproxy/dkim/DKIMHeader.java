package iaik.dkimproxy.dkim;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.exceptions.PermfailException;
import iaik.dkimproxy.proxy.MailHeader;
import iaik.dkimproxy.proxy.Rfc822Header;
import iaik.dkimproxy.util.AppsUtils;
import iaik.dkimproxy.util.SyntaxChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a data representation of a DKIM header. Along with the data, this 
 * class also provides some helper methods. 
 *
 */
public class DKIMHeader {
	
	public static final String TAG_LIST_SEPARATOR = ";";
	public static final String TAG_LIST_ASSIGNATION_SIGN = "=";
	
	public static final String VERSION_TAG_NAME = "v";
	public static final String ALGORITHM_TAG_NAME = "a";
	public static final String SIGDATA_TAG_NAME = "b";
	public static final String BODYHASH_TAG_NAME = "bh";
	public static final String CANON_TAG_NAME = "c";
	public static final String DOMAIN_TAG_NAME = "d";
	public static final String HEADERLIST_TAG_NAME = "h";
	public static final String IDENTITY_TAG_NAME = "i";
	public static final String LENGTH_TAG_NAME = "l";
	public static final String QUERY_TAG_NAME = "q";
	public static final String SELECTOR_TAG_NAME = "s";
	public static final String TIMESTAMP_TAG_NAME = "t";
	public static final String EXPIRATION_TAG_NAME = "x";
	public static final String COPIEDHEADER_TAG_NAME = "z";
	
	public static final String HEADER_LIST_SEPARATOR = ":";
	public static final String IDENTITY_TAG_SEPARATOR = "@";
	public static final String CANON_TAG_SEPARATOR = "/";
	public static final String ALG_TAG_SEPARATOR = "-";
	
	public static final String FROM_FIELD = "From";
	
		
	/**
	 * Holds the names and values of the DKIM header.
	 */
	private HashMap<String, String> tags;
	
	/**
	 * The original Rfc822Header of this DKIM header.
	 */
	private Rfc822Header originalHeader;
	
	/**
	 * The parent object which holds all headers of the current mail.
	 */
	private MailHeader parent;
	
	/**
	 * The number of "our" DKIM header in the parent MailHeader.
	 */
	private int dkimHeaderNumber;
	
	/**
	 * The body of the current mail.
	 */
	private InputStream mailBody;
	
	
	
	/**
	 * Creates a new DKIMHeader object from a given Rfc822Header.
	 * The given header is not checked if it is a valid DKIM header.
	 * @param header the Rfc822Header of this DKIMHeader.
	 * @param parent the mail headers of the parent mail.
	 * @param num the number of *our* DKIM header in the MailHeader.
	 * @param body the body of the current mail.
	 */
	public DKIMHeader(Rfc822Header header, MailHeader parent, int num, InputStream body) {
		this.originalHeader = header;
		this.parent = parent;
		this.mailBody = body;
		this.dkimHeaderNumber = num;
		
		// all information are stored in the value of the Rfc822Header,
		// extract the tag-list.
		tags = new HashMap<String, String>();
		String tagList = header.getValue();
		HashMap<String, String> parseResult = AppsUtils.parseTagList(tagList, TAG_LIST_SEPARATOR, TAG_LIST_ASSIGNATION_SIGN);
		
		// add all values from the HashMap returned from parseTagList to our HashMap
		Iterator<String> it = parseResult.keySet().iterator();
		while (it.hasNext()) {
			String currentKey = it.next();
			tags.put(currentKey, parseResult.get(currentKey));
		}
	}
	
	
	
	/**
	 * This method performs all tests specified in the DKIM specification to validate
	 * a DKIM header.
	 * @throws PermfailException if any test fails.
	 */
	public void validateFields() throws PermfailException {	
		
		// the tag-list is syntactically incorrect
		boolean correctTagList = SyntaxChecker.checkTagValueList(originalHeader.getValue());
		if (!correctTagList) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
		
		
		// if there are any duplicate tag names the header is invalid
		boolean hasDuplicates = AppsUtils.tagListHasDuplicates(originalHeader.getValue(), 
		                                                       TAG_LIST_SEPARATOR, 
																TAG_LIST_ASSIGNATION_SIGN);
		if (hasDuplicates)
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		
				
		checkAlgorithm();
				
		checkVersion();
		
		checkSignatureValue();
		
		checkHashValue();
						
		checkCanonicalizationValue();
		
		checkDomainValue();
		
		checkHeaderListValue();
		
		checkIdentityValue();
		
		checkBodyLengthValue();
			
		checkQueryValue();
		
		checkSelectorValue();
		
		checkTimestampValue();

		checkExpirationValue();
				
		checkCopiedHeaderValue();
				
	}
	
	@Override
	public String toString() {
		 
		StringBuffer str = new StringBuffer();
		
		str.append("Tag-list of this DKIMHeader object:\n\n"); 
		 
		Iterator<String> it = tags.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			str.append("key: " + key + "  value: " + tags.get(key) + "\n");
		}
		
		return str.toString();
	}
	
	
	
	/**
	 * Checks whether the DKIM version which is required to validate this (or to 
	 * sign the current mail) provided by this DKIM header is syntactically correct
	 * and if the version is supported by the program.
	 * @throws PermfailException if the value is invalid (i.e. the version is not supported
	 *         by this program or if the value is not syntactically correct).
	 */
	private void checkVersion() throws PermfailException {
		
		String vTag = tags.get(VERSION_TAG_NAME);
		
		
		if (vTag == null)
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		
		vTag = vTag.trim();
		
		
		// the version is not correct
		boolean syntaxOk = SyntaxChecker.checkVersionValue(vTag);
		if (!syntaxOk)
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		
		
		
		Collection supportedVersions = Configuration.getConfigValuesOfCategory(
				"DKIM/supported_values/dkim_versions");
		
		Iterator it = supportedVersions.iterator();
		boolean versionIsValid = false;
		while (it.hasNext()) {
			String currentVersion = (String)it.next();
			if (currentVersion.compareTo(vTag) == 0) {
				versionIsValid = true;
			}
		}
		
		if (!versionIsValid)
			throw new PermfailException(Configuration.getPermfailMessage("incompatible_version"));
		
	}
	

	/**
	 * This method checks if the algorithm value of this DKIM header is supported
	 * by this application and if the value is syntactically correct.
	 * @throws PermfailException if the algorithm is not supported or if the value
	 *         is invalid.
	 */
	private void checkAlgorithm() throws PermfailException {
		
		String aTag = tags.get(ALGORITHM_TAG_NAME);
		if (aTag == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		
		aTag = aTag.trim();
		
		boolean syntaxCorrect = SyntaxChecker.checkAlgorithmValue(aTag);
		if (!syntaxCorrect) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
		
		Collection supportedAlgs = Configuration.getConfigValuesOfCategory(
				"DKIM/supported_values/algorithms");
		
		Iterator algIt = supportedAlgs.iterator();
		boolean algorithmIsValid = false;
		while (algIt.hasNext()) {
			String currentAlg = (String)algIt.next();
			if (currentAlg.compareTo(aTag) == 0) {
				algorithmIsValid = true;
			}
		}
		if (!algorithmIsValid) {
			throw new PermfailException(Configuration.getPermfailMessage("incompatible_alg"));
		}
	}
	
	
	
	
	
	/**
	 * This method ensures that the signature value of the current DKIM header is
	 * syntactically valid (the signature data is a valid base64 string).
	 * @throws PermfailException if the value is missing or if the value is syntactically
	 *         incorrect.
	 */
	private void checkSignatureValue() throws PermfailException {
		
		String sigValue = tags.get(SIGDATA_TAG_NAME);
		
		if (sigValue == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		
		sigValue = sigValue.trim();
		
		boolean syntaxCorrect = AppsUtils.checkBase64Value(sigValue);
		
		if (!syntaxCorrect) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
	}
	
	
	
	/**
	 * Checks if the hash value is present and a valid base64 string.
	 * @throws PermfailException if the value is missing or syntactically incorrect.
	 */
	private void checkHashValue() throws PermfailException {
		String hashValue = tags.get(BODYHASH_TAG_NAME);
		if (hashValue == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		
		hashValue = hashValue.trim();
		
		boolean syntaxCorrect = AppsUtils.checkBase64Value(hashValue);
		if (!syntaxCorrect) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
	}
	
	
	
	/**
	 * This method checks if the canonicalization value is correct.
	 * Note: if the canonicalization algorithms are not given, the check
	 *   is skipped.
	 * @throws PermfailException if the value is incorrect.
	 */
	private void checkCanonicalizationValue() throws PermfailException {
	
		String val = tags.get(CANON_TAG_NAME);
		
		// nothing to check if no value is given
		if (val != null) {
			val = val.trim();
			
			boolean syntaxOK = SyntaxChecker.checkCanonicalizationValue(val);
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
			
			Collection canonAlgs = Configuration.getConfigValuesOfCategory(
					"DKIM/supported_values/canonicalization");
			
			Iterator canonIt = canonAlgs.iterator();
			boolean algIsValid = false;
			while (canonIt.hasNext()) {
				String currentAlg = (String)canonIt.next();
				if (currentAlg.compareTo(val) == 0) {
					algIsValid = true;
				}
			}
			if (!algIsValid) {
				throw new PermfailException(Configuration.getPermfailMessage("incompatible_canon"));
			}
		}
	}
	
	
	
	/**
	 * This method checks if the domain value of the DKIM header is present, syntactically
	 * valid and if the domain is not in the list of ignored domains of the configuration. 
	 * This test also tests if the identifier (i-tag) ends with the domain 
	 * given by the d-Tag if an identifier value is present.
	 * @throws PermfailException if the value is missing or if the value is syntactically
	 *         incorrect.
	 */
	private void checkDomainValue() throws PermfailException {
		
		String dVal = tags.get(DOMAIN_TAG_NAME);
		if (dVal == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		dVal = dVal.trim();
		dVal = toASCII(dVal);
		
		boolean syntaxCheck = SyntaxChecker.checkDomainValue(dVal);
		if (!syntaxCheck) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
		
		//	ensure that the id sub-domain and the domain given by the d-tag match
		String iVal = tags.get(IDENTITY_TAG_NAME);
		
		if (iVal != null) {
			iVal = toASCII(iVal);
			
			boolean dTagCheck = iVal.endsWith(dVal);
			if (!dTagCheck) {
				throw new PermfailException(Configuration.getPermfailMessage("domain_mismatch"));
			}
		}
		
		// ensure that this domain is no ignored domain!
		Collection ignoredDomains = Configuration.getConfigValuesOfCategory(
				"DKIM/ignored_domains");
		
		
		Iterator domainIt = ignoredDomains.iterator();
		boolean domainIgnored = false;
		while (domainIt.hasNext()) {
			String currentDomain = (String)domainIt.next();
			if (dVal.compareTo(currentDomain) == 0) {
				domainIgnored = true;
			}
		}
		if (domainIgnored) {
			throw new PermfailException(Configuration.getPermfailMessage("domain_ignored"));
		}
		
	}
	
	
	
	/**
	 * This method ensures that the Header Fields (the h-tag) is minded correctly:
	 *   - the From field is required to be included!
	 *   - the number of "our" DKIM headers in the h-tag has to be correct
	 * @throws PermfailException if the value is missing or if the value is syntactically
	 *         incorrect.
	 */
	private void checkHeaderListValue() throws PermfailException {
		String hVal = tags.get(HEADERLIST_TAG_NAME);
		
		if (hVal == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		
		hVal = hVal.trim();
		
		boolean syntaxOK = SyntaxChecker.checkHeaderListValue(hVal);
		if (!syntaxOK) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
		
		// count dkim-header tags
		int numDkimHeadersTotal = parent.getAll(Configuration.getDKIMProperty("dkim_header_name"), true).size();
		
		StringTokenizer tokenizer = new StringTokenizer(hVal, HEADER_LIST_SEPARATOR);
		
		int dkimEntryCounter = 0;
		boolean fromFieldIsPresent = false;
		while (tokenizer.hasMoreTokens()) {
			String current = tokenizer.nextToken().trim();
			if (current.equalsIgnoreCase(Configuration.getDKIMProperty("dkim_header_name"))) {
				dkimEntryCounter++;
			}
			if (current.equalsIgnoreCase(FROM_FIELD)) {
				fromFieldIsPresent = true;
			}
		}
		
		if (!fromFieldIsPresent) {
			throw new PermfailException(Configuration.getPermfailMessage("from_field"));
		}
		
		boolean numberOfDkimEntriesValid = (dkimEntryCounter <= numDkimHeadersTotal - (dkimHeaderNumber + 1));
		if (!numberOfDkimEntriesValid) {
			throw new PermfailException(Configuration.getPermfailMessage("inval_dkim_header_num"));
		}
		
	}
	
	
	
	/**
	 * This method checks, if an identifier is present, whether it is syntactically
	 * correct and whether its domain is the domain given by the d-tag or a subdomain of it.
	 * @throws PermfailException if the value is syntactically incorrect or the domains
	 *         do not match.
	 */
	private void checkIdentityValue() throws PermfailException {
		String iVal = tags.get(IDENTITY_TAG_NAME);
		
		if (iVal != null) {
			iVal = iVal.trim();
			
			if (iVal.indexOf(IDENTITY_TAG_SEPARATOR) < 0) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
			// convert the IDN domain part to ASCII, for example wäre -> xn--wre-hra
			String localPart = iVal.trim().substring(0, iVal.indexOf(IDENTITY_TAG_SEPARATOR));
			String domain = iVal.trim().substring((iVal.indexOf(IDENTITY_TAG_SEPARATOR)+1));
			String transformedIVal = (localPart + IDENTITY_TAG_SEPARATOR + toASCII(domain));
			
			boolean syntaxOK = SyntaxChecker.checkIdentityValue(transformedIVal);
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
			
			// ensure that the domain of the i-tag is the domain given by the d-tag or a subdomain of it
			String dVal = tags.get(DOMAIN_TAG_NAME).trim();
			String iValDomain = toASCII(iVal.substring((iVal.indexOf(IDENTITY_TAG_SEPARATOR)+1)));
			
			String dValASCII = toASCII(dVal.trim());
			boolean dTagCheck = dValASCII.compareTo(iValDomain) == 0 || iValDomain.endsWith("." + dValASCII);
			if (!dTagCheck) {
				throw new PermfailException(Configuration.getPermfailMessage("domain_mismatch"));
			}
		}
	}
	
	
	
	/**
	 * Converts a domain to its ASCII form.
	 * @throws PermfailException if the domain has an empty or overlong label.
	 */
	private static String toASCII(String domain) throws PermfailException {
		try {
			return IDN.toASCII(domain);
		} catch (IllegalArgumentException e) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
	}
	
	
	
	/**
	 * This method checks if the body length tag is present and syntactically valid.
	 * @throws PermfailException if the value is syntactically incorrect or if the value
	 *                            exceeds the number of octets of the body.
	 */
	private void checkBodyLengthValue() throws PermfailException {
		
		String lVal = tags.get(LENGTH_TAG_NAME);
		
		if (lVal != null) {
			lVal = lVal.trim();
			
			boolean syntaxOK = SyntaxChecker.checkBodyLengthValue(lVal);
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
			
			// ensure that the length value is not longer than the actual body length
			boolean lengthIsValid = false;
			try {
				lengthIsValid = (mailBody.available() >= Long.parseLong(
					lVal.trim()));
			}catch(NumberFormatException ex) {
					throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
			}catch(IOException ex) {
				throw new PermfailException(Configuration.getPermfailMessage("unexpected_error"));
			}
			
			if (!lengthIsValid) {
				throw new PermfailException(Configuration.getPermfailMessage("inval_body_length"));
			}
		}
		
	}
	
	
	
	/**
	 * This method checks if the query tag is present and syntactically correct.
	 * @throws PermfailException if the value is syntactically incorrect.
	 */
	private void checkQueryValue() throws PermfailException {
		
		String qVal = tags.get(QUERY_TAG_NAME);		
		if (qVal != null) {
			qVal = qVal.trim();
			
			boolean syntaxOK = SyntaxChecker.checkQueryValue(qVal);
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}	
				
		}
		
	}
	
	
	
	/**
	 * This method checks if a selector value is present and if the selector
	 * syntax is valid.
	 * @throws PermfailException if the value is missing or if the value is syntactically
	 *         incorrect.
	 */
	private void checkSelectorValue() throws PermfailException {
		
		// it is required that the selector is present
		String sVal = tags.get(SELECTOR_TAG_NAME);
		if (sVal == null) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_miss_req"));
		}
		sVal = sVal.trim();
		
		// ensure that the selector has a correct syntax
		boolean syntaxOK = SyntaxChecker.checkSelectorValue(sVal.trim());
		if (!syntaxOK) {
			throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
		}
	}
	
	
	
	/**
	 * This method checks if the time stamp value is syntactically correct (the 
	 * value is not compared to the current system time!).
	 * @throws PermfailException if the value is syntactically incorrect.
	 */
	private void checkTimestampValue() throws PermfailException {
		
		String tVal = tags.get(TIMESTAMP_TAG_NAME);
		
		if (tVal != null) {
			tVal = tVal.trim();
			
			boolean syntaxOK = SyntaxChecker.checkTimestampValue(tVal.trim());
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
		}
	}
	
	
	
	/**
	 * This method ensures that the expiration timestamp is syntactically correct, not in
	 * the past and, if a timestamp is given, after that timestamp.
	 * @throws PermfailException if the timestamp is syntactically incorrect or if
	 *         xVal <= tVal or xVal lies in the past
	 */
	private void checkExpirationValue() throws PermfailException {
		
		String xVal = tags.get(EXPIRATION_TAG_NAME);
		if (xVal != null) {
			xVal = xVal.trim();
			
			boolean syntaxOK = SyntaxChecker.checkTimestampValue(xVal.trim());
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
			
			String tVal = tags.get(TIMESTAMP_TAG_NAME);
			long x = Long.parseLong(xVal.trim());
			long currentTime = System.currentTimeMillis()/1000;
			
			boolean tInXInPast = ((tVal != null && x <= Long.parseLong(tVal.trim())) || x < currentTime);
			
			if (tInXInPast) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_exp"));
			}
		}
		
	}
	
	
	
	
	/**
	 * This method checks if the value of the copied headers is syntactically correct.
	 * @throws PermfailException if the value is syntactically incorrect.
	 */
	private void checkCopiedHeaderValue() throws PermfailException {
		
		String zVal = tags.get(COPIEDHEADER_TAG_NAME);
		
		if (zVal != null) {
			zVal = zVal.trim();
			
			boolean syntaxOK = SyntaxChecker.checkCopiedHeaderValue(zVal.trim());
			if (!syntaxOK) {
				throw new PermfailException(Configuration.getPermfailMessage("sig_syntax_error"));
			}
		}
	}
	

	public String getDomain() {
		String val = tags.get(DOMAIN_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getSelector() {
		String val = tags.get(SELECTOR_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	public String getIdentifier() {
		String val = tags.get(IDENTITY_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getQueryMethod() {
		String val = tags.get(QUERY_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getAlgorithm() {
		String val = tags.get(ALGORITHM_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getBodyLength() {
		String val = tags.get(LENGTH_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getBodyHash() {
		String val = tags.get(BODYHASH_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public String getHeaderFields() {
		String val = tags.get(HEADERLIST_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public Rfc822Header getOriginalHeader() {
		return originalHeader;
	}
	
	
	public String getBodyCanonMode() {
		String val = tags.get(CANON_TAG_NAME);
		if (val == null) {
			return Configuration.getDKIMDefaultValue("canon_body");
		}else {
			val = val.trim();
			int ind = val.indexOf(CANON_TAG_SEPARATOR);
			if (ind == -1) {
				return Configuration.getDKIMDefaultValue("canon_body");
			}else {
				return val.substring(ind+1).trim();
			}
		}
	}	
	
	
	public String getHeaderCanonMode() {
		String val = tags.get(CANON_TAG_NAME);
		if (val == null) {
			return Configuration.getDKIMDefaultValue("canon_header");
		}else {
			val = val.trim();
			int ind = val.indexOf(CANON_TAG_SEPARATOR);
			if (ind == -1) {
				return val;
			}else {
				return val.substring(0, ind).trim();
			}
		}
	}
	
	public String getHashAlg() {
		String val = tags.get(ALGORITHM_TAG_NAME);
		if (val == null) {
			return null;
		}else {
			val = val.trim();
			int ind = val.indexOf(ALG_TAG_SEPARATOR);
			if (ind == -1) {
				return null;
			} else {
				return val.substring(ind+1).trim();
			}
		}
	}
	
	
	public String getSigAlg() {
		String val = tags.get(ALGORITHM_TAG_NAME);
		if (val == null) {
			return null;
		}else {
			val = val.trim();
			int ind = val.indexOf(ALG_TAG_SEPARATOR);
			if (ind == -1) {
				return null;
			} else {
				return val.substring(0, ind).trim();
			}
		}
	}
	
	
	
	/**
	 * Updates the body-hash value of this DKIM header.
	 * @param bh the new body-hash value.
	 */
	public void setBodyHash(String bh) {
		tags.put(BODYHASH_TAG_NAME, bh);
	}
	
	
	
	
	
	
	public String getHeaderWithUpdatedFields() {
		String taglist = getOriginalHeader().getOriginalValue();
		
		taglist = updateTag(taglist, SIGDATA_TAG_NAME, getSignatureValue());
		
		taglist = updateTag(taglist, BODYHASH_TAG_NAME, getBodyHash());
		
		return taglist;
	}
	
	
	public String updateTag(String taglist, String tagname, String newVal) {
		String newTagList = taglist;
		
		StringTokenizer tok = new StringTokenizer(taglist, TAG_LIST_SEPARATOR);
		
		while (tok.hasMoreTokens()) {
			String currentToken = tok.nextToken();
			
			String noWsp = currentToken.replaceAll("\\s", "");
			
			
			if (noWsp.startsWith(tagname + TAG_LIST_ASSIGNATION_SIGN)) {
				String WSP = "[ \\t]";
				String FWS = "((" + WSP + ")*[\\r][\\n])?[" + WSP + "]+";
				String pattern = "(" + FWS + ")?" + tagname + "(" + FWS + ")?" + "=" +
				                 "(" + FWS + ")?";
				
				Pattern pat = Pattern.compile(pattern);
			    Matcher matcher = pat.matcher(currentToken);
			    if (!matcher.find()) {
						return taglist;
				}
			    int start = matcher.end();
			    
			    // the old value reaches up to an optional trailing FWS at the end of the token
			    String pattern2 = "(" + FWS + ")?" + "\\z";
			    Pattern pat2 = Pattern.compile(pattern2);
			    Matcher matcher2 = pat2.matcher(currentToken);
			    matcher2.find(start);
			    int end = matcher2.start();
			    
			    // build new token
			    String partBeforeInsertion = currentToken.substring(0, start);
			    String partAfterInsertion = currentToken.substring(end, currentToken.length());
			    String newToken = partBeforeInsertion + newVal + partAfterInsertion;
			    
			    
			    int start_ind = taglist.indexOf(currentToken);
			    
			    String before = taglist.substring(0, start_ind);
			    String after = taglist.substring(start_ind + currentToken.length(), taglist.length());
				newTagList = before + newToken + after;
				
				break;
				
			}
		}
		
		return newTagList;
	}
	
	
	public String getHeaderWithRemovedSignatureValue() {
		String taglist = originalHeader.getOriginalValue();
		
		return updateTag(taglist, SIGDATA_TAG_NAME, "");
	}
	
	
	/**
	 * Returns the current value for the signature value of this
	 * DKIM header
	 * @return return the signature value of this DKIM header.
	 */
	public String getSignatureValue() {
		String val = tags.get(SIGDATA_TAG_NAME);
		return (val == null) ? null : val.trim();
	}
	
	
	public void setSignatureValue(String val) {
		tags.put(SIGDATA_TAG_NAME, val);
	}
	
}
