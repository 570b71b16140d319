package org.cyberix.api.rest.controller;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

/**
 * Endpoints for ct_fan350p1 lines under /extended/compta. The list endpoint returns the whole date
 * range in one response. The page endpoint walks the same range by id. afterId defaults to 0 and
 * pageSize to 1000 when omitted. maxId is a boxed Long, so it is null when absent.
 */
@Path("/extended/compta")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface ComptaController extends IBaseRs {

    /**
     * Récupère toutes les lignes comptables (ct_fan350p1) entre deux dates
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @return Liste des lignes comptables au format JSON
     */
    @GET
    @Path("/fan350p1/list")
    Response listFan350p1(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate);

    /**
     * Récupère une page de lignes comptables (ct_fan350p1) entre deux dates, paginée par id
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @param afterId Dernier id reçu en page précédente (défaut: 0)
     * @param maxId Borne id max (optionnelle)
     * @param pageSize Taille de page (défaut: 1000)
     * @return Réponse paginée au format JSON
     */
    @GET
    @Path("/fan350p1/page")
    Response pageFan350p1(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate,
            @DefaultValue("0") @QueryParam("afterId") long afterId,
            @QueryParam("maxId") Long maxId,
            @DefaultValue("1000") @QueryParam("pageSize") int pageSize);
}
