/*
 * Accepts a sales report, validates its period, sales document numbers and terminal serial
 * numbers, and serializes it to JSON. The JSON is written to a file under the provider's chroot
 * directory in SLM/<customerId>. A row with status RECEIVED is then added to the SLM_FILE custom
 * table. Validation failures throw BadRequestException. A failure while creating the table row
 * downgrades the returned SUCCESS status to WARNING. File write problems are only logged, and the
 * row is still created afterwards.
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
import org.cyberix.api.rest.exception.BadRequestException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class TerminalReportApi extends BaseApi {

    private static final Logger logger = Logger.getLogger(TerminalReportApi.class.getName());

    public static final String RECEIVED = "RECEIVED";

    private static final String FILENAME = "filename";
    private static final String STATUS = "STATUS";
    private static final String CT_SLM_FILE = "SLM_FILE";
    private static final String CREATED = "CREATED";
    private static final String SELF_DECLARATION = "SELF_DECLARATION";
    private static final String BILLING_ACCOUNT_CODE = "billing_account_code";
    /**
     * Means a two-digit month from 01 to 12, a slash, then four digits; a one-digit month or a
     * month of 13 does not match.
     */
    private static final String DATE_REGEX = "^(0[1-9]|1[0-2])/([0-9]{4})$";

    @Inject
    private CustomTableApi customTableApi;

    /**
     * Returns SUCCESS with a fixed message, or WARNING with the exception message when the custom
     * table row cannot be created.
     */
    public ActionStatus integrateSLMReport(ReportRequestDTO reportRequestDTO, Boolean selfDeclaration) {
        ActionStatus actionStatus = new ActionStatus();
        actionStatus.setStatus(ActionStatusEnum.SUCCESS);
        actionStatus.setMessage("File received by Android Billing plateform");

        // A blank month is rejected in both modes, before the self-declaration-dependent format
        // check.
        if (StringUtils.isBlank(reportRequestDTO.getMonth())) {
            throw new BadRequestException(new ActionStatus(ActionStatusEnum.FAIL, CyberixApiErrorCodeEnum.MISSING_PARAMETER, "Period field is missing or empty"));
        }
        //  Month format is only checked when this is not a self declaration
        if (!selfDeclaration && reportRequestDTO.getMonth() != null && !isDateValid(reportRequestDTO.getMonth())) {
            throw new BadRequestException(new ActionStatus(ActionStatusEnum.FAIL, CyberixApiErrorCodeEnum.INVALID_PARAMETER, "Period / Month field is not well formatted"));
        }

        //  Test if any Order has an undefined salesDoc
        boolean foundUndefinedOrder = reportRequestDTO
                .getSales()
                .stream()
                .anyMatch(sale -> StringUtils.isBlank(sale.getSalesDoc()));

        // A single sale with a blank salesDoc rejects the whole report before anything is written.
        if (foundUndefinedOrder) {
            throw new BadRequestException(new ActionStatus(ActionStatusEnum.FAIL, CyberixApiErrorCodeEnum.MISSING_PARAMETER, "SalesDoc field is missing or empty"));
        }

        // Test if any Terminal has an undefined serial number
        boolean foundUndefinedTerminal = reportRequestDTO
                .getSales()
                .stream()
                .anyMatch(sale -> sale.getTerminals().stream().anyMatch(terminal -> StringUtils.isBlank(terminal.getSn())));

        // Like the salesDoc check, one blank serial number in any sale rejects the whole report.
        if (foundUndefinedTerminal) {
            throw new BadRequestException(new ActionStatus(ActionStatusEnum.FAIL, CyberixApiErrorCodeEnum.MISSING_PARAMETER, "Serial Number field is missing or empty"));
        }

        // generateString returns null when Jackson cannot serialize the report; then no file or
        // row is created and SUCCESS is still returned.
        String reportRequestDTOString = generateString(reportRequestDTO);

        if (!StringUtils.isBlank(reportRequestDTOString)) {
            // Uses the customer id, or the sales org when the customer id is blank, then "_" and
            // the current time in DATE_TIME_PATTERN; customer "C1" gives "C1_" followed by the
            // timestamp.
            String filename = (StringUtils.isBlank(reportRequestDTO.getCustomerId())
                    ? reportRequestDTO.getSalesOrg()
                    : reportRequestDTO.getCustomerId() )+ "_" + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            // saveDataToFile catches and logs its own failures and refusals, so createSLMFile runs
            // whether or not a file was written.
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
     * Builds one SLM_FILE row of five columns in insertion order; billing_account_code takes the
     * customer id even when the filename was built from the sales org.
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
     * Uses WARNING rather than FAIL because the report already passed validation and its file may
     * already be on disk.
     */
    private void setErrorStatusAndMessage(ActionStatus actionStatus, String message) {
        logger.log(Level.WARNING, message);
        actionStatus.setStatus(ActionStatusEnum.WARNING);
        actionStatus.setMessage(message);
    }

    /**
     * Writes the data to <chroot>/SLM/<customerId>/<filename>, creating each of the two
     * directories when it does not exist.
     */
    private void saveDataToFile(String data, String customerId, String filename) {
        try {
            ParamBean parambean = paramBeanFactory.getInstance();
            String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());

            // create SLM Dir
            String dir = providerRoot + "/SLM";
            File directory = new File(dir);
            if (!directory.exists()) {
                directory.mkdir();
            }

            // create Customer Dir
            String dirCust = dir + "/" + customerId;
            File directoryCustomer = new File(dirCust);
            // Canonical paths resolve segments such as "..", so a customer id that leads outside
            // SLM makes the method return without writing.
            if (!isWithin(directory, directoryCustomer)) {
                logger.log(Level.WARNING, "Refusing to write outside of the SLM directory : {0}", dirCust);
                return;
            }
            if (!directoryCustomer.exists()) {
                directoryCustomer.mkdir();
            }

            // create file
            filename = dirCust + "/" + filename;
            // Checked again because the filename is itself built from the customer id or sales
            // org.
            if (!isWithin(directory, new File(filename))) {
                logger.log(Level.WARNING, "Refusing to write outside of the SLM directory : {0}", filename);
                return;
            }
            // FileWriter replaces any existing file with the same name and uses the platform
            // default charset.
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(filename))){
                writer.write(data);
            }

        } catch (IOException e) {
            // filename holds the full path when the failure comes after it was rebuilt, and the
            // bare name otherwise.
            logger.log(Level.WARNING, "Unable to create file based on Billing Account : {0}", filename);
            e.printStackTrace();
        }
    }

    // true when the file resolves to the directory itself or to a path below it
    private static boolean isWithin(File directory, File file) throws IOException {
        String root = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as ".../SLM2" from counting as inside
        // ".../SLM" just because it shares the prefix.
        return path.equals(root) || path.startsWith(root + File.separator);
    }

    /**
     * Returns null when serialization fails, after logging the customer id.
     */
    private String generateString(ReportRequestDTO reportRequestDTO) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonToString = null;

        try {
            jsonToString = mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();
        }
        return jsonToString;
    }

    private static boolean isDateValid(String date) {
        // Pattern.matches requires the whole string to match, so "01/2020x" is rejected.
        return Pattern.matches(DATE_REGEX, date);
    }
}
