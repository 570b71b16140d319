/*
 * Turns a JasperReports category chart into a bar-and-line combination. When the plot's dataset
 * has at least two series, the first series is copied into dataset 0 and drawn as bars, and the
 * second is copied into dataset 1 and drawn as a line. Any further series are dropped. With fewer
 * than two series the original dataset stays at index 0, but both renderers are still installed.
 * Bars are outlined and labelled in white with values from MyNumberformat, which blanks zeros. The
 * line is drawn after the bars, and a MonthAxis becomes the domain axis.
 */
package nc.epi.jasper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;

public class HTAPuissanceChartCustomizer implements JRChartCustomizer {

	public void customize(JFreeChart chart, JRChart jasperChart) {
		CategoryPlot plot = (CategoryPlot) chart.getPlot();

		CategoryDataset source = plot.getDataset();
		if (source != null) {
			// For rows A, B and C over twelve months, A fills the bars and B fills the line, and C
			// is not carried over.
			if (source.getRowCount() >= 2) {
				DefaultCategoryDataset barsDataset = new DefaultCategoryDataset();
				DefaultCategoryDataset lineDataset = new DefaultCategoryDataset();

				Comparable<?> barsSeriesKey = source.getRowKey(0);
				Comparable<?> lineSeriesKey = source.getRowKey(1);

				for (int c = 0; c < source.getColumnCount(); c++) {
					Comparable<?> categoryKey = source.getColumnKey(c);

					Number barsValue = source.getValue(barsSeriesKey, categoryKey);
					// A missing value is stored as null, so the category keeps its place on the
					// axis without a bar.
					barsDataset.addValue(barsValue, barsSeriesKey, categoryKey);

					Number lineValue = source.getValue(lineSeriesKey, categoryKey);
					lineDataset.addValue(lineValue, lineSeriesKey, categoryKey);
				}

				// Setting index 0 replaces the original dataset, so only the split copies are
				// plotted.
				plot.setDataset(0, barsDataset);
				plot.setDataset(1, lineDataset);
			}
		}

		BarRenderer renderer0 = new BarRenderer();

		MyNumberformat format = new MyNumberformat();
		format.setMaximumFractionDigits(0);
		CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{2}", format, format);

		// With auto-population off, series 0 takes the paint set below instead of a colour from
		// the plot's drawing supplier.
		renderer0.setAutoPopulateSeriesPaint(false);
		renderer0.setShadowVisible(false);
		renderer0.setDrawBarOutline(true);
		renderer0.setBaseOutlinePaint(Color.BLACK);
		renderer0.setBaseOutlineStroke(new BasicStroke(0.5F));

		renderer0.setSeriesPaint(0, new Color(43, 168, 38).brighter());

		renderer0.setBaseItemLabelGenerator(generator);

		renderer0.setBaseItemLabelFont(new Font("SansSerif", Font.BOLD, 7));
		renderer0.setBaseItemLabelPaint(Color.WHITE);
		renderer0.setBaseItemLabelsVisible(true);
		// An angle of 0 keeps the label horizontal and centred in the bar.
		renderer0.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, // The base anchor
				TextAnchor.CENTER, // The base text position
				TextAnchor.CENTER,// The base rotation anchor
				0));// the base angle has to be specified in radians.

		plot.setRenderer(0, renderer0);

		// Lines and shapes are both enabled here, but shapes are hidden for series 0 just below,
		// so only a 2-pixel line shows.
		final LineAndShapeRenderer renderer1 = new LineAndShapeRenderer(true, true);
		renderer1.setAutoPopulateSeriesPaint(false);
		renderer1.setSeriesPaint(0, new Color(50, 218, 42).brighter());
		renderer1.setSeriesStroke(0, new BasicStroke(2.0f));
		renderer1.setSeriesShapesVisible(0, false);

		plot.setRenderer(1, renderer1);
		// FORWARD draws dataset 0 first, so the line is painted over the bars.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		MonthAxis axis = new MonthAxis("");

		plot.setDomainAxis(axis);

	}

	public static class MyNumberformat extends NumberFormat {
		/** The number format of the locale, with the fraction digits set on this format. */
		private NumberFormat wholeDigits() {
			// The locale format is created fresh on each call, so it uses the current maximum
			// fraction digits, which is 0 here.
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(getMaximumFractionDigits());
			return format;
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// A value whose text is exactly "0", for example 0.2, gives an empty label. Any other
			// value returns the whole buffer text.
			String s = wholeDigits().format(number, toAppendTo, pos).toString();
			if ("0".equals(s))
				return new StringBuffer();
			else
				return new StringBuffer(s);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			String s = wholeDigits().format(number, toAppendTo, pos).toString();
			if ("0".equals(s)) {
				return new StringBuffer();
			} else {
				return new StringBuffer(s);
			}
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
	}

}
