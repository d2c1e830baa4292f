/*
 * Shows the current POP3, IMAP4 and SMTP connection settings and the DKIM signature values from
 * Configuration in an SWT window, as checkboxes and text fields, and writes them back when OK is
 * pressed. main must call Configuration.init first, because createGUI reads every field's starting
 * value from Configuration. The constructor builds the widgets, opens the shell and then runs the
 * event loop, so it does not return until the shell is disposed. Both buttons end that loop
 * through exit(). The OK listener reads the widgets, which are locals captured by the anonymous
 * listener, and passes each value to Configuration.updateProperty first.
 */
package iaik.dkimproxy.configeditor;

import at.iaik.commons.jconfig.JConfigDefaultConfigurationException;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.util.ResourceBundles;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * GUI for editing the configuration.
 *
 */
public class ConfigEditor {

   /**
    * Shared by main, which logs the load result, and by the Cancel listener.
    */
   private static final Logger log = Logger.getLogger(ConfigEditor.class);

   /**
    * Created in the constructor and disposed only after the event loop ends, so it lives exactly
    * as long as the window.
    */
   private Display display;
   /**
    * The loop in the constructor watches this shell, and disposing it through exit() or the
    * window's close control ends the editor.
    */
   private Shell shell;

   /**
    * Constructor. Initializes the GUI.
    */
   ConfigEditor() {
      // The same label bundle is fetched again in createGUI; here it is only needed for the window
      // title.
      ResourceBundle labels = ResourceBundles.getLabelResourceBundle();
      display = new Display();

      shell = new Shell( display );
      shell.setText( labels.getString("gui.configeditor.title") );
      shell.setSize( 450, 600 );

      // Widgets must exist before pack and open, because pack measures the children to get the
      // window size.
      createGUI();

      // pack sets the shell to the preferred size of its contents, so the window ends up sized by
      // the widgets rather than by the 450 by 600 given above.
      shell.pack();
      shell.open();
      // Standard SWT loop: readAndDispatch handles one pending event and returns false when none
      // is queued, and then sleep waits for the next one instead of spinning. Because this runs
      // inside the constructor, `new ConfigEditor()` in main blocks here.
      while ( !shell.isDisposed() ) {
         if ( !display.readAndDispatch() ) {
            display.sleep();
         }
      }
      // Runs after the shell is gone; no widget of this editor can be used after this point.
      display.dispose();
   }

