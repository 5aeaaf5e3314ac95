/*
 * Stores and reads per-user login credentials as one XML document per user and repository key,
 * kept as the info string of a Credential record. Call setRepositoryKey and a setUser overload
 * first: every lookup, add, delete and upgrade uses the chosen user and repositoryKey, and
 * allowEditAndSave gates all writes. Reads parse the stored XML on each call, and key lookups and
 * the usable-elements iterator fall back from the user's entries to the admin user's. Writes read
 * the XML in one transaction, edit the parsed DOM outside it, then regenerate the XML and store it
 * in a second transaction, creating the Credential record if none existed.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.IO.Lock.GlobalIDGenerator;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.CredentialsNotFoundException;
import COM.cymelia.dae.repository.UserAuthorization;
import COM.cymelia.dae.storage.Database;
import COM.cymelia.dae.storage.FlowPortEntityProxy;
import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBCredentialsFactory extends CredentialsFactory {

  /** provides this identifier where the credentials are supposed to be
   * found, among all repositories.
   */
  private static final String repositoryTag = "repository";

  /**
   * Static, so the switch applies to every instance; when on, iterator logs a stack trace on each
   * call and add logs its label, user and key.
   */
  private static boolean debug = false;
  public static boolean getDebug() {
    return debug;
  }
  public static void setDebug( boolean t) {
    debug = t;
  }
  
  // set by setUser() and setRepositoryKey() calls
  String repositoryKey;
  /**
   * Whose credentials are read and written; must be set by a setUser overload before other methods
   * run, since only getUserAuthorization checks it for null.
   */
  User user;

  // set by the setUser() methods; false means read-only access to the user's credentials
  boolean allowEditAndSave = false;

  /**
   * Returns an iterator over the requesting user's credentials elements,
   * followed by those of the admin user (unless the user is admin).
   */
  public Iterator usableCredentialsElementIterator() {
    // Built before the admin check so that an admin requester gets only their own elements,
    // without a second pass over the same user.
    final Iterator it1 = iterator (user);

    if (user.userNameEquals("admin")) {
      return it1;
    } 
    // The chain returns all of the user's elements before any admin element, so a caller scanning
    // for a key meets the user's entry first; next() on an exhausted chain is passed to it2, which
    // throws NoSuchElementException.
    final Iterator it2 = iterator( User.lookupUser( "admin"));
    return new Iterator() {
      public boolean hasNext() {
        return it1.hasNext() || it2.hasNext();
      }
      public Object next() {
        if( it1.hasNext()) {
          return it1.next();
        } else {
          return it2.next();
        }
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Returns an iterator only over the requesting user's own credentials elements.
   * @throws RuntimeException if this factory was created for read-only access.
   */
  public Iterator editableCredentialsElementIterator() {
    // Read-only factories, made by setUser with another user's authorization, may list their
    // credentials but not get them for editing.
    if( !allowEditAndSave) {
      throw new RuntimeException( "The CredentialsFactory " +
                                  this + " was created for read-only credentials access for " + user);
    } else {
      return iterator( user);
    }
  }

  /**
   * Returns the credentials elements of the user's stored document for repositoryKey, or an empty
   * iterator when nothing is stored.
   */
  private Iterator iterator( final User user) {
    if( getDebug()) Log.logException( new Throwable(), "Getting Cred iterator for " + user);
    Document doc = lookupCredentials( user);
    if( doc == null) return new LinkedList().iterator();
                                                  
    Element repositoryElement = doc.getDocumentElement();
		// getElementsByTagName matches credentials elements at any depth, in document order; the
		// count is taken once because the freshly parsed document is not changed afterwards.
		final NodeList nodelist = repositoryElement.getElementsByTagName( "credentials"); 
		final int length = nodelist.getLength();
    return new Iterator() {
      int i = 0;
      public void remove() { throw new UnsupportedOperationException(); }
      public boolean hasNext() {
        return i < length;
      }
      public Object next() {
        // Keeps the Iterator contract: a call past the end throws instead of returning a null
        // item.
        if (!hasNext()) throw new NoSuchElementException();
        return nodelist.item(i++);
      }
    };
  }

  /**
   * @throws     CredentialsNotFoundException if neither the user nor admin has credentials for the key
   */
  public Map getCredentials( String key) {
    // A null result means neither the user nor admin has an entry for key; the localized
    // DeletedCredentialsException pattern gets the user name and key as its arguments.
    Map result = getOrCheckCredentials( key);
    if( result != null) return result;

    throw new CredentialsNotFoundException( I18N.formatMessage(
        I18N.getMessage("DeletedCredentialsException", labelsBundleName, I18N.getLocale()), 
        I18N.getLocale(),
        user.getName(), key));
  }

  public boolean checkCredentials( String key) {
    return getOrCheckCredentials( key) != null;
  }

  /**
   * User first, then admin: a key the user has stored shadows an admin entry with the same key.
   */
  private Map getOrCheckCredentials( String key) {
      // first try requesting user
    Map result = getUserCredentials( key, user);
    if( result != null) return result;

    result = getUserCredentials( key, User.lookupUser( "admin"));
    return result;
  }

  private Map getUserCredentials( String key, User user) {
    Element credentialsElement = getCredentialsElement( key, user);
    if( credentialsElement == null) return null;

    return parseCredentialsElement( credentialsElement);
  }

  /**
   * Builds a name-to-value map from each child element in order, whatever its tag name; a repeated
   * name keeps the last value. Example: parameters name=host value=db1 and name=pwd with no value
   * give {host=db1, pwd=null}.
   */
  private Map parseCredentialsElement( Element credentialsElement) {
    Map result = new HashMap();

    for( Element parameterElement = XmlHelper.getFirstChildElement( credentialsElement);
         parameterElement != null;
         parameterElement = XmlHelper.getNextSiblingElement( parameterElement)) {
      String name = parameterElement.getAttribute( "name");
      // DOM getAttribute returns an empty string for an absent attribute, so a parameter with no
      // name attribute fails here as well.
      if( "".equals( name)) {
        throw new RuntimeException( "parseCredentialsElement RepositoryParameter NAME = \"\"");
      }
      // a parameter stored without a value reads back as null, as it was given
      String value = parameterElement.hasAttribute( "value") ? parameterElement.getAttribute( "value") : null;
      result.put( name, value);
    }

    return result;
  }

  /**
   * Looks only at the requesting user's document, without the admin fallback used by
   * getCredentials and checkCredentials.
   */
  public Element getCredentialsElement( String key) {
    return getCredentialsElement( key, user);
  }

  private Element getCredentialsElement( String key, User user) {
    Document doc = lookupCredentials( user);
    if( doc == null) return null;

    Element repositoryElement = doc.getDocumentElement();
    return XmlHelper.getFirstChildElementWithAttribute( repositoryElement, "key", key);
  }

  /**
   * Stores credentials under authenticationKey, replacing any entry that already has that key; the
   * element carries label, key, shared=true when the factory's user is admin, and one parameter
   * child per map entry.
   */
  public void add( final String authenticationKey, final String label, final Map credentials) {
    if( getDebug()) Log.logException( new Throwable( "add"), "label = " + label + ", user = " + user +
                                      ", key = " + authenticationKey);
    if( !allowEditAndSave) {
      throw new RuntimeException( "The CredentialsFactory " +
                                  this + " was created for read-only credentials access for " + user);
    }

    // first read the old credential XML
    final HashMap results = (HashMap)
      new WithTransaction() {
      // The first transaction only reads: it returns the user name, plus the stored XML and the
      // Credential record when one exists; only the first record in the list is used.
      public Object Body() {
        HashMap r = new HashMap();
        r.put("username", user.getName());
        java.util.List creds = Credential.getCredentials(user, repositoryKey);
        if (creds.isEmpty()) {
          return r;
        }
        Credential credential = (Credential) creds.get(0);
        if(credential == null) {
          return r;
        }
        r.put("credentialXml", credential.getInfo());
        r.put("credential", credential);
        return r;
      }
    }.executeInWrapper();
    
    // credentials stored by admin are marked as shared
    String username = (String) results.get("username");
    // Entries written while the factory's user is admin are the ones other users reach through the
    // admin fallback.
    boolean isAdmin = User.userNameEquals( "admin", username);

    // no stored credentials yet: start from an empty repository element
    String credentialXml = (String) results.get("credentialXml");
    // With nothing stored, the starting document is a bare repository element keyed by
    // repositoryKey; for example, the key mail gives <repository key="mail"/>.
    if (credentialXml == null) {
      StringBuffer sb = new StringBuffer();
      sb.append("<");
      sb.append(repositoryTag);
      sb.append(" ");
      sb.append("key");
      sb.append("=\"");
      sb.append(repositoryKey);
      sb.append("\"");
      sb.append("/>");
      credentialXml = sb.toString();
    }

    Document doc = null;
    try {
      doc = XmlHelper.parseXmlDocument(credentialXml);
    }
    catch(java.io.IOException e) {
      ExceptionWrapper.hurl(e);
    }
    catch(org.xml.sax.SAXException e) {
      ExceptionWrapper.hurl(e);
    }      
    Element repositoryElement = doc.getDocumentElement();
    Element oldCredentialsElement = XmlHelper.getFirstChildElementWithAttribute(repositoryElement, "key", authenticationKey);
    
    // A new key is appended with makeSimpleElement; an existing one is rebuilt from scratch, so
    // old parameters missing from credentials are dropped, and replaceChild keeps the entry at its
    // old position among its siblings.
    if( oldCredentialsElement == null) {  // a new key
      Element newCredentialsElement = XmlHelper.makeSimpleElement( repositoryElement, "credentials", null, 
                                                                   "label", label);
      newCredentialsElement.setAttribute( "key", authenticationKey);
      if (isAdmin) {
        newCredentialsElement.setAttribute( "shared", "true");
      }
      addParameters( newCredentialsElement, credentials);
    } else {
      if (DBCredentialsFactory.debug) {
        Log.logDebugMessage("Replacing credential for key: " + authenticationKey);
      }

      // replace old credentials element with new one
      Element newCredentialsElement = doc.createElement( "credentials");  
      newCredentialsElement.setAttribute( "label", label);
      newCredentialsElement.setAttribute( "key", authenticationKey);
      if (isAdmin) {
        newCredentialsElement.setAttribute( "shared", "true");
      }
      addParameters( newCredentialsElement, credentials);
      repositoryElement.replaceChild( newCredentialsElement,
                                      oldCredentialsElement);
    }
    
    // generate new XML
    String newCredentialXml = XmlHelper.generateXML( doc);

    // write off changed XML info
    final Credential credential = (Credential) results.get("credential");
    // Taken outside the anonymous class so that the write transaction uses the database that is
    // current at this point.
    final Database db = Database.current();
    // Second transaction: creates a Credential record when the first one found none, otherwise
    // overwrites the info of the record it read.
    new WithTransaction() {
      public Object Body() {
        if (credential == null) {
          new Credential(db, user, repositoryKey, newCredentialXml);
        }
        else {
          credential.setInfo(newCredentialXml);
        }
        return null;
      }
    }.executeInWrapper();
  }

  /**
   * A convenience for the deletion service.
   */
  public void delete( final String key) {

    // Deletion needs edit rights, the same as add.
    if( !allowEditAndSave) {
      throw new RuntimeException( "The CredentialsFactory " +
                                  this + " was created for read-only credentials access for " + user);
    }

    // first read the old credential XML
    final HashMap results = (HashMap)
      new WithTransaction() {
      // Unlike add, an empty lookup returns null instead of a map, and that ends delete early
      // without parsing or writing.
      public Object Body() {
        HashMap r = new HashMap();
        java.util.List creds = Credential.getCredentials(user, repositoryKey);
        if (creds == null || creds.isEmpty()) {
          return null;
        }
        Credential credential = (Credential) creds.get(0);
        r.put("credentialXml", credential.getInfo());
        r.put("credential", credential);
        return r;
      }
    }.executeInWrapper();

    if (results == null) {
      return; // nothing stored, nothing to delete
    }

    String credentialXml = (String) results.get("credentialXml");

    Document doc = null;
    try {
      doc = XmlHelper.parseXmlDocument(credentialXml);
    }
    catch(java.io.IOException e) {
      ExceptionWrapper.hurl(e);
    }
    catch(org.xml.sax.SAXException e) {
      ExceptionWrapper.hurl(e);
    }      
    Element repositoryElement = doc.getDocumentElement();
    Element credentialsElement = XmlHelper.getFirstChildElementWithAttribute( repositoryElement, "key", key);

    // An unknown key leaves the stored XML untouched, and no write transaction runs.
    if (credentialsElement == null) {
      return; // silently do-nothing
    }
    else {
      repositoryElement.removeChild( credentialsElement);
    }
    
    // generate new XML
    final String newCredentialXml = XmlHelper.generateXML( doc);

    // write off changed XML info

    final Credential credential = (Credential) results.get("credential");
    // credential is set here, because results is only returned after creds.get(0) has been
    // dereferenced.
    new WithTransaction() {
      public Object Body() {
        credential.setInfo(newCredentialXml);
        return null;
      }
    }.executeInWrapper();
  }

  /**
   * Every Credential query and every new record uses this key, so it must be set before any lookup
   * or write.
   */
  protected void setRepositoryKey( String repositoryKey) {
    this.repositoryKey = repositoryKey;
  }

  /**
   * Without an authorization the logged-in user (or, for admin, the impersonated user)
   * is used with edit rights; otherwise the authorization's user is used, editable
   * only by that same logged-in user.
   */
  protected void setUser( UserAuthorization userAuthorization) {
    // Reads the session's logged-in user from JobParameters, both as a name (UserName) and as an
    // entity (User).
    JobParameters jp = JobParameters.current();
    String loggedInUsername = (String) jp.getParameter( "UserName");
    User loggedInUser = (User) jp.getParameter( "User");
    
    // Without an authorization, edit rights are always granted; an admin with AdminImpersonating
    // set works on that user's credentials instead of their own.
    if( userAuthorization == null) {
      if( User.userNameEquals( "admin", loggedInUsername)) {
        // check AdminImpersonating to see if we need to query on behalf of someone else
        String impersonationUser = (String) JobParameters.current().getParameter( "AdminImpersonating");
        if( impersonationUser != null) {
          user = User.lookupUser( impersonationUser);
          allowEditAndSave = true;
        } else {
          user = loggedInUser;
          allowEditAndSave = true;
        }
      } else {
        user = loggedInUser;
        allowEditAndSave = true;
      }
    } else {
      // use the user of the passed authorization
      user = ((DBUserAuthorization) userAuthorization).getUser();
      // Example: an authorization for bob is editable while bob is logged in; used by alice, by
      // admin, or with no logged-in name, it is read-only.
      allowEditAndSave = loggedInUsername != null && User.userNameEquals( loggedInUsername, user.getName());
    }
  }   

  /**
   * @param username to be used in DB access to look up credentials.
   * @exception  RuntimeException if username is null, or if the logged-in user
   *             is neither admin nor the same user.
   */
  protected void setUser( final String username) {

    JobParameters jp = JobParameters.current();
    String loggedInUsername = (String) jp.getParameter( "UserName");
    User loggedInUser = (User) jp.getParameter( "User");

    // Outside a logged-in session the named user stands in for the logged-in one, so the name
    // comparison below matches.
    if (loggedInUser == null) {
      loggedInUser = User.lookupUser( username);
    }
    if (loggedInUsername == null) {
      loggedInUsername = username;
    }
    if (username == null) {
      throw new RuntimeException("CredentialsFactory cannot be used to create credentials with no user specified");
    }
    // Same name: the logged-in entity is reused. Another name: only admin may go on, and the
    // target is looked up inside a transaction. Every path that gets past the checks grants edit
    // rights.
    if( User.userNameEquals( loggedInUsername, username)) {
      user = loggedInUser;
    } else {
      if( !User.userNameEquals( "admin", loggedInUsername)) {
        throw new RuntimeException( "Only admin can get/change another user's credentials");
      }
      user = (User)
        new WithTransaction() {
        public Object Body() {
          return User.lookupUser( username);
        }
      }.executeInWrapper();
    }
    allowEditAndSave = true;
  }   

  /**
      @throws RuntimeException if user has not yet been set.
  */
  public UserAuthorization getUserAuthorization() {
    if( user == null) {
      throw new RuntimeException( "User not yet set");
    }
    return new DBUserAuthorization( user);
  };

  /**
   * One parameter child per map key, in the map's iteration order; keys and values must be Strings
   * for the casts to hold. A null value is written with no value attribute, which
   * parseCredentialsElement reads back as null.
   */
  private void addParameters( Element credentialsElement, Map credentials) {
    for( Iterator it = credentials.keySet().iterator(); it.hasNext();) {
      String k = (String) it.next();
      Element elt = XmlHelper.makeSimpleElement( credentialsElement, "parameter", 
                                                 null,
                                                 "name", k);
      String value = (String) credentials.get( k);
      if( value != null) elt.setAttribute( "value", value);
    }
  }
  
  /**
   * Returns the parsed XML of the user's first Credential record for repositoryKey, or null when
   * none is stored.
   */
  private Document lookupCredentials( final User user) {

    String credentials = (String) new WithTransaction() {
      public Object Body() {
        // resolve the user entity in the context of the current transaction
        User userInContext = (User) FlowPortEntityProxy.getEntityInContext( user);
        java.util.List credentials = Credential.getCredentials(userInContext, repositoryKey);
        if (credentials == null || credentials.isEmpty()) {
          return null;
        }
        Credential cred = (Credential) credentials.get(0);
        if (cred == null) {
          return null;
        }
        return cred.getInfo();
      }
    }.executeInWrapper();

    if (credentials == null) {
     return null;
    }

    Document doc = null;
    try {
      doc = XmlHelper.parseXmlDocument(credentials);
    }
    catch (java.io.IOException e) { ExceptionWrapper.hurl(e); }
    catch (org.xml.sax.SAXException e) { ExceptionWrapper.hurl(e); }
    return doc;
  }

  public String getRepositoryKey() {
    return repositoryKey;
  }
  
  /**
   * Returns the key of an existing entry whose label base and parameters equal the given ones;
   * otherwise stores the parameters under a newly generated global ID and returns that ID.
   */
  public String upgradeCredentials( String suggestedLabel, Map credentials) {
    if( !allowEditAndSave) {
      throw new RuntimeException( "The CredentialsFactory " +
                                  this + " was created for read-only credentials access for " + user);
    }

    // '#' separates a label from its disambiguating counter
    suggestedLabel = suggestedLabel.replace( '#', '_');
    // Counts entries with the same label base but different parameters, to number the new label.
    // Example: suggested Mail with stored labels Mail and Mail#1, neither matching, gives a count
    // of 2 and the new label Mail#2.
    int labelMatchCount = 0;
    for( Iterator it = editableCredentialsElementIterator(); it.hasNext();) {
      Element credentialsElement = (Element) it.next();
      String label = credentialsElement.getAttribute( "label");
      int idx = label.indexOf( '#');
      if( idx != -1) {
        label = label.substring( 0, idx);
      }
      if( suggestedLabel.equals( label)) {
        // Map equality compares every name and value, nulls included, so any parameter difference
        // counts as a different credential.
        if( credentials.equals( parseCredentialsElement( credentialsElement))) {
          return credentialsElement.getAttribute( "key");
        } else {
          labelMatchCount++;
        }
      }
    }
    if( labelMatchCount > 0) {
      suggestedLabel = suggestedLabel + '#' + labelMatchCount;
    }
    String authenticationToken = GlobalIDGenerator.globalIDToString( GlobalIDGenerator.getNextGlobalID());
    add( authenticationToken, suggestedLabel, credentials);
    return authenticationToken;
  }

  /**
   * Resource bundle for localized messages; getCredentials takes its not-found message pattern
   * from it.
   */
  private static final String labelsBundleName = "COM.cymelia.dae.applications.Credentials.LabelsBundle";
  private static String getMessage( String message) {
    return I18N.getMessage( message, labelsBundleName);
  }

  static {
    Debug.addDebuggableClass( DBCredentialsFactory.class);
  }

}
