/*
 * Tests the JasperReports chart customizers in two ways. One test compiles the consumption-charts
 * report, fills it from in-memory beans and writes a PDF. The other tests build a JFreeChart chart
 * with ChartFactory, pass it through a customizer with a null second argument, and then check the
 * renderer, markers, datasets and domain axis left on the plot. The two fixed month dates and the
 * dataset helper give every unit chart the same January and February categories. ChartRow is the
 * bean whose getters supply the report's fields.
 */
package nc.epi.jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.test.ContainerTest;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.JRChartCustomizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

class ChartCustomizersTest extends ContainerTest {

    /**
     * Midnight on the first of the month in the system default time zone. These two dates are the
     * category keys of every unit-test dataset, and MonthAxis.monthLabel of January gives "01/24".
     */
    private static final Date JANUARY = date(2024, 1);
    private static final Date FEBRUARY = date(2024, 2);

    /** The example: the four charts of consumption-charts.jrxml filled from beans to target/consumption-charts.pdf. */
    @Test
    void fillsTheFourChartsOfTheExampleToAPdf() throws Exception {
        // Twelve months of five rows gives 60 rows over the chart codes BT, HTA, COSPHI and
        // PUISSANCE, with PUISSANCE having two series. For example, month 3 gives BT 280, HTA
        // 10300, cos phi 0.78, reached power 283 and subscribed power 300.
        List<ChartRow> rows = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            Date date = date(2024, month);
            rows.add(new ChartRow("BT", "Energie active", date, 250.0 + 10 * month));
            rows.add(new ChartRow("HTA", "Energie active", date, 10000.0 + 100 * month));
            rows.add(new ChartRow("COSPHI", "Cos phi", date, 0.75 + month / 100.0));
            rows.add(new ChartRow("PUISSANCE", "Puissance atteinte", date, 280.0 + month));
            rows.add(new ChartRow("PUISSANCE", "Puissance souscrite", date, 300.0));
        }
        JasperReport report = JasperCompileManager.compileReport(getClass().getResourceAsStream("/charts/consumption-charts.jrxml"));

        // The parameters map is null, and JRBeanCollectionDataSource reads each row's chart,
        // series, month and value through the ChartRow getters.
        JasperPrint print = JasperFillManager.fillReport(report, null, new JRBeanCollectionDataSource(rows));
        Path pdf = Path.of("target", "consumption-charts.pdf");
        JasperExportManager.exportReportToPdfFile(print, pdf.toString());

