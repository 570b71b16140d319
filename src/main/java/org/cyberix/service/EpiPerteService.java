/*
 * Returns transformer loss values, no-load and load, for a transformer power. An exact stored row
 * is returned as is; otherwise the method takes the nearest smaller and nearest larger stored rows
 * and linearly interpolates both losses between them, rounding each to two decimals. The
 * interpolated Perte is built in memory and not saved. Extends the Perte repository, so the
 * lookups query it directly.
 */
package org.cyberix.service;

import java.util.Optional;

import javax.ejb.Stateless;

import org.cyberix.model.Perte;
import org.cyberix.repository.PerteRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EpiPerteService extends PerteRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiPerteService.class);
 
    public Perte getPerte(int puissanceTransfo) {
        // Check if exact value exists
        Optional<Perte> perteOptional = findByPuissanceTransfo(puissanceTransfo);
        if (perteOptional.isPresent()) {
            return perteOptional.get();
        }
 
        // If not found, interpolate using nearest values from DB
        log.debug("Perte not found for puissanceTransfo: {}. Calculate perte by interpolation", puissanceTransfo);

        // Both neighbours are used for both loss values, so one interpolation line per value spans
        // the same power range.
        Perte nearestSmallerPerte = findNearestPerteByPuissanceTransfoSmallest(puissanceTransfo);
        Perte nearestLargerPerte = findNearestPerteByPuissanceTransfoLargest(puissanceTransfo);
 
        double perteAVideInterpolated = interpolate(puissanceTransfo,
                nearestSmallerPerte.getPuissanceTransformateur(),
                nearestLargerPerte.getPuissanceTransformateur(),
                nearestSmallerPerte.getPerteAVide(),
                nearestLargerPerte.getPerteAVide());
 
        double perteEnChargeInterpolated = interpolate(puissanceTransfo,
                nearestSmallerPerte.getPuissanceTransformateur(),
                nearestLargerPerte.getPuissanceTransformateur(),
                nearestSmallerPerte.getPerteCharge(),
                nearestLargerPerte.getPerteCharge());
 
        // Return interpolated Perte
        return new Perte(puissanceTransfo, perteAVideInterpolated, perteEnChargeInterpolated);
    }
 
 
    /**
     * Straight-line interpolation between two points, then rounding: with x=150, x0=100, x1=200,
     * y0=10, y1=20 the result is 10 + 50*10/100 = 15.0, and a raw 15.456 becomes 1545.6, rounded
     * to 1546, then 15.46.
     */
    private double interpolate(double x, double x0, double x1, double y0, double y1) {

        double interpolatedValue = y0 + ((x - x0) * (y1 - y0) / (x1 - x0));

        // Round the value to two decimal places
        return Math.round(interpolatedValue * 100.0) / 100.0;

    }
}
