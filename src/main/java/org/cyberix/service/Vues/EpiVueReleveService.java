/*
 * Looks up a VueReleve by id through the repository and turns a missing result into an
 * ExpectedException carrying VUE_RELEVE_NOT_FOUND and HTTP 404.
 */
package org.cyberix.service.Vues;

import eec.epi.exceptions.ErrorMessage;
import eec.epi.exceptions.ExpectedException;

import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.cyberix.model.vue.VueReleve;
import org.cyberix.repository.Vues.EpiVueReleveRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean-managed transactions: the container starts no transaction around these methods.
 */
@Stateless
@TransactionManagement(value = TransactionManagementType.BEAN)
public class EpiVueReleveService {

	private static final Logger log = LoggerFactory.getLogger(EpiVueReleveService.class);

    @Inject
    private EpiVueReleveRepository vueReleveRepository;

    /**
     * A null from findById is the only not-found case, so callers get either a non-null entity or
     * the exception.
     */
    public VueReleve getVueReleveById(Long id) throws ExpectedException {
        Optional<VueReleve> vueReleveOptional = Optional.ofNullable(vueReleveRepository.findById(id));
        if(vueReleveOptional.isPresent())
            return vueReleveOptional.get();
        else
            throw new ExpectedException(ErrorMessage.VUE_RELEVE_NOT_FOUND, Response.Status.NOT_FOUND);
    }
}