        // All four charts must land on a single page as exactly four elements.
        assertEquals(1, print.getPages().size());
        assertEquals(4, print.getPages().get(0).getElements().size());
        // Only the first five bytes of the written file are decoded, to check the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf), 0, 5).startsWith("%PDF"));
    }

    @Test
    void consumptionBarsGetJoinedOutlinedBarsWithWholeValueLabelsAndMonthAxis() {
        // The BT and HTA customizers must produce the same bar styling, so both run against a
        // fresh chart.
        for (JRChartCustomizer customizer : List.of(new BTConsoChartCustomizer(), new HTAConsoChartCustomizer())) {
            // January holds 310.4 and February holds 0.0, to check both a fractional label and a
            // zero bar.
            JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset("kWh", 310.4, 0.0));

            // The customizers are exercised with only the JFreeChart and no JR chart.
            customizer.customize(chart, null);

            CategoryPlot plot = chart.getCategoryPlot();
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            assertEquals(0.0, renderer.getItemMargin());
            assertTrue(renderer.isDrawBarOutline());
            // The positive item labels are turned a quarter turn, so they read vertically.
            assertEquals(-Math.PI / 2, renderer.getBasePositiveItemLabelPosition().getAngle());
            // The value 310.4 at row 0, column 0 is labelled as the whole number "310".
            assertEquals("310", renderer.getBaseItemLabelGenerator().generateLabel(plot.getDataset(), 0, 0));
            // A zero value gets an empty label, so empty months show no text.
            assertEquals("", renderer.getBaseItemLabelGenerator().generateLabel(plot.getDataset(), 0, 1));
            assertInstanceOf(MonthAxis.class, plot.getDomainAxis());
            // The month label is the two-digit month and two-digit year of the date.
            assertEquals("01/24", MonthAxis.monthLabel(JANUARY));
        }
    }

    @Test
    void cosPhiGetsItsTwoThresholdLinesInsteadOfGridlines() {
        // The two points 0.85 and 0.92 sit on either side of the 0.9 threshold.
        JFreeChart chart = ChartFactory.createLineChart("", "", "", dataset("Cos phi", 0.85, 0.92));

        new HTACosPhiChartCustomizer().customize(chart, null);

        CategoryPlot plot = chart.getCategoryPlot();
        assertFalse(plot.isRangeGridlinesVisible());
        // Exactly two foreground range markers are expected, in the order 0.9 then 0.8, replacing
        // the range gridlines turned off just above.
        assertEquals(List.of(0.9, 0.8), plot.getRangeMarkers(org.jfree.ui.Layer.FOREGROUND).stream().map(marker -> ((ValueMarker) marker).getValue()).toList());
        assertInstanceOf(MonthAxis.class, plot.getDomainAxis());
    }

    @Test
    void powerDrawsTheReachedPowerAsBarsAndTheSubscribedPowerAsALine() {
        // The source chart has three series in one dataset: reached power, subscribed power, and
        // an extra "Autre" series with a single January value.
        DefaultCategoryDataset dataset = dataset("Puissance atteinte", 280.0, 310.0);
        dataset.addValue(300.0, "Puissance souscrite", JANUARY);
        dataset.addValue(300.0, "Puissance souscrite", FEBRUARY);
        dataset.addValue(1.0, "Autre", JANUARY);
        JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset);

        new HTAPuissanceChartCustomizer().customize(chart, null);

        CategoryPlot plot = chart.getCategoryPlot();
        // After the split, dataset 0 holds only the reached power and dataset 1 only the
        // subscribed power, so the "Autre" series ends up in neither.
        assertEquals(List.of("Puissance atteinte"), plot.getDataset(0).getRowKeys());
        assertEquals(List.of("Puissance souscrite"), plot.getDataset(1).getRowKeys());
        // Column 1 is February, so the reached power of 310 survives the split unchanged.
        assertEquals(310.0, plot.getDataset(0).getValue(0, 1));
        assertInstanceOf(BarRenderer.class, plot.getRenderer(0));
        LineAndShapeRenderer line = (LineAndShapeRenderer) plot.getRenderer(1);
        // The subscribed power is drawn as a plain line without point shapes.
        assertFalse(line.getSeriesShapesVisible(0));
        // The bar labels are painted white.
        assertEquals(java.awt.Color.WHITE, plot.getRenderer(0).getBaseItemLabelPaint());
        assertInstanceOf(MonthAxis.class, plot.getDomainAxis());
    }

    /**
     * The columns are added January first, so column 0 is January and column 1 is February in
     * every dataset built here.
     */
    private static DefaultCategoryDataset dataset(String series, double january, double february) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        dataset.addValue(january, series, JANUARY);
        dataset.addValue(february, series, FEBRUARY);
        return dataset;
    }

    /**
     * The month is 1-based, and the result is midnight on day 1 in the JVM's default zone.
     */
    private static Date date(int year, int month) {
        return Date.from(LocalDate.of(year, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** One value of a chart's series for a month. */
    public static class ChartRow {
        /**
         * The report only reaches these fields through the public getters below, so their names
         * must match the report's field names.
         */
        private final String chart;
        private final String series;
        private final Date month;
        private final Double value;

        ChartRow(String chart, String series, Date month, Double value) {
            this.chart = chart;
            this.series = series;
            this.month = month;
            this.value = value;
        }

        public String getChart() {
            return chart;
        }

        public String getSeries() {
            return series;
        }

        public Date getMonth() {
            return month;
        }

        public Double getValue() {
            return value;
        }
    }
}
