/*
 * Runs the POP3 DKIM verifier once outside the proxy: it loads the configuration, reads a message
 * from a fixed input file and writes the verifier's output to a fixed output file, using a fixed
 * host address as the peer. Any failure, including a missing file, is logged and printed rather
 * than rethrown.
 */
package iaik.dkimproxy.test;

import at.iaik.commons.jconfig.JConfigDefaultConfigurationException;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.pop3.POP3DKIMVerifyer;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class VerifierTest {
    private static final Logger log = Logger.getLogger(VerifierTest.class);
    
    
    public static void main(String[] args) {
        try {
            // A configuration error is only printed; the run continues.
            Configuration.init();
        } catch (JConfigDefaultConfigurationException e1) {
            e1.printStackTrace();
        }

        try (InputStream is = new FileInputStream (new File("d:/test/mail_in.txt"));
            OutputStream os = new FileOutputStream (new File("d:/test/mail_out.txt"));
            
            LineInputStream lis = new LineInputStream (is);
            LineOutputStream los = new LineOutputStream (os)) {
            
            POP3DKIMVerifyer verifier = new POP3DKIMVerifyer ();
            verifier.verifyMessage(lis, los, InetAddress.getByName("mailhost.example"));
        } catch (Throwable e) {
            log.debug("Error: " + e);
            e.printStackTrace();
        }
        
        
    }

}