   /**
    * Creates all elements for the GUI.
    */
   private void createGUI() {

      // Supplies every visible caption below, looked up by key, so the text shown depends on the
      // bundle rather than on this code.
      ResourceBundle labels = ResourceBundles.getLabelResourceBundle();

      //shell layout
      GridData shellData = new GridData();
      shellData.grabExcessHorizontalSpace = true;
      // One column with no margins or spacing, so the main composite sits flush against the
      // shell's edges.
      GridLayout shellLayout = new GridLayout();
      shellLayout.verticalSpacing = 0;
      shellLayout.marginHeight = 0;
      shellLayout.marginWidth = 0;
      shellLayout.numColumns = 1;
      shellLayout.makeColumnsEqualWidth = false;
      shell.setLayout( shellLayout );
      shell.setLayoutData( shellData );

      shell.pack();

      // Stacks two rows in a single column with 20 pixel margins and spacing: the entries group
      // first and the button row second, in creation order.
      Composite main = new Composite( shell, SWT.NONE );
      GridData mainData = new GridData();
      mainData.grabExcessHorizontalSpace = true;
      mainData.horizontalAlignment = SWT.CENTER;
      mainData.verticalAlignment = SWT.BEGINNING;
      GridLayout root = new GridLayout();
      root.verticalSpacing = 20;
      root.marginHeight = 20;
      root.marginWidth = 20;
      root.numColumns=1;
      root.makeColumnsEqualWidth=false;
      main.setLayoutData( mainData );
      main.setLayout( root );
      main.pack();

      //==================== entries ======================
      Group groupEntries = new Group( main, SWT.NONE );
      groupEntries.setText( labels.getString("gui.configeditor.configarea.title") );
      GridData dataEntries = new GridData();
      dataEntries.grabExcessHorizontalSpace = true;
      dataEntries.horizontalAlignment = SWT.BEGINNING;
      dataEntries.verticalAlignment = SWT.BEGINNING;
      GridLayout layoutEntries = new GridLayout();
      layoutEntries.numColumns = 2;
      layoutEntries.verticalSpacing = 20;
      layoutEntries.marginHeight = 20;
      layoutEntries.marginWidth = 20;
      layoutEntries.makeColumnsEqualWidth=false;
      groupEntries.setLayoutData( dataEntries );
      groupEntries.setLayout( layoutEntries );
      groupEntries.pack();
      
      //========== pop3 ==========
      
      //layout
      Group groupPOP3 = new Group( groupEntries, SWT.NONE );
      groupPOP3.setText( labels.getString("gui.configeditor.configarea.pop3.title") );
      GridData dataPOP3 = new GridData();
      dataPOP3.grabExcessHorizontalSpace = true;
      dataPOP3.horizontalAlignment = SWT.CENTER;
      dataPOP3.verticalAlignment = SWT.BEGINNING;
      GridLayout layoutPOP3 = new GridLayout();
      // Four columns hold two label and field pairs per row: active label, checkbox and two empty
      // cells in row one; server name and server port in row two; proxy port alone in row three.
      layoutPOP3.numColumns = 4;
      layoutPOP3.verticalSpacing = 20;
      layoutPOP3.marginHeight = 20;
      layoutPOP3.marginWidth = 20;
      layoutPOP3.makeColumnsEqualWidth=false;
      groupPOP3.setLayout( layoutPOP3 );
      groupPOP3.setLayoutData( dataPOP3 );
      
      //active
      Label labelPOP3Active = new Label ( groupPOP3, SWT.CENTER );
      labelPOP3Active.setText( labels.getString("gui.configeditor.configarea.pop3.active") );
      labelPOP3Active.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Button checkboxPOP3 = new Button( groupPOP3, SWT.CHECK );
      checkboxPOP3.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String activePOP3 = Configuration.getPOP3ConnectionProperty( "active" );
      // Checked only when the stored value equals "true" ignoring case, so "TRUE" checks the box,
      // while "yes", "1" or a missing (null) value leave it clear.
      checkboxPOP3.setSelection( activePOP3 != null ? activePOP3.equalsIgnoreCase( "true" ) : false );

      //dummy labels
      Label labelPOP3Dummy1 = new Label( groupPOP3, SWT.CENTER );
      labelPOP3Dummy1.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Label labelPOP3Dummy2 = new Label( groupPOP3, SWT.CENTER );
      labelPOP3Dummy2.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );

      //servername
      Label labelPOP3 = new Label ( groupPOP3, SWT.CENTER );
      labelPOP3.setText( labels.getString("gui.configeditor.configarea.pop3.servername") );
      labelPOP3.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldPOP3 = new Text( groupPOP3, SWT.BORDER );
      textfieldPOP3.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textPOP3 = Configuration.getPOP3ConnectionProperty( "host_name" );
      // A missing property is shown as an empty field, since SWT's Text.setText does not accept
      // null.
      textfieldPOP3.setText( textPOP3 == null ? "" : textPOP3 );
      
      //server port
      Label labelPOP3Port = new Label ( groupPOP3, SWT.CENTER );
      labelPOP3Port.setText( labels.getString("gui.configeditor.configarea.pop3.serverport") );
      labelPOP3Port.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldPOP3Port = new Text( groupPOP3, SWT.BORDER );
      textfieldPOP3Port.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textPOP3Port = Configuration.getPOP3ConnectionProperty( "host_port" );
      // Port values are held and shown as plain strings; nothing here parses or range-checks them.
      textfieldPOP3Port.setText( textPOP3Port == null ? "" : textPOP3Port );
      
