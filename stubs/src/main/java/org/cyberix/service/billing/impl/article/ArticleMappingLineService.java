/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl.article;

import javax.ejb.Stateless;

import org.cyberix.model.article.ArticleMappingLine;
import org.cyberix.service.base.PersistenceService;

/** Lines mapping charges and products to accounting articles. */
@Stateless
public class ArticleMappingLineService extends PersistenceService<ArticleMappingLine> {
}
