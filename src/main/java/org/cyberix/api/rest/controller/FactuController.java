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
 * BT and HTA billing lines under /extended/factu. Each type has a list endpoint returning the full
 * date range in one response and a page endpoint paged by id. Page defaults are afterId 0 and
 * pageSize 1000. maxId is a boxed Long and is null when the query omits it.
 */
@Path("/extended/factu")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface FactuController extends IBaseRs {

    /**
     * Récupère toutes les lignes de facturation de type BT entre deux dates
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @return Liste des lignes de facturation BT au format JSON
     */
    @GET
    @Path("/bt/list")
    Response listBt(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate);

    /**
     * Récupère toutes les lignes de facturation de type HTA entre deux dates
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @return Liste des lignes de facturation HTA au format JSON
     */
    @GET
    @Path("/hta/list")
    Response listHta(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate);

    /**
     * Récupère une page de lignes de facturation de type BT entre deux dates, paginée par id
     */
    @GET
    @Path("/bt/page")
    Response pageBt(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate,
            @DefaultValue("0") @QueryParam("afterId") long afterId,
            @QueryParam("maxId") Long maxId,
            @DefaultValue("1000") @QueryParam("pageSize") int pageSize);

    /**
     * Récupère une page de lignes de facturation de type HTA entre deux dates, paginée par id
     */
    @GET
    @Path("/hta/page")
    Response pageHta(
            @QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate,
            @DefaultValue("0") @QueryParam("afterId") long afterId,
            @QueryParam("maxId") Long maxId,
            @DefaultValue("1000") @QueryParam("pageSize") int pageSize);
}
