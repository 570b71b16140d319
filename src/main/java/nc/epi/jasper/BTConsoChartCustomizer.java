/*
 * Styles a JasperReports category bar chart after the engine builds it. customize removes the gap
 * between bars in a category, outlines each bar, writes each value inside its bar as a bold label
 * turned on its side, and installs a MonthAxis as the domain axis. Labels are formatted by the
 * nested MyNumberformat, which blanks any value whose text is "0". The casts require a
 * CategoryPlot drawn by a BarRenderer.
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
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.ui.TextAnchor;

public class BTConsoChartCustomizer implements JRChartCustomizer {

	public void customize(JFreeChart chart, JRChart jasperChart) {
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		// A zero item margin makes the bars of different series in one category touch.
		renderer.setItemMargin(0);
		MyNumberformat format = new MyNumberformat();
		format.setMaximumFractionDigits(0);
		// The "{2}" pattern prints only the item's value; the same format fills both the number
		// and the percent slot.
		CategoryItemLabelGenerator myGenerator = new StandardCategoryItemLabelGenerator("{2}", format, format);
		
		renderer.setDrawBarOutline(true);
		renderer.setBaseOutlinePaint(Color.BLACK) ;
		renderer.setBaseOutlineStroke(new BasicStroke(0.5F));
		
		renderer.setBaseItemLabelGenerator(myGenerator);
		renderer.setBaseItemLabelFont(new Font("SansSerif", Font.BOLD, 7));
		renderer.setBaseItemLabelsVisible(true);
		
		// The label is centred in the bar and rotated a quarter turn by -π/2, so it runs along the
		// bar.
		renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(
				ItemLabelAnchor.CENTER, // The base anchor
				TextAnchor.CENTER, // The base text position
				TextAnchor.CENTER,// The base rotation anchor
				 -Math.PI/2.0));//the base angle has to be specified in radians.
		
		MonthAxis axis = new MonthAxis("");
		plot.setDomainAxis(axis);
	}

	
	

	public static class MyNumberformat extends NumberFormat {
		/** The number format of the locale, with the fraction digits set on this format. */
		private NumberFormat wholeDigits() {
			// A new locale format is built on each call, so it picks up whatever maximum fraction
			// digits this instance holds at that moment.
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(getMaximumFractionDigits());
			return format;
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo,FieldPosition pos) {
			// The test is on the whole buffer text. With an empty buffer and 0 fraction digits,
			// 0.4 rounds to "0" and gives an empty label, while 12.6 gives "13".
			String s = wholeDigits().format(number, toAppendTo, pos).toString();
			if ("0".equals(s))
				return new StringBuffer();
			else
				return new StringBuffer(s);
		}

		public StringBuffer format(long number, StringBuffer toAppendTo,FieldPosition pos) {
			String s = wholeDigits().format(number, toAppendTo, pos).toString();
			if ("0".equals(s)) {
				return new StringBuffer();
			}
			else {
				return new StringBuffer(s);
			}
		}

		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
	}

	
}
