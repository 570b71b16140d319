/*
 * Carries a request's supply year, prospect name, account manager, commercial status and a list of
 * ActivePrmTotalDto entries between layers. Bean-validation annotations constrain the two required
 * fields. Equality and hashing rest only on supply year and prospect name, so id, manager, status
 * and totals never affect them.
 */
package org.cyberix.api.dto.rfp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

public class RfpDto implements Serializable {
    private Long id;

    /**
     * Must be exactly four digits: "1234" passes, while "123" or "12a4" fail the pattern.
     */
    @NotNull
    @Size(max = 4)
    @Pattern(regexp = "^\\d{4}$")
    private final String supplyYear;

    @NotNull
    @Size(max = 120)
    private final String prospectName;

    private String accountManager;

    private String commercialStatus;

    private List<ActivePrmTotalDto> activePrmTotals;


    /**
     * Leaves accountManager and commercialStatus null and stores the given list as passed, so it
     * may be null.
     */
    public RfpDto(Long id, String supplyYear, String prospectName, List<ActivePrmTotalDto> activePrmTotals) {
        this.id = id;
        this.supplyYear = supplyYear;
        this.prospectName = prospectName;
        this.activePrmTotals = activePrmTotals;
    }

    /**
     * Sets both final fields to empty strings and the totals to an empty mutable list, so a fresh
     * instance reports isEmpty as true.
     */
    public RfpDto() {
        this.supplyYear = "";
        this.prospectName = "";
        this.activePrmTotals = new ArrayList<>();
    }

    /**
     * Ignores id and is true only when every one of the five content checks holds, with null and
     * blank treated alike.
     */
    public boolean isEmpty() {
        return (this.getSupplyYear() == null || this.getSupplyYear().isBlank()) &&
                (this.getProspectName() == null || this.getProspectName().isBlank()) &&
                (this.getCommercialStatus() == null || this.getCommercialStatus().isBlank()) &&
                (this.getAccountManager() == null || this.getAccountManager().isBlank()) &&
                (this.getActivePrmTotals() == null || this.getActivePrmTotals().isEmpty());
    }

    public String getSupplyYear() {
        return supplyYear;
    }

    public String getProspectName() {
        return prospectName;
    }

    public List<ActivePrmTotalDto> getActivePrmTotals() {
        return activePrmTotals;
    }

    public void setActivePrmTotals(List<ActivePrmTotalDto> activePrmTotals) {
        this.activePrmTotals = activePrmTotals;
    }

    public void setAccountManager(String accountManager) {
        this.accountManager = accountManager;
    }

    public String getCommercialStatus() {
        return commercialStatus;
    }

    public void setCommercialStatus(String commercialStatus) {
        this.commercialStatus = commercialStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two DTOs with different ids but the same year and name compare equal, matching hashCode
        // below.
        RfpDto entity = (RfpDto) o;
        return Objects.equals(this.supplyYear, entity.supplyYear) &&
                Objects.equals(this.prospectName, entity.prospectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(supplyYear, prospectName);
    }

    @Override
    public String toString() {
        // Leaves out id, manager, status and totals.
        return getClass().getSimpleName() + "(" +
                "supplyYear = " + supplyYear + ", " +
                "prospectName = " + prospectName + ")";
    }

    public String getAccountManager() {
        return accountManager;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
