/*
 * Tests the accounting and invoice export endpoints. Rows are stored through the repositories and
 * then read back over HTTP. The tests check filtering by date window, the page object with its
 * rows, more, cursor and ceiling fields, and 400 answers for invalid dates or page sizes. The
 * years 2031 and 2032 keep these rows apart from the data of other tests.
 */
package org.cyberix.eec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.compta.ComptaLine;
import org.cyberix.model.factu.FactuLineBt;
import org.cyberix.model.factu.FactuLineHta;
import org.cyberix.repository.ComptaLineRepository;
import org.cyberix.repository.FactuLineBtRepository;
import org.cyberix.repository.FactuLineHtaRepository;
import org.junit.jupiter.api.Test;

/** Accounting export rows (/extended/compta/fan350p1) and invoice export rows (/extended/factu/bt|hta), keyset paged. */
class ExportControllersTest extends EecTest {

    @Inject
    private ComptaLineRepository comptaLineRepository;
    @Inject
    private FactuLineBtRepository factuLineBtRepository;
    @Inject
    private FactuLineHtaRepository factuLineHtaRepository;

    /** Accounting lines dated 1 to 3 March of a year no other test uses (YY MM DD fields). */
    private void comptaLines(int yy) {
        // The three lines carry year 31 in two digits, month 3 and days 1 to 3. They match the
        // 2031 window, and a window starting on the 2nd keeps two of them.
        List<ComptaLine> lines = new ArrayList<>();
        for (int day = 1; day <= 3; day++) {
            ComptaLine line = new ComptaLine();
            line.setDdatoa(BigDecimal.valueOf(yy));
            line.setDdatom(BigDecimal.valueOf(3));
            line.setDdatoj(BigDecimal.valueOf(day));
            lines.add(line);
        }
        comptaLineRepository.saveAll(lines);
    }

    @Test
    void accountingRowsAreListedAndPagedByDate() throws Exception {
        comptaLines(31);
        String window = "startDate=2031-03-02&endDate=2031-03-31";

        List<Map<String, Object>> listed = jsonList(http("GET", "/extended/compta/fan350p1/list?" + window, null));
        assertEquals(2, listed.size());

        // With pageSize 1 over two matching rows, one row comes back and more is true.
        Map<String, Object> first = jsonMap(http("GET", "/extended/compta/fan350p1/page?" + window + "&pageSize=1", null));
        assertEquals(1, ((List<?>) first.get("rows")).size());
        assertEquals(true, first.get("more"));
        // The cursor and ceiling of the first page are passed back as afterId and maxId. The only
        // remaining row must be the second one listed, so list and page share the same order.
        Map<String, Object> second = jsonMap(http("GET", "/extended/compta/fan350p1/page?" + window + "&pageSize=1&afterId=" + first.get("cursor")
                + "&maxId=" + first.get("ceiling"), null));
        assertEquals(false, second.get("more"));
        assertEquals(listed.get(1).get("id"), ((Map<?, ?>) ((List<?>) second.get("rows")).get(0)).get("id"));

        // Month 13 is rejected, and so is pageSize 0.
        assertEquals(400, http("GET", "/extended/compta/fan350p1/list?startDate=2031-13-01&endDate=2031-12-31", null).statusCode());
        assertEquals(400, http("GET", "/extended/compta/fan350p1/page?" + window + "&pageSize=0", null).statusCode());
    }

    @Test
    void invoiceExportRowsAreReadWithTheDateFormatOfTheirTable() throws Exception {
        // BT rows store their date as dd/MM/yyyy and HTA rows as ISO text. The same ISO window
        // selects the two April BT rows and the single HTA row.
        for (String date : List.of("10/04/2032", "20/04/2032", "10/05/2032")) {
            FactuLineBt line = new FactuLineBt();
            line.setDateFacture(date);
            factuLineBtRepository.create(line);
        }
        FactuLineHta hta = new FactuLineHta();
        hta.setDateFacture("2032-04-15");
        factuLineHtaRepository.create(hta);
        String april = "startDate=2032-04-01&endDate=2032-04-30";

        assertEquals(2, jsonList(http("GET", "/extended/factu/bt/list?" + april, null)).size());
        assertEquals(1, jsonList(http("GET", "/extended/factu/hta/list?" + april, null)).size());
        Map<String, Object> page = jsonMap(http("GET", "/extended/factu/bt/page?" + april + "&pageSize=1", null));
        assertEquals(true, page.get("more"));
        // The first page holds 10 April, the earliest date in the window.
        assertTrue(((Map<?, ?>) ((List<?>) page.get("rows")).get(0)).get("date_facture").equals("10/04/2032"));
        // Without pageSize, the single HTA row fits on one page, so more is false.
        Map<String, Object> htaPage = jsonMap(http("GET", "/extended/factu/hta/page?" + april, null));
        assertEquals(false, htaPage.get("more"));

        // 31 April does not exist and "avril" is not a date, so both requests answer 400.
        assertEquals(400, http("GET", "/extended/factu/bt/list?startDate=2032-04-31&endDate=2032-04-01", null).statusCode());
        assertEquals(400, http("GET", "/extended/factu/hta/page?startDate=avril&endDate=2032-04-30", null).statusCode());
    }
}
