package org.cyberix.service.terminal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableDataResponseDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO;
import org.cyberix.dto.terminalreport.ReportTerminalRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.model.TerminalHistory;
import org.cyberix.model.TerminalStatusEnum;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

/**
 * Validates SLM report files, creates or updates the terminals they list, and records each file's
 * processing state in the SLM_FILE custom table.
 */
@Stateless
public class TerminalService extends PersistenceService<Terminal> {

	private static final Logger logger = Logger.getLogger(TerminalService.class.getName());

	private static final String SLM_FILE = "SLM_FILE";
	private static final String STATUS = "STATUS";
	private static final String REJECTED = "REJECTED";
	private static final String RECEIVED = "RECEIVED";
	private static final String FILENAME = "filename";
	private static final String UNDERSCORE = "_";
	private static final String SELF_DECLARATION = "SELF_DECLARATION";
	private static final String UPDATED = "UPDATED";
	private static final String EXECUTION_COUNT = "EXECUTION_COUNT";
	private static final String ERROR_HISTORY = "ERROR_HISTORY";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String RC_CH_SLM_SERVER = "RC_CH_SLM_SERVER";
	private static final String DONE = "DONE";
	/**
	 * Terminals of a subscription neither decommissioned nor lost, oldest first.
	 */
	private static final String FIND_ACTIVE_BY_SUBSCRIPTION = "SELECT t FROM Terminal t WHERE t.subscription.id = :subscriptionId"
			+ " AND t.decommissioningDate IS NULL AND (t.status IS NULL OR t.status = :active) ORDER BY t.id";
	/**
	 * Terminals of the subscriptions decommissioned within the period: by decommissioning date, or by
	 * status DECOMMISSIONED and the date of that event.
	 */
	private static final String COUNT_DECOMMISSIONED_BY_SUBSCRIPTIONS = "SELECT t.subscription.id, COUNT(t) FROM Terminal t WHERE t.subscription.id IN :subscriptionIds"
			+ " AND (t.decommissioningDate BETWEEN :start AND :end OR (t.status = :decommissioned AND t.eventDate BETWEEN :start AND :end))"
			+ " GROUP BY t.subscription.id";
	@Inject
	private BillingAccountService billingAccountService;
	@Inject
	private SubscriptionService subscriptionService;
	@Inject
	private CustomTableApi customTableApi;
	@Inject
	private WalletOperationServiceIngenico walletOperationServiceIngenico;

	

