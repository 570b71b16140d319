/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import javax.ejb.Stateless;

import org.cyberix.model.shared.Title;
import org.cyberix.service.base.PersistenceService;

/** Titles of account names. */
@Stateless
public class TitleService extends PersistenceService<Title> {
}
