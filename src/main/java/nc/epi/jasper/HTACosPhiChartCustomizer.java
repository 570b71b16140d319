/*
 * Replaces the range gridlines of a category chart with two fixed, fully opaque reference lines at
 * 0.8 and 0.9 in two shades of green. It also installs a MonthAxis as the domain axis.
 */
package nc.epi.jasper;

import java.awt.BasicStroke;
import java.awt.Color;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.ValueMarker;

public class HTACosPhiChartCustomizer implements JRChartCustomizer {

	public void customize(JFreeChart chart, JRChart jasperChart) {

		// With the gridlines hidden, the two markers are the only horizontal lines left on the
		// plot.
		chart.getCategoryPlot().setRangeGridlinesVisible(false);

		ValueMarker marker = new ValueMarker(0.9,new Color(147, 199, 43), new BasicStroke(1.2F)); // position is the value on the axis
		// An alpha of 1 draws the marker fully opaque.
		marker.setAlpha(1F);
		chart.getCategoryPlot().addRangeMarker(marker);

		marker = new ValueMarker(0.8,new Color(4,140,0), new BasicStroke(1.2F));
		marker.setAlpha(1F);
		chart.getCategoryPlot().addRangeMarker(marker);

		chart.getCategoryPlot().setDomainAxis(new MonthAxis(""));
	}

}
