/*
 * A Hashtable whose keys() follow the order in which the keys were first put;
 * putting a key that is there already keeps its place.
 */
package iaik.dkimproxy.proxy.helper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashtable extends Hashtable<Object, Object> {
  public static final long serialVersionUID = 1L;

  private final Vector<Object> order = new Vector<Object>();

  public synchronized Object put(Object key, Object value) {
    Object old = super.put(key, value);
    if (old == null) {
      order.addElement(key);
    }
    return old;
  }

  public synchronized Object remove(Object key) {
    Object old = super.remove(key);
    if (old != null) {
      order.removeElement(key);
    }
    return old;
  }

  public synchronized Enumeration<Object> keys() {
    return new Vector<Object>(order).elements();
  }
}
