/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A configured job: its code, the Job class it runs (jobTemplate = the class's simple name), its
 * custom field values and the job to run after it. Runtime values are set for one launch only.
 */
@Entity
@Table(name = "job_instance")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "job_instance_seq") })
public class JobInstance extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "job_template", nullable = false)
    private String jobTemplate;

    @Column(name = "parametres")
    private String parametres;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "following_job_id")
    private JobInstance followingJob;

    @Transient
    private Map<String, Object> runTimeValues;

    @Transient
    private CustomFieldValues runTimeCfValues;

    public String getJobTemplate() {
        return jobTemplate;
    }

    public void setJobTemplate(String jobTemplate) {
        this.jobTemplate = jobTemplate;
    }

    public String getParametres() {
        return parametres;
    }

    public void setParametres(String parametres) {
        this.parametres = parametres;
    }

    public JobInstance getFollowingJob() {
        return followingJob;
    }

    public void setFollowingJob(JobInstance followingJob) {
        this.followingJob = followingJob;
    }

    public Map<String, Object> getRunTimeValues() {
        return runTimeValues;
    }

    public void setRunTimeValues(Map<String, Object> runTimeValues) {
        this.runTimeValues = runTimeValues;
    }

    public CustomFieldValues getRunTimeCfValues() {
        return runTimeCfValues;
    }

    public void setRunTimeCfValues(CustomFieldValues runTimeCfValues) {
        this.runTimeCfValues = runTimeCfValues;
    }

    /** A value passed at launch, or null. */
    public Object getParamValue(String code) {
        return runTimeValues == null ? null : runTimeValues.get(code);
    }
}
