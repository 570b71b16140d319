package org.cyberix.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.model.article.ArticleMappingLine;
import org.cyberix.model.cpq.Product;

@Stateless
public class ArticleMappingLineRepository extends EpiExtendedRepository<ArticleMappingLine> {

    /**
     * Upper bound on the number of codes bound to one IN clause.
     */
    private static final int PRODUCT_CODE_BATCH_SIZE = 500;

    /**
     * Cette fonction permet de retourner les produits associés à chaque codes d'offres
     * @return Map<code offre, list de produits>
     */
    public Map<String, List<Product>> mapOfferToProducts() {
        // groupingBy rejects a null key, so a line whose offer template has a null code throws a
        // NullPointerException. Duplicate products are kept.
        List<ArticleMappingLine> articleMappingLines = findAll();

        return articleMappingLines.stream().collect(Collectors.groupingBy(
                articleMappingLine -> articleMappingLine.getOfferTemplate().getCode(),
                Collectors.mapping(ArticleMappingLine::getProduct, Collectors.toList())));
    }

    /**
     * Cette fonction permet de retourner les produits associés à chaque codes d'offres sous forme e codes.
     *
     * @return Map<code offre, list de codes produits>
     */
    public Map<String, List<String>> mapOfferToProductCodes() {
        List<ArticleMappingLine> articleMappingLines = findAll();

        // Null product codes stay in the lists here. The variant below filters them out.
        return articleMappingLines.stream().collect(Collectors.groupingBy(
                line -> line.getOfferTemplate().getCode(),
                Collectors.mapping(line -> line.getProduct().getCode(), Collectors.toList())));
    }

    /**
     * Variante safe :
     *  - Collecte d'abord les codes d'offres -> codes produits (sans charger les produits)
     *  - Récupère les produits depuis la BD par lot (batch) via JPQL IN (...)
     *  - Reconstruit offre -> produits dans le même ordre que les codes
     *  - Gère l'unicité globale et le cas "produit absent"
     */
    public Map<String, List<Product>> mapOfferToProductsSafe() {
        Map<String, List<String>> codesMap = mapOfferToProductCodes();

        // A HashMap, so the order of offers is not preserved. Only the order of products within
        // each offer is.
        Map<String, List<Product>> result = new HashMap<>();
        Map<String, Product> productsByCode = new HashMap<>();

        // 1) Unifier les codes produits pour limiter la taille de IN et rester déterministe
        LinkedHashSet<String> allProductCodes = codesMap.values().stream()
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // A LinkedHashSet keeps first-seen order and drops duplicates before batching.
        List<String> allProductCodeList = new ArrayList<>(allProductCodes);

        // 2) Récupérer les produits par lot depuis la BD
        for (int fromIndex = 0; fromIndex < allProductCodeList.size(); fromIndex += PRODUCT_CODE_BATCH_SIZE) {
            // subList is a view sized by Math.min. For example, 1200 codes give the ranges 0–500,
            // 500–1000 and 1000–1200, which means three queries.
            List<String> batch = allProductCodeList.subList(fromIndex,
                    Math.min(fromIndex + PRODUCT_CODE_BATCH_SIZE, allProductCodeList.size()));
            getEntityManager()
                    .createQuery("select p from Product p where p.code in :codes", Product.class)
                    .setParameter("codes", batch)
                    .getResultList()
                    .forEach(product -> productsByCode.put(product.getCode(), product));
        }

        // 3) Reconstruire la map en respectant l'ordre des codes et en gardant l'unicité par offre
        codesMap.forEach((offerCode, productCodes) -> {
            // distinct keeps the first occurrence per offer. Codes with no Product in the database
            // are dropped, so an offer can end up with an empty list.
            List<Product> products = productCodes.stream()
                    .distinct()
                    .map(productsByCode::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            result.put(offerCode, products);
        });

        return result;
    }
}
