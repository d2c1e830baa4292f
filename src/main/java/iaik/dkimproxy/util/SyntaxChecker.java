package iaik.dkimproxy.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks DKIM signature and key record tag values against their syntax.
 */
public class SyntaxChecker
{
  /** WSP          =  SP / HTAB */
  private static final String WSP = "[ \\t]";

  /** (
  *  ([*WSP CRLF] 1*WSP) /    ; Folding white space
  *  obs-FWS
  *  ) */
  private static final String FWS =
    "(([ \\t])*[\\r][\\n])?[[ \\t]]+";

  /** ALPHA        =  %x41-5A / %x61-7A  ; A-Z / a-z */
  private static final String ALPHA = "[a-zA-Z]";

  /** DIGIT        =  %x30-39 */
  private static final String DIGIT = "[0-9]";

  /** LET-DIG      =  ALPHA / DIGIT */
  private static final String LET_DIG =
    "(" + ALPHA + "|" + DIGIT + ")";

  /** LDH-STR        =   *( ALPHA / DIGIT / "-" ) Let-dig */
  private static final String LDH_STR =
    "(" + ALPHA + "|" + DIGIT + "|" + "-" + ")*" + LET_DIG;

  /** subdomain    =  (ALPHA / DIGIT) [*(ALPHA / DIGIT / "-")
  (ALPHA / DIGIT)
  ; maximally 63 characters (not enforced) */
  private static final String SUBDOMAIN =
    LET_DIG
      + "(" + LDH_STR + ")?";

  /** domain-name  =  subdomain 1*("." subdomain) */
  private static final String DOMAIN_NAME =
    SUBDOMAIN
      + "(\\." + SUBDOMAIN + ")+";

  /** hyphenated-word = ALPHA [ [ ALPHA / DIGIT / "-" ]* (ALPHA / DIGIT) ] */
  private static final String HYPHENATED_WORD =
    "[a-zA-Z]" +
      "(([a-zA-Z]|[0-9]|-)*([a-zA-Z]|[0-9]))?";

  /** hex-octet    =  "=" 2(DIGIT / "A" / "B" / "C" / "D" / "E" / "F") */
  private static final String HEX_OCTET =
    "=[0-9A-F]{2}";

  /** dkim-safe-char = %x21-3A / %x3C / %x3E-7E ; '!'-':', '<', '>'-'~' */
  private static final String DKIM_SAFE_CHAR =
    "[\\x21-\\x3A\\x3c\\x3e-\\x7e]";

  /** dkim-quoted-printable = *( FWS / hex-octet / dkim-safe-char ) */
  private static final String DKIM_QUOTED_PRINTABLE =
    "(" + FWS + "|" + HEX_OCTET + "|" + DKIM_SAFE_CHAR + ")*";

  /** qp-hdr-value = *( FWS / hex-octet / dkim-safe-char ) */
  private static final String QP_HDR_VALUE =
    "(" + FWS + "|" + HEX_OCTET + "|" + DKIM_SAFE_CHAR + ")*";

  /** ftext        =  %d33-57 /          ; Printable US-ASCII ; characters not including
  %d59-126            ;  ":" */
  private static final String FTEXT = "([\\x21-\\x39])|([\\x3B-\\x7E])";

  /** header-name = 1*ftext ; Only used in coniunction with DKIM-signature */
  private static final String HDR_NAME = "(" + FTEXT + ")+";

  /** atext        =  ALPHA / DIGIT /    ; Any character except controls,
SP and specials.
           "!" / "#" /        ;  Used for atoms
           "$" / "%" /
           "&" / "'" /
           "*" / "+" /
           "-" / "/" /
           "=" / "?" /
           "^" / "_" /
           "`" / "{" /
           "|" / "}" /
           "~" */
  private static final String ATEXT =    "[\\x21\\x23-\\x27\\x2a\\x2b\\x2d\\x2f-\\x39\\x3d\\x3f\\x41-\\x5a\\x5e-\\x7e]";


  private static boolean matches(String pattern, String value)
  {
    Pattern pat = Pattern.compile(pattern);
    Matcher matcher = pat.matcher(value);
    return matcher.matches();
  }

