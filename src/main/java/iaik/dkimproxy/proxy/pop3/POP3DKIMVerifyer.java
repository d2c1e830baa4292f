/*
 * Ends each verified message with the lone "." line that closes a POP3 multi-line response.
 */
package iaik.dkimproxy.proxy.pop3;

import iaik.dkimproxy.dkim.DKIMVerifyer;
import iaik.utils.LineOutputStream;

import java.io.IOException;

public class POP3DKIMVerifyer extends DKIMVerifyer
{
	@Override
	public void printEndDelimiter(LineOutputStream outStream)
			throws IOException
	{
		outStream.println(".");
	}
}
