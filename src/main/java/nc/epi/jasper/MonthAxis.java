package nc.epi.jasper;

import java.awt.Font;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

/**
 * Domain axis of the monthly consumption charts: one category per month, the bars of two
 * neighbouring months close together, each month written on one line under its bar. A category
 * given as a date is written as its month ("MM/yy"); any other key as its text.
 */
public class MonthAxis extends CategoryAxis {

	private static final long serialVersionUID = 1L;

	public MonthAxis(String label) {
		super(label);
		setCategoryMargin(0.05);
		setLowerMargin(0.01);
		setUpperMargin(0.01);
		setMaximumCategoryLabelLines(1);
		setTickLabelFont(new Font("SansSerif", Font.PLAIN, 7));
	}

	/** The text written under the category. */
	public static String monthLabel(Comparable<?> category) {
		if (category instanceof Date) {
			return new SimpleDateFormat("MM/yy").format((Date) category);
		}
		return String.valueOf(category);
	}

	@Override
	protected TextBlock createLabel(@SuppressWarnings("rawtypes") Comparable category, float width, RectangleEdge edge, Graphics2D g2) {
		return TextUtilities.createTextBlock(monthLabel(category), getTickLabelFont(category), getTickLabelPaint(category), width,
				getMaximumCategoryLabelLines(), new G2TextMeasurer(g2));
	}
}
