/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Facts about the node this code runs on. */
public class EjbUtils {

    /** The name of this node: the host name of the machine. */
    public static String getCurrentClusterNode() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
