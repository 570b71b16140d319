/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The outcome of one job execution: counters, status, report, errors and warnings. Counters are
 * updated from several threads.
 */
@Entity
@Table(name = "job_execution")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "job_execution_seq") })
public class JobExecutionResultImpl extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "job_instance_id")
    private JobInstance jobInstance;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private JobExecutionResultStatusEnum status;

    @Enumerated(EnumType.STRING)
    @Column(name = "job_launcher")
    private JobLauncherEnum jobLauncherEnum;

    @Column(name = "nb_to_process")
    private long nbItemsToProcess;

    @Column(name = "nb_success")
    private long nbItemsCorrectlyProcessed;

    @Column(name = "nb_warning")
    private long nbItemsProcessedWithWarning;

    @Column(name = "nb_error")
    private long nbItemsProcessedWithError;

    @Column(name = "nb_invoices")
    private long nbInvoices;

    @Column(name = "report", columnDefinition = "text")
    private String report;

    @Convert(converter = StringListConverter.class)
    @Column(name = "errors", columnDefinition = "text")
    private List<String> errors = new ArrayList<>();

    @Convert(converter = StringListConverter.class)
    @Column(name = "warnings", columnDefinition = "text")
    private List<String> warnings = new ArrayList<>();

    public JobExecutionResultImpl() {
    }

    public JobExecutionResultImpl(JobInstance jobInstance, JobLauncherEnum jobLauncherEnum) {
        this.jobInstance = jobInstance;
        this.jobLauncherEnum = jobLauncherEnum;
        this.startDate = new Date();
        this.status = JobExecutionResultStatusEnum.RUNNING;
    }

    public synchronized void registerSucces() {
        nbItemsCorrectlyProcessed++;
    }

    /** Records an error message; the error count is left to the caller. */
    public synchronized void registerError(String message) {
        errors.add(message);
    }

    /** Records the failure of one item: its message and one more item in error. */
    public synchronized void registerError(Object itemId, String message) {
        errors.add(itemId + ": " + message);
        nbItemsProcessedWithError++;
    }

    public synchronized void registerWarning(String message) {
        warnings.add(message);
    }

    public synchronized void registerWarning(Object itemId, String message) {
        warnings.add(itemId + ": " + message);
        nbItemsProcessedWithWarning++;
    }

    public synchronized void addReport(String line) {
        report = report == null || report.isEmpty() ? line : report + "\n" + line;
    }

    public synchronized void addNbItemsToProcess(long count) {
        nbItemsToProcess += count;
    }

    public synchronized void addNbItemsCorrectlyProcessed(long count) {
        nbItemsCorrectlyProcessed += count;
    }

    public synchronized void addNbItemsProcessedWithWarning(long count) {
        nbItemsProcessedWithWarning += count;
    }

    public synchronized void addNbItemsProcessedWithError(long count) {
        nbItemsProcessedWithError += count;
    }

    public JobInstance getJobInstance() {
        return jobInstance;
    }

    public void setJobInstance(JobInstance jobInstance) {
        this.jobInstance = jobInstance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public JobExecutionResultStatusEnum getStatus() {
        return status;
    }

    public void setStatus(JobExecutionResultStatusEnum status) {
        this.status = status;
    }

    public JobLauncherEnum getJobLauncherEnum() {
        return jobLauncherEnum;
    }

    public synchronized long getNbItemsToProcess() {
        return nbItemsToProcess;
    }

    public synchronized void setNbItemsToProcess(long nbItemsToProcess) {
        this.nbItemsToProcess = nbItemsToProcess;
    }

    public synchronized long getNbItemsCorrectlyProcessed() {
        return nbItemsCorrectlyProcessed;
    }

    public synchronized void setNbItemsCorrectlyProcessed(long nbItemsCorrectlyProcessed) {
        this.nbItemsCorrectlyProcessed = nbItemsCorrectlyProcessed;
    }

    /** Counts invoices created by an invoicing run. */
    public synchronized void incrementInvoiceNumber(int count) {
        nbInvoices += count;
    }

    public synchronized long getNbInvoices() {
        return nbInvoices;
    }

    public synchronized long getNbItemsProcessedWithWarning() {
        return nbItemsProcessedWithWarning;
    }

    public synchronized long getNbItemsProcessedWithError() {
        return nbItemsProcessedWithError;
    }

    public synchronized String getReport() {
        return report;
    }

    public synchronized void setReport(String report) {
        this.report = report;
    }

    public synchronized List<String> getErrors() {
        return Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public synchronized List<String> getWarnings() {
        return Collections.unmodifiableList(new ArrayList<>(warnings));
    }
}
