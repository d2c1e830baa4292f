package iaik.dkimproxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

/**
 * Test helpers: scripted servers on this machine's loopback address.
 */
public class TestServers {

  /** A conversation with one accepted client. */
  public interface Script {
    void talk(Socket client) throws Exception;
  }

  /** TXT records served by the DNS responder, by name. */
  public static final Map<String, String> TXT = new ConcurrentHashMap<String, String>();

  private static boolean dnsStarted;

  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Connects to a port of this machine, waiting up to ten seconds for a server to listen there. */
  public static Socket connect(int port) throws Exception {
    for (int i = 0;; i++) {
      try {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(10000);
        return s;
      } catch (IOException e) {
        if (i == 200) {
          throw e;
        }
        Thread.sleep(50);
      }
    }
  }

  /**
   * Starts a server on the loopback address that runs the script for each client in a thread of
   * its own, and returns its port.
   */
  public static int serve(int port, Script script) throws IOException {
    ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket client = server.accept();
        daemon(() -> {
          try (Socket c = client) {
            script.talk(c);
          }
        });
      }
    });
    return server.getLocalPort();
  }

  private interface Body {
    void run() throws Exception;
  }

  private static void daemon(Body body) {
    Thread t = new Thread(() -> {
      try {
        body.run();
      } catch (Exception e) {
        // the conversation ends with the connection
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /**
   * Starts (once) a DNS responder on port 53 of the loopback address answering TXT queries from
   * the TXT map, and points the program's DNS lookups at it.
   */
  public static synchronized void startDns() throws IOException {
    System.setProperty("java.naming.provider.url", "dns://127.0.0.1");
    if (dnsStarted) {
      return;
    }
    DatagramSocket socket = new DatagramSocket(53, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      byte[] buf = new byte[512];
      while (true) {
        try {
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          socket.receive(packet);
          Message query = new Message(java.util.Arrays.copyOf(buf, packet.getLength()));
          Record question = query.getQuestion();
          Message answer = new Message(query.getHeader().getID());
          answer.getHeader().setFlag(Flags.QR);
          answer.getHeader().setFlag(Flags.AA);
          answer.addRecord(question, Section.QUESTION);
          String text = TXT.get(question.getName().toString(true));
          if (text == null) {
            answer.getHeader().setRcode(Rcode.NXDOMAIN);
          } else {
            List<String> strings = new ArrayList<String>();
            for (int i = 0; i < text.length(); i += 200) {
              strings.add(text.substring(i, Math.min(text.length(), i + 200)));
            }
            answer.addRecord(new TXTRecord(question.getName(), DClass.IN, 0, strings), Section.ANSWER);
          }
          byte[] wire = answer.toWire();
          socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
        } catch (IOException e) {
          // a bad query is dropped
        }
      }
    });
    t.setDaemon(true);
    t.start();
    dnsStarted = true;
  }

  public static Name name(String s) throws IOException {
    return Name.fromString(s, Name.root);
  }
}
