/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script.finance;

import org.cyberix.service.script.Script;

/** Base of the scripts that extract a report into a file (context DIR and FILENAME). */
public abstract class ReportExtractScript extends Script {
}
