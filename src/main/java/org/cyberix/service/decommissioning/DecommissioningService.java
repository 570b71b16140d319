/*
 * Records two terminal end-of-life events: decommissioning and loss. The two-argument
 * decommissionTerminal and lostTerminal each build a DSLTerminalHistory entry from the terminal,
 * its serial numbers and the end date. They append it to the terminal's history list, set the
 * event date and status, and save the terminal through TerminalService. Only the decommissioning
 * path also passes the entry to DSLHistoryService.create.
 */
package org.cyberix.service.decommissioning;

import javax.ejb.Stateless;
import javax.inject.Inject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.cyberix.model.DSLTerminalHistory;
import org.cyberix.model.Terminal;
import org.cyberix.model.TerminalStatusEnum;
import org.cyberix.service.terminal.DSLHistoryService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class DecommissioningService {

    @Inject
    private TerminalService terminalService;

    @Inject
    private DSLHistoryService dslHistoryService;

    /**
     * Only stamps the decommissioning date with the current time. Status and history are left
     * untouched.
     */
    public void decommissionTerminal(Terminal terminal)
    {
        terminal.setDecommissioningDate(new Date());
        this.terminalService.update(terminal);
    }

    public void decommissionTerminal(Terminal terminal,Date endDate)
    {
        // The entry is labelled DECO and dated endDate, while its updated stamp below is the
        // current time.
        DSLTerminalHistory dsl=new DSLTerminalHistory(terminal,endDate,"DECO",terminal.getSerialNumber1(),terminal.getSerialNumber2());

        List<DSLTerminalHistory> arr=terminal.getDslTerminalHistoryList();
        // A terminal without a history list gets a new one, which only takes effect because it is
        // set back on the terminal further down.
        if(arr == null){
            arr=new ArrayList<DSLTerminalHistory>();
        }
        arr.add(dsl);
        Date now=GregorianCalendar.getInstance().getTime();
        Timestamp t=new Timestamp(now.getTime());
        dsl.setUpdated(t);
        dsl.setTerminal(terminal);
        terminal.setDslTerminalHistoryList(arr);
        terminal.setEventDate(endDate);
        terminal.setStatus(TerminalStatusEnum.DECOMMISSIONED.name());
        this.dslHistoryService.create(dsl);
        this.terminalService.update(terminal);

    }

    public void lostTerminal(Terminal terminal,Date endDate,String serialNumber)
    {
        terminal.setEventDate(endDate);
        terminal.setStatus(TerminalStatusEnum.LOST.name());
        DSLTerminalHistory dsl=new DSLTerminalHistory(terminal,endDate,"LOST",terminal.getSerialNumber1(),terminal.getSerialNumber2());
        dsl.setTerminal(terminal);
        // sn1 is set to the caller's serial number after construction, replacing whatever the
        // constructor put there.
        dsl.setSn1(serialNumber);
        Date now=GregorianCalendar.getInstance().getTime();
        Timestamp t=new Timestamp(now.getTime());
        dsl.setUpdated(t);
        List<DSLTerminalHistory> arr=terminal.getDslTerminalHistoryList();
        if(arr == null){
            arr=new ArrayList<DSLTerminalHistory>();
        }
        arr.add(dsl);
        terminal.setDslTerminalHistoryList(arr);
        // Only the terminal is saved; unlike decommissionTerminal, the history entry is not given
        // to DSLHistoryService.
        this.terminalService.update(terminal);
    }

}
