// Stand-in for the host Maximo's psdi.util.MXException, the host's base exception type; InformerDbSetup names it only in @Throws.
package psdi.util;

public class MXException extends Exception {
}