  /** tag-list  =  tag-spec *( ";" tag-spec ) [ ";" ] */
  public static boolean checkTagValueList(String list)
  {
  	String alnumpunc = "[a-zA-Z0-9_]";
  	/** valchar   =  VCHAR without ";" */
  	 String valchar = "[\\x21-\\x3A\\x3C-\\x7E]";
  	 
  	String  tval = "[" + valchar + "]+";
  	
  	/** tag-value =  tval 1*(1*(tval / WSP) tval) */	
  	String  tag_value = "(" + tval + "((((" + WSP + ")|(" + FWS + "))" + tval + ")+)*)?"; 	
    
    /** tag-name  =  ALPHA *(ALNUMPUNC) */
	String  tag_name = "[a-zA-Z](" + alnumpunc + ")*";	  	
  	
  	/** tag-spec  =  [FWS] tag-name [FWS] "=" [FWS] tag-value [FWS] */
  	String  tag_spec = "(" + FWS + ")?" + tag_name + "(" + FWS + ")?" + "[=]" + "(" + FWS + ")?" + 
  	                    tag_value + "(" + FWS + ")?";  	
  	
  	/** tag-list  =  tag-spec *( ";" tag-spec ) [ ";" ] */
  	String  tag_list = tag_spec + "([;]" + tag_spec + ")*[;]?";    	
    return matches(tag_list, list);
  }

  /** version      =  "v" [FWS] "=" [FWS] %x31     ; v=1 (4.1) */
  public static boolean checkVersionValue(String value)
  {
    String val = "[1-9][0-9]*";
    return matches(val, value);
  }

  /** algorithm    =  "a" [FWS] "=" [FWS] sig-a-tag-alg
  x-sig-a-tag-h = ALPHA *(ALNUM)
  x-sig-a-tag-k = ALPHA *(ALNUM) */
  public static boolean checkAlgorithmValue(String value)
  {
    String x_sig_a_tag_h = "[a-zA-Z]([a-zA-Z]|[0-9])*";
    String x_sig_a_tag_k = "[a-zA-Z]([a-zA-Z]|[0-9])*";    
    String sig_a_tag_h = "(sha1|sha256|" + x_sig_a_tag_h + ")";
    String sig_a_tag_k = "(rsa|" + x_sig_a_tag_k + ")";
    String sig_a_tag_alg = sig_a_tag_k + "-" + sig_a_tag_h;
         
    String  sig_a_tag = "(" + FWS + ")?" +  sig_a_tag_alg;    
    return matches(sig_a_tag, value);
  }

  /** canonicalization  =  "c" [FWS] "=" [FWS]
  sig-c-tag-alg [ "/" sig-c-tag-alg ] */
  public static boolean checkCanonicalizationValue(String value)
  {
		/** sig-c-tag-alg  =  "simple" / "relaxed"
		         / hyphenated-word ; for future extension*/
		String sig_c_tag_alg = "(simple|relaxed|" + HYPHENATED_WORD + ")";
		String sig_c_tag = "(" + FWS + ")?" +  sig_c_tag_alg + "(/" + sig_c_tag_alg  + ")?";       
    return matches(sig_c_tag, value);
  }

  /** domain       =  "d" [FWS] "=" [FWS] domain-name */
  public static boolean checkDomainValue(String value)
  {
    String sig_d_tag = "(" + FWS + ")?" +  DOMAIN_NAME;
    return matches(sig_d_tag, value);
  }

  /** h-tag        =  "h" [FWS] "=" [FWS] 1#hdr-name */
  public static boolean checkHeaderListValue(String value)
  {
    /** ; Colon separated list of header names #hdr-name =  hdr-name *( *FWS ":" *FWS hdr-name) */ 
    String sig_h_tag =  "(" + FWS + ")?" +  HDR_NAME 
    + "(" + "(" + FWS + ")*" + ":" + "(" + FWS + ")*" + HDR_NAME + ")*"; 
    return matches(sig_h_tag, value);
  }

