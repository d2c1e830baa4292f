package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.dkim.DKIMVerifyer;
import iaik.utils.LineOutputStream;

import java.io.IOException;

public class IMAP4DKIMVerifyer extends DKIMVerifyer {
	
	public void printEndDelimiter(LineOutputStream out) throws IOException {
	    // no end delimiter is written for IMAP4
	}

}
