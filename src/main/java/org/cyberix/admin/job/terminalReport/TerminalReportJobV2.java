/*
 * Imports terminal report data as a mediation job by passing the execution result and job instance
 * straight to the V2 terminal report bean, which fills in the result. getCustomFields declares the
 * job's two settings on the Configuration tab: a LONG run count that defaults to 1, and an
 * optional BOOLEAN self-declaration flag. The unit bean reads that flag's code to pick the product
 * type of newly created terminals.
 */
package org.cyberix.admin.job.terminalReport;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class TerminalReportJobV2 extends Job {
    /**
     * Shared appliesTo value, so both templates attach to the same job-instance scope.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_TerminalReportJobV2";

    @Inject private TerminalReportJobBeanV2 terminalReportJobBeanV2;

    /**
     * NEVER means the container rejects this call if the caller already has a transaction open.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean fills in the same result object, so returning it passes those updates back.
        this.terminalReportJobBeanV2.execute(result,jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory(){
        return CyberixJobCategoryEnum.MEDIATION;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // Each map key equals the template's code, which is how the value is looked up later.
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        //multi-thread
        CustomFieldTemplate nbRuns = new CustomFieldTemplate();
        nbRuns.setCode("nbRuns");
        nbRuns.setAppliesTo(APPLIES_TO_NAME);
        nbRuns.setActive(true);
        nbRuns.setDescription(resourceMessages.getString("jobExecution.nbRuns"));
        nbRuns.setFieldType(CustomFieldTypeEnum.LONG);
        nbRuns.setValueRequired(false);
        // The default is given as text even though the field type is LONG.
        nbRuns.setDefaultValue("1");
        // Field indexes 0 and 1 set the order of the two fields on the same tab.
        nbRuns.setGuiPosition("tab:Configuration:0;field:0");
        result.put("nbRuns", nbRuns);

        CustomFieldTemplate isSelf = new CustomFieldTemplate();
        // This code must match the key that UnitTerminalJobBean passes to getCfValue; if they
        // differ, the flag reads as unset and behaves as false.
        isSelf.setCode("TerminalReportJobV2_isSelfDeclaration");
        isSelf.setAppliesTo(APPLIES_TO_NAME);
        isSelf.setActive(true);
        isSelf.setDescription("Self declaration");
        isSelf.setFieldType(CustomFieldTypeEnum.BOOLEAN);
        isSelf.setValueRequired(false);
        isSelf.setGuiPosition("tab:Configuration:0;field:1");
        result.put("TerminalReportJobV2_isSelfDeclaration", isSelf);

        return result;
    }
}
