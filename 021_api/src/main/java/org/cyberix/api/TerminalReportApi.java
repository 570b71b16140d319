/*
 * Validates an incoming terminal sales report, stores it as JSON in a per customer folder under
 * the provider's SLM directory, and registers it as a RECEIVED row in the SLM_FILE custom table.
 * integrateSLMReport drives the flow. Checks run in a fixed order, and the first failure comes
 * back as a FAIL status. Only when all checks pass is the request serialized, written to disk,
 * then recorded. One generated file name links the file and the row. A failure while creating the
 * row gives a WARNING status rather than an exception.
 */
package org.cyberix.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class TerminalReportApi extends BaseApi {

    private static final Logger logger = Logger.getLogger(TerminalReportApi.class.getName());
    public static final String RECEIVED = "RECEIVED";
    private static final String FILENAME = "FILENAME";
    private static final String STATUS = "STATUS";
    private static final String CT_SLM_FILE = "SLM_FILE";
    private static final String CREATED = "CREATED";
    private static final String SELF_DECLARATION = "SELF_DECLARATION";
    private static final String BILLING_ACCOUNT_CODE = "billing_account_code";

    /**
     * Accepts a two digit month from 01 to 12, a slash and a four digit year; a one digit month or
     * month 13 fails.
     */
    private static final String DATE_REGEX = "^(0[1-9]|1[0-2])/([0-9]{4})$";

    @Inject
    private CustomTableApi customTableApi;


    public ActionStatus integrateSLMReport(ReportRequestDTO reportRequestDTO, Boolean selfDeclaration) {

        // Default result; a validation failure returns a fresh status instead, and only a table
        // failure rewrites this one.
        ActionStatus actionStatus = new ActionStatus();
        actionStatus.setStatus(ActionStatusEnum.SUCCESS);
        actionStatus.setMessage("Terminal created successfully");

        if(StringUtils.isBlank(reportRequestDTO.getCustomerId())){
            return getActionStatus(ActionStatusEnum.FAIL, "Billing account fields is missing or empty");
        }

        if(StringUtils.isBlank(reportRequestDTO.getMonth())){
            return getActionStatus(ActionStatusEnum.FAIL, "Period fields is missing or empty");
        }

        // Self declaration reports skip the format check, so their month only has to be non blank.
        if(!selfDeclaration && reportRequestDTO.getMonth() != null && !isDateValid(reportRequestDTO.getMonth())){
            return getActionStatus(ActionStatusEnum.FAIL, "Period / Month fields is not well formatted");
        }

        boolean foundUndefinedOrder = reportRequestDTO.getSales().stream().anyMatch(sale -> StringUtils.isBlank(sale.getSalesDoc()));
        if(foundUndefinedOrder){
            return getActionStatus(ActionStatusEnum.FAIL, "Sales Order fields is missing or empty");
        }

        // Every terminal of every sale needs a serial number; one blank serial rejects the whole
        // report.
        boolean foundUndefinedTerminal = reportRequestDTO.getSales().stream().anyMatch(sale -> sale.getTerminals().stream().anyMatch(terminal -> StringUtils.isBlank(terminal.getSn())));
        if(foundUndefinedTerminal){
            return getActionStatus(ActionStatusEnum.FAIL, "Serial Number fields is missing or empty");
        }

        String reportRequestDTOString = generateString(reportRequestDTO);
        // generateString returns null when serialization fails; then neither file nor row is
        // produced and the default success status is returned.
        if(!StringUtils.isBlank(reportRequestDTOString)){
            // The timestamp suffix keeps successive reports of one customer apart; the same name
            // goes into the file path and into the table row.
            String filename = reportRequestDTO.getCustomerId() + '_' + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            // saveDataToFile only logs its failures, so the row below is created even when no file
            // was written.
            saveDataToFile(reportRequestDTOString, reportRequestDTO.getCustomerId(), filename);
            try {
                createSLMFile(reportRequestDTO, filename, selfDeclaration);
            } catch (CyberixApiException | BusinessException e) {
                setErrorStatusAndMessage(actionStatus, e.getMessage());
            }
        }
        return actionStatus;
    }

    /**
     * Builds one row keyed by column code; the LinkedHashMap keeps the columns in insertion order,
     * and CREATED is the time of this call.
     */
    public void createSLMFile(ReportRequestDTO reportRequestDTO, String filename, boolean selfDeclation) {
        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
        Date createdDate = new Date();
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put(FILENAME, filename);
        properties.put(STATUS, RECEIVED);
        properties.put(CREATED, createdDate);
        properties.put(SELF_DECLARATION, selfDeclation);
        properties.put(BILLING_ACCOUNT_CODE, reportRequestDTO.getCustomerId());
        customTableRecordDto.setValues(properties);
        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode(CT_SLM_FILE);
        customTableApi.create(unitaryCustomTableDataDto);
    }

    /**
     * Used for failures after validation: the status becomes WARNING rather than FAIL, and the
     * message replaces the success text.
     */
    private void setErrorStatusAndMessage(ActionStatus actionStatus, String message) {
        logger.log(Level.WARNING, message);
        actionStatus.setStatus(ActionStatusEnum.WARNING);
        actionStatus.setMessage(message);
    }

    private ActionStatus getActionStatus(ActionStatusEnum status, String message) {
        ActionStatus actionStatus = new ActionStatus();
        actionStatus.setStatus(status);
        actionStatus.setMessage(message);
        return actionStatus;
    }

    private void saveDataToFile(String data, String customerId, String filename) {
        try {
            ParamBean parambean = paramBeanFactory.getInstance();
            String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
            String dir = providerRoot + "/SLM";
            File directory = new File(dir);
            // mkdir creates only the last level, so this works only if the provider root exists;
            // otherwise the later write raises the IOException handled below.
            if (!directory.exists()) {
                directory.mkdir();
            }
            String dirCust = dir +  '/' + customerId;
            File directoryCustomer = new File(dirCust);
            // the customer id comes from the request and must stay a direct sub directory of the SLM directory
            if (!directory.getCanonicalFile().equals(directoryCustomer.getCanonicalFile().getParentFile())) {
                logger.log(Level.WARNING, "Invalid Billing Account for file path : {0}", customerId);
                return;
            }
            if (!directoryCustomer.exists()) {
                directoryCustomer.mkdir();
            }
            // The parameter is reused for the full path, so if the write itself fails the log
            // below shows the full path.
            filename = dirCust + '/' + filename;
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
                writer.write(data);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to create file based on Billing Account : {0}", filename);
            e.printStackTrace();
        }
    }

    private String generateString(ReportRequestDTO reportRequestDTO) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pattern.matches requires the whole string to match, as the anchors in the expression also
     * demand.
     */
    private static boolean isDateValid(String date){
        return Pattern.matches(DATE_REGEX, date);
    }

}
