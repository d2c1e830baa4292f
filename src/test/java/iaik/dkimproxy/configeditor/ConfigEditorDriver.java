package iaik.dkimproxy.configeditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * Test helper run in its own JVM: starts the configuration window as its main method does, then
 * acts as a user: arguments "old=new" retype the field showing old, "check" toggles the first
 * check box, and the last argument names the button to press.
 */
public class ConfigEditorDriver {

  public static void main(String[] args) throws Exception {
    Thread ui = new Thread(() -> ConfigEditor.main(args));
    ui.start();
    Display display = null;
    for (int i = 0; i < 200 && (display == null || display.isDisposed()); i++) {
      Thread.sleep(50);
      display = Display.findDisplay(ui);
    }
    Thread.sleep(1000);
    Display d = display;
    d.syncExec(() -> act(d.getShells()[0], args));
    ui.join();
  }

  private static void act(Composite shell, String[] args) {
    List<Control> controls = new ArrayList<Control>();
    collect(shell, controls);
    Button press = null;
    boolean toggle = args[0].equals("check");
    for (Control c : controls) {
      for (String arg : args) {
        String[] change = arg.split("=", 2);
        if (c instanceof Text && change.length == 2 && ((Text) c).getText().equals(change[0])) {
          ((Text) c).setText(change[1]);
        }
      }
      if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0 && toggle) {
        ((Button) c).setSelection(!((Button) c).getSelection());
        toggle = false;
      }
      if (c instanceof Button && ((Button) c).getText().equals(args[args.length - 1])) {
        press = (Button) c;
      }
    }
    press.notifyListeners(SWT.Selection, new Event());
  }

  private static void collect(Composite parent, List<Control> controls) {
    for (Control c : parent.getChildren()) {
      controls.add(c);
      if (c instanceof Composite) {
        collect((Composite) c, controls);
      }
    }
  }
}
