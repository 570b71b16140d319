/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.cyberix.api.dto.custom.CustomTableDataDto;
import org.cyberix.api.dto.custom.CustomTableDataResponseDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.customEntities.CustomTableRecord;

/**
 * Rows of custom tables (such as SLM_FILE), kept in the database with their values by field code.
 * Listing filters on equal values.
 */
@Stateless
public class CustomTableApi {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    @PersistenceContext
    private EntityManager entityManager;

    public void create(UnitaryCustomTableDataDto postData) {
        CustomTableRecord record = new CustomTableRecord();
        record.setTableCode(postData.getCustomTableCode());
        record.setFieldValues(toJson(postData.getValue().getValues()));
        entityManager.persist(record);
        postData.getValue().setId(record.getId());
    }

    /** Sets the given values on the row with the record's id; the row's other values stay. */
    public void update(UnitaryCustomTableDataDto postData) {
        CustomTableRecord record = entityManager.find(CustomTableRecord.class, postData.getValue().getId());
        if (record == null || !record.getTableCode().equals(postData.getCustomTableCode())) {
            throw new EntityDoesNotExistsException(postData.getCustomTableCode() + " record with id=" + postData.getValue().getId() + " does not exists.");
        }
        Map<String, Object> values = fromJson(record.getFieldValues());
        values.putAll(postData.getValue().getValues());
        record.setFieldValues(toJson(values));
    }

    @SuppressWarnings("unchecked")
    public CustomTableDataResponseDto list(String customTableCode, PagingAndFiltering pagingAndFiltering) {
        Map<String, Object> filters = pagingAndFiltering == null || pagingAndFiltering.getFilters() == null ? Map.of() : pagingAndFiltering.getFilters();
        List<CustomTableRecord> records = entityManager
                .createNativeQuery("select * from cust_table_record where table_code = ?1 and field_values @> cast(?2 as jsonb) order by id", CustomTableRecord.class)
                .setParameter(1, customTableCode).setParameter(2, toJson(filters)).getResultList();
        List<CustomTableRecordDto> rows = new ArrayList<>();
        for (CustomTableRecord record : records) {
            CustomTableRecordDto row = new CustomTableRecordDto();
            row.setId(record.getId());
            row.setTableName(customTableCode);
            row.setValues(fromJson(record.getFieldValues()));
            rows.add(row);
        }
        CustomTableDataDto data = new CustomTableDataDto();
        data.setCustomTableCode(customTableCode);
        data.setValues(rows);
        CustomTableDataResponseDto response = new CustomTableDataResponseDto();
        response.setCustomTableData(data);
        return response;
    }

    private static String toJson(Map<String, Object> values) {
        try {
            return MAPPER.writeValueAsString(values);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, Object> fromJson(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