  /** identity     =  "i" [FWS] "=" [FWS] [ Local-part ] "@" domain-name */
  public static boolean checkIdentityValue(String value)
  {   
  	/** RFC822 Email addr */
  	
  	/** obs-qp    =  "\" (%x00-7F) */
  	String obs_qp    =  "[\\x5c][\\x00-\\x7f]";            
  	
  	/** CR        =  %x0D ; carriage return */
  	String cr = "\\x0d";
  	
  	/** LF        =  %x0A ; linefeed */
  	String lf = "\\x0a";
  	
  	/** obs-char  =  %0-9 / %11-12 / %14-127 */
  	String obs_char =  "[\\x00-\\x09\\x0b\\x0c\\x0e-\\x7f]";
  	
  	/** obs-text  =  *LF *CR *(obs-char *LF *CR) */
    String obs_text = lf + "*" + cr + "*" + "(" + obs_char +  lf + "*" + cr + "*)*";
    
    /** text      =  %1-9 / %11 / %12 / %14-127 / obs-text ; all chars except CR and LF */
    String text =  "[\\x01-\\x09\\x0b\\x0c\\x0e\\x7f" + obs_text + "]";
        
    /** quoted-pair =  ("\" text) / obs-qp */
    String quoted_pair = "[(\\x5c" + text + ")" + obs_qp + "]";
    
    /** qtext       =  %d33 / %d35-91 / %d93-126 / obs-qtext ; Non-whitespace, controls, quote char.*/
    String no_ws_ctl = "[\\x01-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]";
    String q_text =    "[" + no_ws_ctl + "\\x21\\x23-\\x5b\\x5d-\\x7e]";  //obs-qtext = obs-NO-WS-CTL    
    
    /** DQUOTE = %x22*/
    String dquote = "\\x22"; 
    
    /** qcontent    =  qtext / quoted-pair */
    String qcontent = "[" + q_text  + quoted_pair + "]";
    
    /** quoted-string =  [CFWS] DQUOTE *([FWS] qcontent) [FWS] DQUOTE [CFWS] */
    String quoted_string = dquote  + "(" + qcontent + ")*" + dquote;
    
    /** atom        =  1*atext */
    String atom   = "(" + ATEXT + ")+";
    
    /** dot-atom-text =  1*atext *("." 1*atext) */
    String dot_string = atom + "(\\." + atom + ")*";
    
    /** Local-part  =  dot-atom / quoted-string */
    String local_part  =  "(" + dot_string + "|" + quoted_string + ")";
  	String sig_i_tag =   "(" + FWS + ")?" +  local_part + "?\\x40" + DOMAIN_NAME;

    return matches(sig_i_tag, value);
  }

  /** body-length =  "l" [FWS] "=" [FWS] 1*76DIGIT */
  public static boolean checkBodyLengthValue(String value)
  {
  	String digit76= DIGIT + "{1,76}";          
    String sig_l_tag = "(" + FWS + ")?" + "(" + digit76 + ")"; 
    return matches(sig_l_tag, value);
  }

  /** query-method =  "q" [FWS] "=" [FWS] ;
         dns/TXT / hyphenated-word
         [ "/" x-sig-q-tag-args ]
  x-sig-q-tag-type  =  hyphenated-word ; for future extension */
  public static boolean checkQueryValue(String value)
  {
		    
    String x_sig_q_tag_args = QP_HDR_VALUE;    
    String x_sig_q_tag_type =  HYPHENATED_WORD;
    String sig_q_tag_method  = "(dns/txt|" + x_sig_q_tag_type + "(/" + x_sig_q_tag_args  +  ")?" + ")";
    String sig_q_tag =   "(" + FWS + ")?" +  sig_q_tag_method + "((" + FWS + ")?:" +"(" + FWS + ")?" + sig_q_tag_method +")*";
    return matches(sig_q_tag, value);    
  }

  /** selector     =  "s" [FWS] "=" [FWS] selector-data */
  public static boolean checkSelectorValue(String value)
  {
    String selector = LET_DIG + "(" + LDH_STR + ")?" + "(\\." + LET_DIG + "(" + LDH_STR + ")?" + ")*";
    String sig_s_tag = "(" + FWS + ")?" +  selector;
    return matches(sig_s_tag, value);
  }

  /** timestamp    =  "t" [FWS] "=" [FWS] (12*DIGIT or number of seconds after Jan 1, 1970 UTC) */
  public static boolean checkTimestampValue(String value)
  {
  	String digit12= DIGIT + "{1,12}";
  	String sig_t_tag = "(" + FWS + ")?" + "(" + digit12 + ")";  	
    return matches(sig_t_tag, value);
  }

