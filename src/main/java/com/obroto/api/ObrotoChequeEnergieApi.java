/*
 * Checks, for an authorised caller, that each contract and customer code pair in a request matches
 * a subscription with no termination date. getChequeEnergie first checks the caller's role, then
 * the request reference against the ce.reference configuration property, then the size of the pair
 * list. It then runs one JPQL query per pair and collects the pairs without a match. The outcome
 * is a 401, a 400 with a failure message or with the unmatched pairs, a 200 when all pairs match,
 * or a 500 carrying the message chosen by getMessageError.
 */
package com.obroto.api;

import java.util.HashSet;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.Query;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatus;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusCheque;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusChequeResult;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusHttp;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieStatusEnum;
import org.cyberix.api.dto.chequeEnergie.CoupleDTO;
import org.cyberix.commons.utils.ExceptionUtils;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.billing.impl.SubscriptionService;

/**
 * Getting ChequEnergie details: checks that each couple (contract code, customer code)
 * matches an active subscription.
 */
@Stateless
public class ObrotoChequeEnergieApi extends BaseApi {
    private static final String API_CHQ_NRJ_ACCESS_ROLE = "APIChqNRJAccess";

    public static final String PARAM_JSON_PARAM = "params";
    public static final Integer HTTP_SUCCESS_CODE = 200;
    public static final Integer TECHNICAL_HTTP_ERROR_CODE = 400;

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private ParamBeanFactory paramBeanFactory;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    /**
     * Pair checking stops at the first pair with a blank field and returns 400 at once, discarding
     * pairs already found invalid. Otherwise every pair is queried before the result is decided.
     */
    public Response getChequeEnergie(ChequeEnergieDto chequeEnergieDto) {
        String reference;
        List<CoupleDTO> couples;
        ParamBean param = paramBeanFactory.getInstance();
        String REFERENCE_ENV = param.getProperty("ce.reference", "");
        // couples that are not found are collected in invalides and sent
        // back to the client
        HashSet<CoupleDTO> invalides = new HashSet<>();

        String codeContrat=null,codeClient=null;
        //2-check the user has the APIChqNRJAccess role
        if (!currentUser.hasRole(API_CHQ_NRJ_ACCESS_ROLE)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "User does not have required role")).build();
        }

        try {
            // 1-check the Param chequeEnergieDto
            if (chequeEnergieDto == null) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter chequeEnergieDto")).build();
            }
            reference = chequeEnergieDto.getReference();
            // 2.1-check the Param reference
            if (StringUtils.isBlank(reference)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter reference")).build();
            }
            // Exact, case-sensitive comparison with the configured reference; the request value is
            // not trimmed.
            if (!reference.equals(REFERENCE_ENV)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "la valeur de la reference n'est pas valide")).build();
            }
            // 2.2-check the Param couples
            couples = chequeEnergieDto.getCouples();

            if (couples == null || couples.size() == 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter bloc couples")).build();
            }
            // limite du nombre de couples
            if (couples.size() > 1000) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatusChequeResult("0")).build();
            }

            // un couple est valide si le code contrat correspond a une subscription active du code client
            String jpqlQuery = "select 1 from Subscription where code=:subCode and userAccount.billingAccount.customerAccount.customer.code=:codeCust and terminationDate is null ";

            // One query object is created and reused: each iteration rebinds both parameters,
            // replacing the previous pair's values before getSingleResult runs.
            Query query = subscriptionService.getEntityManager().createQuery(jpqlQuery);
            for ( CoupleDTO couple : couples) {
                // condition de validation
                if (StringUtils.isBlank(couple.getChamp1()) || (couple.getChamp1() == null) || StringUtils.isBlank(couple.getChamp2()) || (couple.getChamp2() == null)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, "Missing Parameter champ1 et/ou champ2")).build();
                }
                codeContrat=couple.getChamp1();
                codeClient=couple.getChamp2();
                System.out.println("codeContrat: "+codeContrat);
                System.out.println("codeClient: "+codeClient);
                // on prépare les paramètres de la requête JPQL
                query
                        .setParameter("subCode", codeContrat)
                        .setParameter("codeCust", codeClient);

                try {
                    // Any exception from getSingleResult, whether no row matches or more than one
                    // does, marks the pair invalid, and the loop goes on with the next pair.
                    query.getSingleResult();
                } catch (Exception e) {
                    // no active subscription found for this couple
                    invalides.add(couple);
                    continue;
                }

            }

            // Verifier le nbre de blocs dans invalides
            if (invalides.size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ChequeEnergieActionStatusCheque("1", invalides)).build();
            } else {
                // Réponse positive si tt est ok
                return Response.status(Response.Status.OK).entity(new ChequeEnergieActionStatusHttp(HTTP_SUCCESS_CODE)).build();
            }
        } catch (Exception e) {

            log.error(e.getLocalizedMessage(), e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ChequeEnergieActionStatus(ChequeEnergieStatusEnum.FAILED, getMessageError(e))).build();
        }
    }

    /**
     * Prefers the message of the deepest cause in the chain when there is one; a persistence error
     * wrapping an SQL error, for example, reports the SQL message. Otherwise it returns the
     * exception's own message, which may be null.
     */
    private String getMessageError(Exception e) {
        if (e.getCause() != null) {
            return ExceptionUtils.getRootCause(e).getLocalizedMessage();
        }

        return e.getLocalizedMessage();
    }
}