    /**
     *  This method find and return terminal by its serial number.
     * @param serialNumber serial number.
     * @return the terminal or null in DB.
     */
    public Terminal findTerminalBySerialNumber(final String serialNumber) {
        // An unknown serial number yields null rather than an exception, so callers must check for
        // null.
        try {
            return (Terminal) getEntityManager()
                    .createNamedQuery("Terminal.getTerminalBySerialNumber")
                    .setParameter("serialNumber", serialNumber)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    /**
     *  This method find and return terminal where its serial number is in the given list.
     * @param serialNumberList we want to check if each serial number is in terminal table.
     * @return the table of terminal.
     */
    public List<Terminal> findTerminalsBySerialNumberList(final List<String> serialNumberList) {
        // No match gives an empty list.
        try {
            return (List<Terminal>) getEntityManager()
                    .createNamedQuery("Terminal.getTerminalsBySerialNumberList")
                    .setParameter("serialNumberList", serialNumberList)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }
    
    /**
     *  This method find and return terminal where its serial number is in the given list and the subscription code is 
     *  not the given subscription code.
     * @param subscriptionCode we want to check if for this subscription code, there is terminals with other Subscriptions.
     * @param serialNumberList we want to check if each serial number is in terminal table.
     * @return the table of terminals if exist else the table is empty. 
     */
    public List<Terminal> findTerminalsBySerialNumberAndNotThisSubscription(final String subscriptionCode, final List<String> serialNumberList) {
        try {
            return (List<Terminal>) getEntityManager()
                    .createNamedQuery("Terminal.getTerminalsBySerialNumberAndNotThisSubscription")
                    .setParameter("subscriptionCode", subscriptionCode)
                    .setParameter("serialNumberList", serialNumberList)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }
	
	/**
	 * This method create new terminal, fill all not null attributes and create its terminal history.
	 * @param billingAccount this terminal is linked to this billing account.
	 * @param subscription this terminal is linked to this subscription.
	 * @param terminalDTO contain the serial number and the date last of monte rated.
	 * @param month the rated month recorded in the terminal history.
	 * @param type the terminal type.
	 */
    public void create(final BillingAccount billingAccount, final Subscription subscription, final TerminalDTO terminalDTO, final String month,
    		final String type) {
        Terminal terminal = new Terminal();
        terminal.setBillingAccount(billingAccount);
        terminal.setSerialNumber(terminalDTO.getSerialNumber());
        // A new terminal starts at version 1 with one activation, and updateTerminal adds one per
        // newly rated month.
        terminal.setVersion(1);
        terminal.setCounterActivation(1L);
        terminal.setCounterReference(36L);
        terminal.setType(type);
        terminal.setCommentText(terminalDTO.getCommentText());
        terminal.setSubscription(subscription);
        terminal.setLastActivePeriod(terminalDTO.getLastConnection());
        // The first history entry holds the creation month, and updateTerminal rejects any month
        // already present in this list.
        TerminalHistory terminalHistory = new TerminalHistory(terminal, terminalDTO.getLastConnection(), month);
        List<TerminalHistory> terminalHistoryList = new ArrayList<>();
        terminalHistoryList.add(terminalHistory);
        terminal.setTerminalHistoryList(terminalHistoryList);
        super.create(terminal);
    }
    
    /**
     * This method update the existing terminal according to java logic and its terminal history.
     * @param terminal this will be updated.
     * @param terminalDTO contain the date last of monte rated.
     * @param month the rated month recorded in the terminal history.
     */
    public void updateTerminal(final Terminal terminal, final TerminalDTO terminalDTO, final String month) {
    	// At most one history entry per month. A month already in the list throws
    	// IngenicoBusinessException and leaves the terminal untouched. Months are compared with
    	// equals, so the same month written differently counts as new.
    	if (terminal.getTerminalHistoryList().stream().noneMatch(th -> th.getMonth().equals(month))) {
    	      try {
                  //If this month is not already exist we create one.
                  terminal.setLastActivePeriod(terminalDTO.getLastConnection());
                  // This counts rated months: 1 after create, 2 after the first new month, and so
                  // on.
                  terminal.setCounterActivation(terminal.getCounterActivation() + 1);
                  terminal.setCommentText("//TODO:");
                  // The history entry is added before update so that the counter, the last active
                  // period and the new month go out in the same update call.
                  terminal.getTerminalHistoryList().add(new TerminalHistory(terminal, terminalDTO.getLastConnection(), month));
                  super.update(terminal);
              } catch (NoResultException e) {
                  e.printStackTrace();
              }
        } else {
        	throw new IngenicoBusinessException("The terminal {} has already been rated this month",
        			new String[] {terminal.getSerialNumber()});
        }
    }
    
    /**
     * This method retrieves the SLM_FILE records in REJECTED status followed by those in RECEIVED status.
     * @param isSelfCreationJob permit to specif which part we use to generate terminal to check if we using self declaration or Ingenico.  
     * @return an iterator over the records to process.
     */
    public Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(boolean isSelfCreationJob) {

        // Order matters: every REJECTED record comes before any RECEIVED record in the returned
        // iterator.
        List<CustomTableRecordDto> rejectedCustomEntityInstances = getSendgridUnsynchListByStatus(REJECTED, isSelfCreationJob);
        List<CustomTableRecordDto> receivedCustomEntityInstances = getSendgridUnsynchListByStatus(RECEIVED, isSelfCreationJob);

        List<CustomTableRecordDto> customEntityInstances = Stream.concat(rejectedCustomEntityInstances.stream(),
                receivedCustomEntityInstances.stream()).collect(Collectors.toList());

        // The Optional is never empty. With no records it wraps an iterator over an empty list.
        return Optional.of(new SynchronizedIterator(customEntityInstances));
    }


    /**
     * This method gets the SLM_FILE records with the given status.
     * @param status the file status to filter on.
     * @param isSelfCreationJob check if we are using Self declaration or Ingenico.
     * @return the matching records, or an empty list.
     */
    private List<CustomTableRecordDto> getSendgridUnsynchListByStatus(String status, boolean isSelfCreationJob) {
        // Filtering on both STATUS and SELF_DECLARATION means each kind of job only lists records
        // carrying its own flag value.
        PagingAndFiltering pagingAndFilteringUnsynch = new PagingAndFiltering();
        Map<String, Object> filters = new HashMap<>();
        filters.put(STATUS, status);
        filters.put(SELF_DECLARATION, isSelfCreationJob);
        pagingAndFilteringUnsynch.setFilters(filters);

        List<CustomTableRecordDto> customTable = customTableApi.list(SLM_FILE, pagingAndFilteringUnsynch).getCustomTableData().getValues();
        // A null values list becomes an empty list so the caller can stream it directly.
        if (customTable != null) {
            return customTable;
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * This method read the json file, and return it in a type of ReportRequestDTO.
     * @param filename absolute path of json file.
     * @return  ReportRequestDTO equivalent of json file.
     */
    public ReportRequestDTO generateJson(String filename) {

        // Any read or mapping failure returns null, which checkDataCoherence treats as a file with
        // no terminals.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(Paths.get(filename).toFile(), ReportRequestDTO.class);
        } catch (IOException e) {
            // The logged value is the path up to its first underscore, so "/data/BA1_x.json" logs
            // "/data/BA1".
            logger.log(Level.SEVERE, "Unable to get ReportRequestDTO with Billing Account : {}", filename.split(UNDERSCORE)[0]);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * This method create and return list of terminals to create or update.
     * @param reportRequestDTO instance of json file that we had transform.
     * @param isSelfCreationJob check if we are using Self declaration or Ingenico.
     * @return list of terminals to create or update
     */
    
    public List<TerminalDTO> checkDataCoherence(final ReportRequestDTO reportRequestDTO, boolean isSelfCreationJob) {

        // The first failing check throws and discards this local list, so a file yields either all
        // its terminals or none.
        List<TerminalDTO> terminalDTOList = new ArrayList<>();

        if (null != reportRequestDTO) {
            // The billing account is resolved once per file, and every sale's subscription must
            // belong to it.
            BillingAccount billingAccount = getBillingAccount(reportRequestDTO);
            for (ReportSalesRequestDTO reportSalesRequestDTO : reportRequestDTO.getSales()) {
                final Subscription subscription = subscriptionService.findByCode(reportSalesRequestDTO.getSalesDoc());
                if (null == subscription) {
                    throw new IngenicoBusinessException("Subscription is unknown for code {}", new String[] {reportSalesRequestDTO.getSalesDoc()});
                } else {
                    //we check if this subscription is related to this billing account
                    if (!subscription.getUserAccount().getBillingAccount().equals(billingAccount)) {
                        throw new IngenicoBusinessException("Billing Account {} does not match subscription {}", 
                        		new String[] {billingAccount.getCode(), subscription.getCode()});
                    }
                    //we check if the wallet operation with the code, subscription and period is already exits
                    final WalletOperation walletOperation = walletOperationServiceIngenico.findBySubscriptionAndPeriodAndCode(subscription, 
                    		reportRequestDTO.getMonth(), RC_CH_SLM_SERVER);
                    // An existing RC_CH_SLM_SERVER operation for this subscription and month
                    // rejects the whole file.
                    if (walletOperation != null) {
                        throw new IngenicoBusinessException("Wallet Operation with code {} already exist", 
                        		new String[] {RC_CH_SLM_SERVER});
                    }
                    final List<String> serialNumberList = reportSalesRequestDTO.getTerminals().stream()
                    		.map(ReportTerminalRequestDTO::getSn)
                    		.collect(Collectors.toList());
                    // Duplicate serial numbers are checked within each sale, not across the sales
                    // of the same file.
                    checkForDuplicatedTerminals(serialNumberList);
                    checkTerminalsInError(serialNumberList, isSelfCreationJob, subscription.getCode());
                    // An unparseable date becomes null in the DTO rather than failing the file.
                    terminalDTOList.addAll(reportSalesRequestDTO.getTerminals().stream()
                    		.map(t -> getTerminalDTO(billingAccount, subscription, t))
                    		.collect(Collectors.toList()));
                }
            }
        }
        return terminalDTOList;
    }
    /**
     * This method check if there is duplicate data for the serial number of terminals.
     * @param serialNumberList list of serial number, can contain duplicated value.
     * @exception IngenicoBusinessException if there is in the list of reportTerminalRequestDTO we have same Serial Number
     */
    public void checkForDuplicatedTerminals(final List<String> serialNumberList) {
        // distinct() keeps one copy of each value, so a size difference means a repeat. For
        // example, [A, B, A] gives [A, B], and 3 != 2 throws.
        final List<String> duplicatedTerminals = serialNumberList.stream().distinct().collect(Collectors.toList());
        //check if there is duplicated terminals in the list of reportTerminalRequestDTO
        if (serialNumberList.size() != duplicatedTerminals.size()) {
            throw new IngenicoBusinessException("There is duplicated terminals in the file", new String[] {});
        }
    }
    /**
     * This method check if there is terminal that exist in the table and not linked to the same subscription .
     * @param serialNumberList list of serial number.
     * @param isSelfCreationJob check if we are using Self declaration or Ingenico.
     * @param subscriptionCode check if there is terminals linked to other subscription.
     * @exception BusinessException if there is in the list of terminals, terminal that exist in the table and not linked to the 
     * same subscription.
     */
    public void checkTerminalsInError(final List<String> serialNumberList, final boolean isSelfCreationJob, final String subscriptionCode) {
    	List<Terminal> terminalInErrorList;
    	// we check if there is terminals in error, if we are creating data in self declaration or Ingenico
    	if (isSelfCreationJob) {
    		terminalInErrorList = findTerminalsBySerialNumberList(serialNumberList);
    	} else {
    		terminalInErrorList = findTerminalsBySerialNumberAndNotThisSubscription(subscriptionCode, serialNumberList);
    	}
        
        if (!terminalInErrorList.isEmpty()) {
            // This throws BusinessException, not IngenicoBusinessException, and the message lists
            // every offending serial number.
            throw new BusinessException("Terminals are already bound to another subscription " 
            		+ terminalInErrorList.stream().map(Terminal::getSerialNumber).collect(Collectors.toList()));
        }
    }
    /**
     * This method check if the billing account can be found in BD and return it.
     * @param reportRequestDTO  object that readed by json file
     * @return  the found billing account.
     * @exception IngenicoBusinessException if the billing account cannot be found in BD.
     */
    private BillingAccount getBillingAccount(final ReportRequestDTO reportRequestDTO) {
        // The result is null only when the DTO is null. Otherwise an unknown customer id throws.
        BillingAccount billingAccount = null;
        if (null != reportRequestDTO) {
            billingAccount = billingAccountService.findByCode(reportRequestDTO.getCustomerId());

            if (null == billingAccount) {
                throw new IngenicoBusinessException("Billing Account is unknown for code {}",
                		new String[] {reportRequestDTO.getCustomerId()});
            }
        }

        return billingAccount;
    }
    /**
     * This method fill information for the new object TerminalDTO that we create. 
     * @param billingAccount get its code and use it here.
     * @param subscription get its code and use it here.
     * @param terminalRequestDTO the original object that i used to recuperate all information of this method.
     * @return the object terminalDTO.
     **/
    public TerminalDTO getTerminalDTO(final BillingAccount billingAccount, 
    		final Subscription subscription, final ReportTerminalRequestDTO terminalRequestDTO) {
        // Only the billing account and subscription codes are copied into the DTO, not the
        // entities themselves.
        TerminalDTO terminalDTO = new TerminalDTO();
        terminalDTO.setBillingAccountCode(billingAccount.getCode());
        terminalDTO.setSerialNumber(terminalRequestDTO.getSn());
        terminalDTO.setSubscriptionCode(subscription.getCode());
        terminalDTO.setLastConnection(getDate(terminalRequestDTO.getLastConnection()));
        terminalDTO.setFirstConnection(getDate(terminalRequestDTO.getFirstConnection()));
        return terminalDTO;
    }
    /**
     * This method creates a Date from a string date.
     * @param date String with format "yyyy-MM-dd".
     * @return the object DATE created, or null if it cannot be parsed.
     **/
    private Date getDate(String date) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Parsing is lenient by default, so an out-of-range month rolls into the next year.
            // Text after the pattern is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
	 * This method updates status in SLM_FILE custom table.
	 * 
	 * @param customEntityInstance custom table Sendgrid.
     * @param status file status
	 * @param errorHistory the information about exception of process.
	 */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateCustomTable(CustomTableRecordDto customEntityInstance, String status, String errorHistory) {
        try {
            UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
            CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
            // Only STATUS, UPDATED, EXECUTION_COUNT and ERROR_HISTORY are sent, and UPDATED is set
            // to the current time.
            LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
            properties.put(STATUS, status);
            properties.put(UPDATED, new Date());
            // The stored count is incremented, starting at 1 when it is absent, so a stored 2
            // becomes 3. A non-numeric stored value throws before update is reached and is caught
            // below.
            int executionCount = null != customEntityInstance.getValues().get(EXECUTION_COUNT)
                    ? Integer.parseInt(customEntityInstance.getValues().get(EXECUTION_COUNT).toString()) + 1 : 1;
            properties.put(EXECUTION_COUNT, executionCount);
            properties.put(ERROR_HISTORY, errorHistory);
            customTableRecordDto.setValues(properties);

            unitaryCustomTableDataDto.setValue(customTableRecordDto);
            unitaryCustomTableDataDto.setCustomTableCode(SLM_FILE);

            PagingAndFiltering pagingAndFiltering = new PagingAndFiltering();
            Map<String, Object> filters = new HashMap<>();
            filters.put(SELF_DECLARATION, false);
            pagingAndFiltering.setFilters(filters);
            // This listing is used only to read the custom table code for the update.
            CustomTableDataResponseDto customTableDataResponseDto = customTableApi.list(customEntityInstance.getTableName(), pagingAndFiltering);
            // The id and table name are copied from the input record so the update targets that
            // row.
            customTableRecordDto.setId(customEntityInstance.getId());
            customTableRecordDto.setTableName(customEntityInstance.getTableName());
            unitaryCustomTableDataDto.setValue(customTableRecordDto);
            unitaryCustomTableDataDto.setCustomTableCode(customTableDataResponseDto.getCustomTableData().getCustomTableCode());
            customTableApi.update(unitaryCustomTableDataDto);
        } catch (Exception e) {
            log.error("Failed to update SLM_FILE record for file {}", customEntityInstance.getValues().get(FILENAME), e);
        }
    }
    
    /**
     * Builds <current provider's chroot>/SLM/<customerCode>/<fileName>. For example, customer C1
     * and file f.json give <root>/SLM/C1/f.json. Both inputs are concatenated exactly as given.
     */
    public String getPathForSLMFile(String fileName, String customerCode) {
        ParamBean parambean = paramBeanFactory.getInstance();
        String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
        String dir = providerRoot + "/SLM";
        return dir + "/" + customerCode + "/" + fileName;
    }

    /**
     * Creates a terminal of the report format with up to five serial numbers: like the other
     * create, with the terminal active, giDate as the date of its last event and its last connection
     * as its last active period.
     * @param giDate date of the report's event, may be null.
     */
    public void create(final BillingAccount billingAccount, final Subscription subscription, final TerminalDTO terminalDTO, final String month,
    		final String type, final Date giDate) {
        Terminal terminal = new Terminal();
        terminal.setBillingAccount(billingAccount);
        terminal.setSerialNumber(terminalDTO.getSerialNumber());
        terminal.setSerialNumber1(terminalDTO.getSerialNumber1());
        terminal.setSerialNumber2(terminalDTO.getSerialNumber2());
        terminal.setSerialNumber3(terminalDTO.getSerialNumber3());
        terminal.setSerialNumber4(terminalDTO.getSerialNumber4());
        terminal.setSerialNumber5(terminalDTO.getSerialNumber5());
        terminal.setVersion(1);
        terminal.setCounterActivation(1L);
        terminal.setCounterReference(36L);
        terminal.setType(type);
        terminal.setCommentText(terminalDTO.getCommentText());
        terminal.setSubscription(subscription);
        terminal.setStatus(TerminalStatusEnum.ACTIVE.name());
        terminal.setEventDate(giDate);
        terminal.setLastActivePeriod(terminalDTO.getLastConnection());
        List<TerminalHistory> terminalHistoryList = new ArrayList<>();
        terminalHistoryList.add(new TerminalHistory(terminal, terminalDTO.getLastConnection(), month));
        terminal.setTerminalHistoryList(terminalHistoryList);
        super.create(terminal);
    }

    /**
     * Rates the terminal for the month like the other updateTerminal, with giDate as the date of
     * its last event.
     */
    public void updateTerminal(final Terminal terminal, final TerminalDTO terminalDTO, final String month, final Date giDate) {
        terminal.setEventDate(giDate);
        updateTerminal(terminal, terminalDTO, month);
    }

    /**
     * Like checkDataCoherence(reportRequestDTO, isSelfCreationJob), sale by sale: a sale that fails
     * a check is left out, its message goes to errorHistory and the job report, its terminals count
     * as KO for its subscription, and completed gets false; each sale kept adds true. A file that
     * could not be read (null) completes nothing.
     * @return terminals of the sales kept, with their serial number also as first serial number.
     */
    public List<TerminalDTO> checkDataCoherence(final ReportRequestDTO reportRequestDTO, boolean isSelfCreationJob, List<Boolean> completed,
    		JobExecutionResultImpl jobExecutionResult, StringBuilder errorHistory, Map<String, Integer> subscriptionKoMap) {
        List<TerminalDTO> terminalDTOList = new ArrayList<>();
        if (reportRequestDTO == null) {
            completed.add(false);
            errorHistory.append("\n*The report file could not be read");
            return terminalDTOList;
        }
        for (ReportSalesRequestDTO sale : reportRequestDTO.getSales()) {
            ReportRequestDTO saleReport = new ReportRequestDTO().setSalesOrg(reportRequestDTO.getSalesOrg())
            		.setCustomerId(reportRequestDTO.getCustomerId()).setMonth(reportRequestDTO.getMonth()).setSales(List.of(sale));
            try {
                terminalDTOList.addAll(checkDataCoherence(saleReport, isSelfCreationJob));
                completed.add(true);
            } catch (BusinessException e) {
                completed.add(false);
                errorHistory.append("\n*").append(e.getMessage());
                jobExecutionResult.addReport(e.getMessage());
                subscriptionKoMap.merge(sale.getSalesDoc(), sale.getTerminals().size(), Integer::sum);
            }
        }
        terminalDTOList.forEach(t -> t.setSerialNumber1(t.getSerialNumber()));
        return terminalDTOList;
    }

    /**
     * Marks the SLM_FILE record DONE when every step completed and no terminal failed, REJECTED
     * otherwise, in its own transaction so that it stays when the caller's work rolls back.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateSlmFileStatus(List<Boolean> completed, CustomTableRecordDto customEntityInstance, String errorHistory,
    		Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap) {
        boolean done = !completed.contains(false) && subscriptionKoMap.isEmpty();
        updateCustomTable(customEntityInstance, done ? DONE : REJECTED, errorHistory);
    }

    /**
     * Terminals counted per subscription, e.g. "S1 OK=2 KO=1, S2 OK=3 KO=0".
     */
    public static String buildSubscriptionMap(Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap) {
        TreeSet<String> codes = new TreeSet<>(subscriptionOkMap.keySet());
        codes.addAll(subscriptionKoMap.keySet());
        return codes.stream()
        		.map(code -> code + " OK=" + subscriptionOkMap.getOrDefault(code, 0) + " KO=" + subscriptionKoMap.getOrDefault(code, 0))
        		.collect(Collectors.joining(", "));
    }

    /**
     * Ids of the subscription's terminals neither decommissioned nor lost.
     */
    public List<Long> findActiveTerminalsBySubscription(Long subscriptionId) {
        return getEntityManager().createQuery(FIND_ACTIVE_BY_SUBSCRIPTION, Terminal.class)
        		.setParameter("subscriptionId", subscriptionId).setParameter("active", TerminalStatusEnum.ACTIVE.name())
        		.getResultList().stream().map(Terminal::getId).collect(Collectors.toList());
    }

    /**
     * The subscription's oldest terminal neither decommissioned nor lost, or null.
     */
    public Terminal findFirstActiveBySubscription(Subscription subscription) {
        return getEntityManager().createQuery(FIND_ACTIVE_BY_SUBSCRIPTION, Terminal.class)
        		.setParameter("subscriptionId", subscription.getId()).setParameter("active", TerminalStatusEnum.ACTIVE.name())
        		.setMaxResults(1).getResultList().stream().findFirst().orElse(null);
    }

    /**
     * Number of the subscription's terminals decommissioned between the two dates.
     */
    public Long getDecommissionedTerminalsNumber(Subscription subscription, Date start, Date end) {
        return getDecommissionedTerminalsNumberBatch(Set.of(subscription.getId()), start, end).getOrDefault(subscription.getId(), 0L);
    }

    /**
     * Number of terminals decommissioned between the two dates, by subscription id; subscriptions
     * without any are left out.
     */
    public Map<Long, Long> getDecommissionedTerminalsNumberBatch(Set<Long> subscriptionIds, Date start, Date end) {
        Map<Long, Long> numbers = new HashMap<>();
        getEntityManager().createQuery(COUNT_DECOMMISSIONED_BY_SUBSCRIPTIONS, Object[].class)
        		.setParameter("subscriptionIds", subscriptionIds).setParameter("start", start).setParameter("end", end)
        		.setParameter("decommissioned", TerminalStatusEnum.DECOMMISSIONED.name())
        		.getResultList().forEach(row -> numbers.put((Long) row[0], (Long) row[1]));
        return numbers;
    }
}
