/*
 * Restyles a JasperReports category bar chart once it is built. The label generator uses the
 * nested MyNumberformat, which rounds to whole numbers in the default locale and returns an empty
 * label for values shown as "0". customize then outlines each bar in thin black, writes the value
 * in bold inside the bar rotated on its side, and sets a MonthAxis as the domain axis. The plot
 * and renderer casts assume a CategoryPlot with a BarRenderer.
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
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.ui.TextAnchor;

public class HTAConsoChartCustomizer implements JRChartCustomizer {

	public void customize(JFreeChart chart, JRChart jasperChart) {
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		// With no item margin, the series bars within each category sit side by side without
		// spacing.
		renderer.setItemMargin(0);
		
		MyNumberformat format = new MyNumberformat();
		format.setMaximumFractionDigits(0);
		// Only the value ({2}) appears in the label, rounded to zero decimals by the format set
		// just above.
		StandardCategoryItemLabelGenerator premierDatasetItemLabelGenerator = new StandardCategoryItemLabelGenerator("{2}", format, format);
        renderer.setBaseItemLabelGenerator(premierDatasetItemLabelGenerator);

		renderer.setDrawBarOutline(true);
		renderer.setBaseOutlinePaint(Color.BLACK) ;
		renderer.setBaseOutlineStroke(new BasicStroke(0.5F));
		
		renderer.setBaseItemLabelFont(new Font("SansSerif", Font.BOLD, 7));
		renderer.setBaseItemLabelsVisible(true);
		// A -π/2 angle around the centre turns the label upright so it fits inside tall, narrow
		// bars.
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
			// The format is rebuilt on every call, so it always uses this instance's current
			// maximum fraction digits.
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(getMaximumFractionDigits());
			return format;
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// A value that rounds to "0", such as 0.3, returns an empty buffer and so leaves the
			// bar unlabelled. Any other value returns its rounded text, for example 7.5 gives "8".
			String s = wholeDigits().format(number, toAppendTo, pos).toString();
			if ("0".equals(s))
				return new StringBuffer();
			else
				return new StringBuffer(s);
		}

		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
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
