package org.cyberix.service.contract;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;

import java.util.Date;
import java.util.Optional;

import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.model.ContractIng;
import org.cyberix.service.base.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ContractIngService extends PersistenceService<ContractIng> {

    private static final Logger log = LoggerFactory.getLogger(ContractIngService.class);

    public void createIfNotExist(ContractIngDTO contractIngDTO){
        var contractIng = toDomain(contractIngDTO);
        // find contract ing with same code and same command post
        if (findByCodeAndCommandPost(contractIng.getCode(), contractIng.getCommandPost()).isPresent()) {
            log.info("The contract with code {} and commandPost {} already exist", contractIng.getCode(), contractIng.getCommandPost());
        } else {
            // create contractIng in Cyberix
            log.info( "Add new contract : {} " , contractIng.getCode());
            this.create(contractIng);
        }
    }

     /**
      * Only code, price and command post come from the DTO. created and updated each take the
      * current time from separate Date calls.
      */
     private ContractIng toDomain(ContractIngDTO contractIngDTO){
        var contractIng = new ContractIng();
        contractIng.setCode(contractIngDTO.getCode());
        contractIng.setPrice(contractIngDTO.getPrice());
        contractIng.setUpdated(new Date());
        contractIng.setCreated(new Date());
        contractIng.setCommandPost(contractIngDTO.getCommandPost());
        return contractIng;
    }

    /**
     * getSingleResult throws NoResultException when no row matches, and that becomes an empty
     * Optional here. When several rows match, JPA's NonUniqueResultException is not caught and
     * reaches the caller.
     */
    public Optional<ContractIng> findByCodeAndCommandPost(String code, String commandPost){
        try {
            var contract = this.getEntityManager().createNamedQuery("ContractIng.getContractByCodeAndCommandPost", ContractIng.class)
                    .setParameter("code", code)
                    .setParameter("commandPost", commandPost)
                    .getSingleResult();
            return Optional.of(contract);
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }




}
