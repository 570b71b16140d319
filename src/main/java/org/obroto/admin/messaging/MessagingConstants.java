package org.obroto.admin.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Messaging values shared by the jobs.
 */
public class MessagingConstants {

    /**
     * Notification priority code to the value stored for it, read by the qp_notif_prio_strings
     * parameter of CustomFilteringJob. Empty until configured.
     */
    public static Map<String, String> messageMap = new HashMap<>();
}