      //proxy port
      Label labelPOP3PortProxy = new Label ( groupPOP3, SWT.CENTER );
      labelPOP3PortProxy.setText( labels.getString("gui.configeditor.configarea.pop3.proxyport") );
      labelPOP3PortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldPOP3PortProxy = new Text( groupPOP3, SWT.BORDER );
      textfieldPOP3PortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textPOP3PortProxy = Configuration.getPOP3ConnectionProperty( "proxy_port" );
      textfieldPOP3PortProxy.setText( textPOP3PortProxy == null ? "" : textPOP3PortProxy );

      //========== imap4 ===========
      
      //layout
      Group groupIMAP4 = new Group( groupEntries, SWT.NONE );
      groupIMAP4.setText( labels.getString("gui.configeditor.configarea.imap4.title") );
      GridData dataIMAP4 = new GridData();
      dataIMAP4.grabExcessHorizontalSpace = true;
      dataIMAP4.horizontalAlignment = SWT.CENTER;
      dataIMAP4.verticalAlignment = SWT.BEGINNING;
      GridLayout layoutIMAP4 = new GridLayout();
      layoutIMAP4.numColumns = 4;
      layoutIMAP4.verticalSpacing = 20;
      layoutIMAP4.marginHeight = 20;
      layoutIMAP4.marginWidth = 20;
      layoutIMAP4.makeColumnsEqualWidth=false;
      groupIMAP4.setLayout( layoutIMAP4 );
      groupIMAP4.setLayoutData( dataIMAP4 );
      
      //active
      Label labelIMAP4Active = new Label ( groupIMAP4, SWT.CENTER );
      labelIMAP4Active.setText( labels.getString("gui.configeditor.configarea.imap4.active") );
      labelIMAP4Active.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Button checkboxIMAP4 = new Button( groupIMAP4, SWT.CHECK );
      checkboxIMAP4.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String activeIMAP4 = Configuration.getIMAP4ConnectionProperty( "active" );
      // Same rule as for POP3: only a case-insensitive "true" checks the box.
      checkboxIMAP4.setSelection( activeIMAP4 != null ? activeIMAP4.equalsIgnoreCase( "true" ) : false );
      