  /** z-tag        =  "z" [FWS] "=" [FWS] sig-z-tag-copy *( [FWS] / sig-z-tag-copy )
  sig-z-tag-copy  =  hdr-name ":" qp-hdr-value */
  public static boolean checkCopiedHeaderValue(String value)
  {  	
  	String sig_z_tag_copy = HDR_NAME + ":" + QP_HDR_VALUE;
  	String sig_z_tag = "(" + FWS + ")?" + sig_z_tag_copy + "((" + FWS +")?|"+ sig_z_tag_copy + ")*";
  	return matches(sig_z_tag, value);
  }
  
  /** key-v-tag    =  "v" [FWS] "=" [FWS] "DKIM1" */
  public static boolean checkKeyRecordVersion(String value)
  {
   String key_v_tag = "(" + FWS + ")?DKIM1";
   return matches(key_v_tag, value);  
  }

  /** key-g-tag    =  "g" [FWS] "=" [FWS] [ dot-atom-text ] [ "*" [ dot-atom-text ] ] */
  public static boolean checkKeyRecordGranularity(String value)
  {
	/** dot-atom-text =  1*atext *("." 1*atext) */
	String dot_atom_text =  ATEXT + "+(\\." + ATEXT + "+)*";
  	String key_g_tag_lpart = "(" + dot_atom_text + ")?" + "(\\*(" + dot_atom_text +")?)?";
    String key_g_tag = "(" + FWS + ")?" + key_g_tag_lpart;
    return matches(key_g_tag, value);
  }

  /** key-h-tag    =  "h" [FWS] "=" [FWS] key-h-tag-alg */
  public static boolean checkKeyRecordHashAlgorithmTag(String value)
  {
    String x_key_h_tag_alg = HYPHENATED_WORD;
    String key_h_tag_alg = "((sha1)|(sha256)|(" + x_key_h_tag_alg + "))";
    String key_h_tag = "(" + FWS + ")?" + key_h_tag_alg;
    return matches(key_h_tag, value);
  }

  /** key-k-tag    =  "k" [FWS] "=" [FWS] key-k-tag-type */
  public static boolean checkKeyRecordKeyType(String value)
  {
    String x_key_k_tag_type = HYPHENATED_WORD;
    String key_k_tag_type = "((rsa)|(" + x_key_k_tag_type + "))";
    String key_k_tag = "(" + FWS + ")?" + key_k_tag_type;
    return matches(key_k_tag, value);
  }

  /** n-tag        =  "n" [FWS] "=" [FWS]  qp-section */
  public static boolean checkKeyRecordNote(String value)
  {
  	String space = "\\x20";
  	String tab = "\\x09";
  	String safe_char = "[\\x21-\\x3c\\x3e-\\x7e]";
    String ptext = "((=[0-9A-F]{2})|(" + safe_char + "))"; //hex_octet | safe_char
    String qp_section = "((" + ptext + "|" + space + "|" + tab + ")*" + ptext + ")?";
    String key_n_tag = "(" + FWS + ")?" + qp_section;
    return matches(key_n_tag, value);
  }

  /** key-s-tag    =  "s" [FWS] "=" [FWS]
  1#key-s-tag-type */
  public static boolean checkKeyRecordServiceTypes(String value)
  {    
    String x_key_s_tag_type = HYPHENATED_WORD;    
    String key_s_tag_type = "((email)|(\\*)|(" + x_key_s_tag_type + "))";  
    String key_s_tag = "(" + FWS + ")?" + key_s_tag_type + "(((" + FWS + ")?):((" + FWS + ")?)" + key_s_tag_type + ")*";
    return matches(key_s_tag, value);
  }

  /** key-t-tag    =  "t" [FWS] "=" [FWS] key-t-tag-flag *( [FWS] ":" [FWS] key-t-tag-flag ) */
  public static boolean checkKeyRecordFlags(String value)
  {
  	String x_key_t_tag_flag = HYPHENATED_WORD;
    String key_t_tag_flag = "((y)|(s)|(" + x_key_t_tag_flag + "))";
    String key_t_tag = "(" + FWS + ")?" + key_t_tag_flag + "(((" + FWS + ")?):((" + FWS + ")?)" + key_t_tag_flag + ")*";
    return matches(key_t_tag, value);
  }
}
