/*
 * Carries a sales report request (sales org, month, customer, sales list and event date) and
 * builds the custom entity instance that records a report file and its status. toCustomEntity
 * codes the entity with its own customerId argument rather than the field, uses the SLM_FILE
 * template, and attaches two string custom fields, FILENAME and then STATUS.
 */
package org.cyberix.dto.terminalreport;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.CustomEntityInstanceDto;
import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportRequestDTO {

   /**
    * These are the custom field codes and the entity template code that toCustomEntity writes.
    */
   public static final String FILENAME = "FILENAME";
   public static final String CET_CODE = "SLM_FILE";
   public static final String STATUS = "STATUS";

   private Long salesOrg;
   private String month;
   private String customerId;
   private List<ReportSalesRequestDTO> sales;
   /**
    * Date of the report's terminals event, dd/MM/yyyy.
    */
   private String gidate;


   public CustomEntityInstanceDto toCustomEntity(String customerId, String filename, String status) {
      CustomEntityInstanceDto ceiDto = new CustomEntityInstanceDto();
      ceiDto.setCode(customerId);
      ceiDto.setCetCode(CET_CODE);
      List<CustomFieldDto> customField = new ArrayList<>();
      CustomFieldDto customEntityFilename = new CustomFieldDto();

      customEntityFilename.setCode(FILENAME);
      customEntityFilename.setStringValue(filename);
      customField.add(customEntityFilename);

      CustomFieldDto customEntityStatus = new CustomFieldDto();
      customEntityStatus.setCode(STATUS);
      customEntityStatus.setStringValue(status);
      customField.add(customEntityStatus);

      CustomFieldsDto customFieldsDto = new CustomFieldsDto();
      customFieldsDto.setCustomField(customField);
      ceiDto.setCustomFields(customFieldsDto);
      return ceiDto;
   }

}