      //dummy labels
      Label labelIMAP4Dummy1 = new Label( groupIMAP4, SWT.CENTER );
      labelIMAP4Dummy1.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Label labelIMAP4Dummy2 = new Label( groupIMAP4, SWT.CENTER );
      labelIMAP4Dummy2.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );

      //servername
      Label labelIMAP4 = new Label ( groupIMAP4, SWT.CENTER );
      labelIMAP4.setText( labels.getString("gui.configeditor.configarea.imap4.servername") );
      labelIMAP4.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldIMAP4 = new Text( groupIMAP4, SWT.BORDER );
      textfieldIMAP4.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textIMAP4 = Configuration.getIMAP4ConnectionProperty( "host_name" );
      textfieldIMAP4.setText( textIMAP4 == null ? "" : textIMAP4 );
      
      //server port
      Label labelIMAP4Port = new Label ( groupIMAP4, SWT.CENTER );
      labelIMAP4Port.setText( labels.getString("gui.configeditor.configarea.imap4.serverport") );
      labelIMAP4Port.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldIMAP4Port = new Text( groupIMAP4, SWT.BORDER );
      textfieldIMAP4Port.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textIMAP4Port = Configuration.getIMAP4ConnectionProperty( "host_port" );
      textfieldIMAP4Port.setText( textIMAP4Port == null ? "" : textIMAP4Port );
      
      //proxy port
      Label labelIMAP4PortProxy = new Label ( groupIMAP4, SWT.CENTER );
      labelIMAP4PortProxy.setText( labels.getString("gui.configeditor.configarea.imap4.proxyport") );
      labelIMAP4PortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldIMAP4PortProxy = new Text( groupIMAP4, SWT.BORDER );
      textfieldIMAP4PortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textIMAP4PortProxy = Configuration.getIMAP4ConnectionProperty( "proxy_port" );
      textfieldIMAP4PortProxy.setText( textIMAP4PortProxy == null ? "" : textIMAP4PortProxy );

      //========== smtp ===========
      
      //layout
      Group groupSMTP = new Group( groupEntries, SWT.NONE );
      groupSMTP.setText( labels.getString("gui.configeditor.configarea.smtp.title") );
      GridData dataSMTP = new GridData();
      dataSMTP.grabExcessHorizontalSpace = true;
      dataSMTP.horizontalAlignment = SWT.CENTER;
      dataSMTP.verticalAlignment = SWT.BEGINNING;
      // The generic name aside, this is the same four-column, 20 pixel layout that the POP3 and
      // IMAP4 groups use.
      GridLayout layout = new GridLayout();
      layout.numColumns = 4;
      layout.verticalSpacing = 20;
      layout.marginHeight = 20;
      layout.marginWidth = 20;
      layout.makeColumnsEqualWidth=false;
      groupSMTP.setLayout( layout );
      groupSMTP.setLayoutData( dataSMTP );
      
      //active
      Label labelSMTPActive = new Label ( groupSMTP, SWT.CENTER );
      labelSMTPActive.setText( labels.getString("gui.configeditor.configarea.smtp.active") );
      labelSMTPActive.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Button checkboxSMTP = new Button( groupSMTP, SWT.CHECK );
      checkboxSMTP.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String activeSMTP = Configuration.getSMTPConnectionProperty( "active" );
      checkboxSMTP.setSelection( activeSMTP != null ? activeSMTP.equalsIgnoreCase( "true" ) : false );

      //dummy labels
      Label labelSMTPDummy1 = new Label( groupSMTP, SWT.CENTER );
      labelSMTPDummy1.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Label labelSMTPDummy2 = new Label( groupSMTP, SWT.CENTER );
      labelSMTPDummy2.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );

      //servername
      Label labelSMTP = new Label ( groupSMTP, SWT.CENTER );
      labelSMTP.setText( labels.getString("gui.configeditor.configarea.smtp.servername") );
      labelSMTP.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldSMTP = new Text( groupSMTP, SWT.BORDER );
      textfieldSMTP.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textSMTP = Configuration.getSMTPConnectionProperty( "host_name" );
      textfieldSMTP.setText( textSMTP == null ? "" : textSMTP );

      //server port
      Label labelSMTPPort = new Label ( groupSMTP, SWT.CENTER );
      labelSMTPPort.setText( labels.getString("gui.configeditor.configarea.smtp.serverport") );
      labelSMTPPort.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldSMTPPort = new Text( groupSMTP, SWT.BORDER );
      textfieldSMTPPort.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textSMTPPort = Configuration.getSMTPConnectionProperty( "host_port" );
      textfieldSMTPPort.setText( textSMTPPort == null ? "" : textSMTPPort );

       //proxy port
      Label labelSMTPPortProxy = new Label ( groupSMTP, SWT.CENTER );
      labelSMTPPortProxy.setText( labels.getString("gui.configeditor.configarea.smtp.proxyport") );
      labelSMTPPortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldSMTPPortProxy = new Text( groupSMTP, SWT.BORDER );
      textfieldSMTPPortProxy.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textSMTPPortProxy = Configuration.getSMTPConnectionProperty( "proxy_port" );
      textfieldSMTPPortProxy.setText( textSMTPPortProxy == null ? "" : textSMTPPortProxy );

      //========== dkim ===========
      
      //layout
      Group groupDKIM = new Group( groupEntries, SWT.NONE );
      groupDKIM.setText( labels.getString("gui.configeditor.configarea.dkim.title") );
      GridData dataDKIM = new GridData();
      dataDKIM.grabExcessHorizontalSpace = true;
      dataDKIM.horizontalAlignment = SWT.BEGINNING;
      dataDKIM.verticalAlignment = SWT.BEGINNING;
      GridLayout layoutDKIM = new GridLayout();
      // Two columns give one label and field pair per row: domain first, selector below it.
      layoutDKIM.numColumns = 2;
      layoutDKIM.verticalSpacing = 20;
      layoutDKIM.marginHeight = 20;
      layoutDKIM.marginWidth = 20;
      layoutDKIM.makeColumnsEqualWidth=false;
      groupDKIM.setLayoutData( dataDKIM );
      groupDKIM.setLayout( layoutDKIM );
      groupDKIM.pack();

      //signature values: domain
      Label labelDKIMDomain = new Label ( groupDKIM, SWT.CENTER );
      labelDKIMDomain.setText( labels.getString("gui.configeditor.configarea.dkim.domain") );
      labelDKIMDomain.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldDKIMDomain = new Text( groupDKIM, SWT.BORDER );
      textfieldDKIMDomain.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      // Signature values come from getDKIMSignatureValue rather than from a connection getter; a
      // missing value is shown as empty, as in the other groups.
      String textDKIMDomain = Configuration.getDKIMSignatureValue( "domain" );
      textfieldDKIMDomain.setText( textDKIMDomain == null ? "" : textDKIMDomain );
      
      //signature values: selector
      Label labelDKIM = new Label ( groupDKIM, SWT.CENTER );
      labelDKIM.setText( labels.getString("gui.configeditor.configarea.dkim.selector") );
      labelDKIM.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      Text textfieldDKIM = new Text( groupDKIM, SWT.BORDER );
      textfieldDKIM.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
      String textDKIM = Configuration.getDKIMSignatureValue( "selector" );
      textfieldDKIM.setText( textDKIM == null ? "" : textDKIM );

      //======================== buttons ========================
      Composite groupButtons = new Composite( main, SWT.NONE );
      GridData layoutData = new GridData();
      layoutData.grabExcessHorizontalSpace = true;
      layoutData.horizontalAlignment = SWT.CENTER;
      GridLayout layoutButtons = new GridLayout();
      layoutButtons.numColumns = 2;
      layoutButtons.verticalSpacing = 0;
      layoutButtons.marginHeight = 0;
      layoutButtons.marginWidth = 0;
      layoutButtons.makeColumnsEqualWidth=false;
      groupButtons.setLayoutData( layoutData );
      groupButtons.setLayout( layoutButtons );
      groupButtons.pack();

      //ok button
      Button b = new Button(groupButtons,SWT.CENTER);
      b.setText(labels.getString("gui.configeditor.buttons.ok"));
      b.setLayoutData(getButtonGridData(GridData.HORIZONTAL_ALIGN_CENTER));
      // Reads every field at the moment of the click and writes it under the key that filled it
      // above. Text goes in as typed: no trimming and no port parsing, so an empty field is stored
      // as an empty string.
      b.addSelectionListener( new SelectionAdapter() {
         public void widgetSelected( SelectionEvent e ) {
        	//update smtp properties
        	String inputSMTP = textfieldSMTP.getText();
        	// The path "connections/smtp" matches the section read by getSMTPConnectionProperty;
        	// the POP3 and IMAP4 writes below use their own paths in the same way.
        	Configuration.updateProperty( "host_name", inputSMTP, "connections/smtp" );
        	String inputSMTPPort = textfieldSMTPPort.getText();
        	Configuration.updateProperty( "host_port", inputSMTPPort, "connections/smtp" );
        	//update pop3 properties
        	String inputPOP3 = textfieldPOP3.getText();
        	Configuration.updateProperty( "host_name", inputPOP3, "connections/pop3" );
        	String inputPOP3Port = textfieldPOP3Port.getText();
        	Configuration.updateProperty( "host_port", inputPOP3Port, "connections/pop3" );
        	//update imap4 properties
        	String inputIMAP4 = textfieldIMAP4.getText();
        	Configuration.updateProperty( "host_name", inputIMAP4, "connections/imap4" );
        	String inputIMAP4Port = textfieldIMAP4Port.getText();
        	Configuration.updateProperty( "host_port", inputIMAP4Port, "connections/imap4" );
        	//update proxy ports
        	String inputSMTPPortProxy = textfieldSMTPPortProxy.getText();
        	// Proxy ports are written after the host values but before the active flags. Because
        	// every updateProperty call runs before exit, the order only matters if one of the
        	// calls throws, which skips the writes after it and leaves the window open.
        	Configuration.updateProperty( "proxy_port", inputSMTPPortProxy, "connections/smtp" );
        	String inputPOP3PortProxy = textfieldPOP3PortProxy.getText();
        	Configuration.updateProperty( "proxy_port", inputPOP3PortProxy, "connections/pop3" );
        	String inputIMAP4PortProxy = textfieldIMAP4PortProxy.getText();
        	Configuration.updateProperty( "proxy_port", inputIMAP4PortProxy, "connections/imap4" );
        	//active
        	boolean selSMTP = checkboxSMTP.getSelection();
        	// The checkbox state is turned back into the strings "true" or "false", which the
        	// equalsIgnoreCase("true") check in the setup reads correctly on the next start.
        	Configuration.updateProperty( "active", (selSMTP ? "true" : "false"), "connections/smtp" );
        	boolean selPOP3 = checkboxPOP3.getSelection();
        	Configuration.updateProperty( "active", (selPOP3 ? "true" : "false"), "connections/pop3" );
        	boolean selIMAP4 = checkboxIMAP4.getSelection();
        	Configuration.updateProperty( "active", (selIMAP4 ? "true" : "false"), "connections/imap4" );
      	  	//dkim properties
      	  	String inputSelector = textfieldDKIM.getText();
      	  	// Selector and domain are written under "DKIM/signature_values", the section read
      	  	// through getDKIMSignatureValue.
      	  	Configuration.updateProperty( "selector", inputSelector, "DKIM/signature_values" );
      	  	String inputDomain = textfieldDKIMDomain.getText();
      	  	Configuration.updateProperty( "domain", inputDomain, "DKIM/signature_values" );

      	  	//exit
            exit();
         }
      });
      // Gives the OK button keyboard focus when the window opens.
      b.setFocus();

      //cancel button
      b = new Button(groupButtons,SWT.CENTER);
      b.setText(labels.getString("gui.configeditor.buttons.cancel"));
      b.setLayoutData(getButtonGridData(GridData.HORIZONTAL_ALIGN_CENTER));
      b.addSelectionListener( new SelectionAdapter() {
         // Calls no updateProperty at all, so anything typed is dropped; the window only logs and
         // closes.
         public void widgetSelected( SelectionEvent e ) {
            log.debug( "Cancel" );
            exit();
         }
      });

      // Packs the button row again now that both buttons exist, so the composite reports their
      // full size to the outer layout.
      groupButtons.pack();

   }

   /**
    * Returns a standard grid data object for buttons.
    */
   private GridData getButtonGridData(int i) {
      // The argument is a set of GridData style bits passed straight to the constructor; both
      // callers pass HORIZONTAL_ALIGN_CENTER. The width and height hints give both buttons the
      // same 75 by 25 pixel size, whatever their label length.
      GridData g = new GridData( i );
      g.widthHint = 75;
      g.heightHint = 25;
      g.horizontalSpan = 1;
      return g;
   }

   /**
    * Closes the GUI.
    */
   private void exit() {
      // Hiding the shell first takes the window off screen at once; dispose then makes isDisposed
      // true, which stops the constructor's loop.
      shell.setVisible(false);
      shell.dispose();
   }

   /**
    * Entry point.
    */
   public static void main(String[] args) {

      //load configuration
      try {
         // Must succeed before the editor is built, because createGUI reads every starting value
         // from Configuration.
         Configuration.init();
      } catch (JConfigDefaultConfigurationException e) {
         log.error("Configuration failed to load.", e);
         // Exits with status 1 without opening any window, so the editor never shows a half-filled
         // form.
         System.exit(1);
      }
      // Reached only when init did not throw, since the catch block ends the process.
      log.debug("Configuration successfully loaded.");

      //start editor
      new ConfigEditor();

   }

}
