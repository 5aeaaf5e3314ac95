package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.services.Programmatic.Operation;

import java.util.Iterator;

/**
   performs the listUsableCredentials operation. Gets usable Credentials
   elements from the {@link 
   COM.cymelia.dae.repository.CredentialsFactory#
   usableCredentialsElementIterator} method.

   <p>Here's the XML <i>request</i> syntax:</p>

   <pre>
   &lt;listUsableCredentials&gt;
   &lt;credentials repository="string" /&gt;
   &lt;/listUsableCredentials&gt;
   </pre>

   <p>In the above syntax, <tt>&lt;credentials repository="string" /&gt;</tt> is
   optional. When present on input, <i>credentials</i> restricts the search
   for usable credentials to the named repository class name. When absent or
   empty on input, usable credentials are searched among all
   repositories.</p> 

   <p>On output, each <tt>credentials</tt> element has the
   <tt>repository</tt> attribute set to the repository it came from. Here's
   the XML <i>response</i> syntax:</p>

   <pre>
   &lt;listUsableCredentials status="succeeded"&gt;
   &lt;report&gt;
   &lt;credentials repository="string" key="string" label="string" /&gt;
   &lt;credentials repository="string" key="string" label="string" /&gt;
   &lt;/report&gt;
   &lt;/listUsableCredentials&gt;
   </pre>
*/
class ListUsable extends List implements Operation {
    private static boolean debug = false;

    public static boolean getDebug ()  {
       return debug;
    }

    public static void setDebug (boolean t)  {
       debug = t;
    }

    /**
     * The name and description are set before register adds this operation to the manager.
     */
    public ListUsable () {
	name = "ListUsableCredentials";
	description = "List all usable login credentials";
    }

    /**
     * Called once per repository by List.doOperation. Only each element and its attributes are
     * copied into the response, so child elements are not listed.
     */
    protected Iterator getCredentials (CredentialsFactory cf) {
	return cf.usableCredentialsElementIterator();
    }

    static {
      Debug.addDebuggableClass(ListUsable.class);
    }
}
// end of COM.cymelia.dae.applications.Credentials.ListUsable.java
