package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.repository.AbstractRepositoryManager;
import COM.cymelia.dae.repository.Downloadable;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.Uploadable;

import java.lang.reflect.Field;

/**
 * This module connects DAE to the DocuShare (TM) repository system.
 * In order to do so, this module uses the web interface of the DocuShare server.
 */
public class Module
extends
  AbstractRepositoryManager
implements
  Uploadable,
  Downloadable,
  Transportable {
  // This always needs to be there.
  private static final long serialVersionUID = -2080704027008820191L;
  private static final int version = 1;

  private static final String labelsBundleName =
    "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  static {
    Log.logDebugMessage("Using DocuShare update fp221p05 (2003JUL23)");
  }

  /**
   * Constructor
   */
  public Module() {
    // This module is flagged as a preferred repository by default.
    defaultPreferredRepository = true;
  }

  /**
   * Returns a reference to the Repository Proxy used by this Module.
   * At most one Repository Proxy is used by each Module, and the use of a Repository Proxy is always optional.
   * @return a reference to the Repository Proxy.
   */
  public Repository getRepository() {
    return DocuShareRepository.getRepository();
  }

  /**
   * Returns the Name of this Module.
   * @return the Name.
   */
  public String getName() {
    return getMessage("ModuleName");
  }
  /**
   * Returns the Description of this Module.
   * The Description MUST be internationalized.
   * The Description ought to be originally written in English.
   * The Description ought to conform to I18N rules.
   * In particular, line breaks ought to be done in HTML.
   * @see COM.cymelia.dae.Utilities.I18N to understand some I18N rules.
   * @return the (internationalized) Description.
   */
  public String getDescription() {
    // The description comes from a resource file rather than from the labels bundle.
    return I18N.getLocalizedResourceAsString(
      "/COM/cymelia/dae/modules/DocuShare/description.txt" );
  }
  /**
   * Returns the BriefDescription of this Module.
   * The BriefDescription MUST be internationalized.
   * It ought to be originally written in English.
   * It ought to be very brief, just long enough to remind the user of this Module's purpose.
   * The BriefDescription MAY be used in a one liner display.
   * @see COM.cymelia.dae.Utilities.I18N to understand some I18N rules.
   * @return the (internationalized) BriefDescription.
   */
  public String getBriefDescription() {
    return getMessage("ModuleBriefDescription");
  }
  /**
   * Indicates whether this Module must be shown in some "What's New" panel,
   * in addition to the plain list of Modules.
   * @return <I>true</I> if we want this Module to be heralded.
   */
  public boolean isHeralded() {
    return true;
  }
  /**
   * Returns the HTML file name of the documentation for this Module, relative to the current directory.
   * No localized documentation resource is known for now.
   * @return the HTML file name.
   */
  public String getDocumentationUrl() {
    return "DocuSharePropertiesHelp.html";
  }

  // Uploadable interface
  public String getUploadPrecis() {
    return getMessage("Precis");
  }

  /**
   * Creates a Transportable instance of this Module.
   * @param capability a TransportSecurity object, enabling this constructor.
   */
  public Module(TransportSecurity capability) {
    this();
    // this() must run first, so the defaults are set before the capability is checked. A rejected
    // capability throws, so the instance is never returned.
    TransportSecurity.validateConstructor(capability);
  }
  /**
   *  Gives the "value" of the <I>field</I> argument in the current instance of this Module.
   * This will be used for sending the <I>field</I>'s value across a pipe OUTSIDE of this Module.
   * @param capability a TransportSecurity object, enabling the value reading.
   * @param field the field to be read.
   * @return the value of the <I>field</I> argument.
   * @exception IllegalAccessException if the field is not accessible.
   */
  public Object getTransportValue(
    TransportSecurity capability,
    Field field )
  throws
    IllegalAccessException {
    // The capability is checked before any reflective access. Fields this class cannot access
    // here, such as private ones of the superclass, are passed on to super. If super also fails,
    // the exception propagates.
    TransportSecurity.validate(capability);
    try {
      return field.get(this);
    } catch (IllegalAccessException iae) {
      return super.getTransportValue(capability, field);
    }
  }
  /**
   *  Sets the <I>field</I> argument in the current instance of this Module to the <I>value</I> argument.
   * The value is what has been sent across a pipe from OUTSIDE this Module.
   * @param capability a TransportSecurity object, enabling the value reading.
   * @param field the field to be set.
   * @param value the value to be set.
   * @exception IllegalAccessException if the field is not accessible.
   */
  public void setTransportValue(
    TransportSecurity capability,
    Field field,
    Object value )
  throws
    IllegalAccessException {
    // Same fallback as getTransportValue: an inaccessible field is left for the superclass to set.
    TransportSecurity.validate(capability);
    try {
      field.set(this, value);
    } catch (IllegalAccessException iae) {
      super.setTransportValue(capability, field, value);
    }
  }
  // Helper methods
  private String getMessage(String key) {
    // Looks up the key in this module's labels bundle with no explicit locale, unlike Login.
    return I18N.getMessage(key, labelsBundleName);
  }
}
