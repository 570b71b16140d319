package org.cyberix.filtering;

import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.Prm;
import org.cyberix.service.rfp.PrmService;
import org.cyberix.service.script.Script;

/** Test script: sets the variable "poste" on the PRM it gets as "prm"; refuses, once it is set, PRMs whose reference ends with X. */
public class PostePrmScript extends Script {

    @Inject
    private PrmService prmService;

    @Override
    public void execute(Map<String, Object> context) {
        Prm prm = (Prm) context.get("prm");
        prm.setPoste((String) context.get("poste"));
        if (prm.getReference().endsWith("X")) {
            throw new BusinessException("refused " + prm.getReference());
        }
        prmService.update(prm);
    }
}
